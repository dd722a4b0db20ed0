/*
 * Stand-in for the SIMA host (no.dranorix.ocean.sima.signals): a named item of signal data.
 */
package no.dranorix.ocean.sima.signals.signal;

public abstract class SignalItem {

  private final String name;

  protected SignalItem(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
