/*
 * Stand-in for the SIMA host (no.dranorix.ocean.sima.signals): a named group of signal items.
 */
package no.dranorix.ocean.sima.signals.signal;

import java.util.ArrayList;
import java.util.List;

public class SignalItemContainer extends SignalItem {

  private final List<SignalItem> items = new ArrayList<>();

  SignalItemContainer(String name) {
    super(name);
  }

  public void addSignal(SignalItem item) {
    items.add(item);
  }

  public List<SignalItem> getItems() {
    return items;
  }
}
