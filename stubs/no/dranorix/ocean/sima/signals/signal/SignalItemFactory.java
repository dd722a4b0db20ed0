/*
 * Stand-in for the SIMA host (no.dranorix.ocean.sima.signals): creates signal items.
 */
package no.dranorix.ocean.sima.signals.signal;

import no.dranorix.ocean.sima.signals.series.ConstantSeries;

public final class SignalItemFactory {

  private SignalItemFactory() {
  }

  public static SignalItemContainer createContainer(String name) {
    return new SignalItemContainer(name);
  }

  public static Signal createSignal(String name) {
    return new Signal(name);
  }

  public static Signal createConstant(String name, double value, String unit) {
    Signal signal = new Signal(name);
    signal.setSeries(new ConstantSeries(value, unit));
    return signal;
  }
}
