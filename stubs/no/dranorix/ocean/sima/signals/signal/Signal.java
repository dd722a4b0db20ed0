/*
 * Stand-in for the SIMA host (no.dranorix.ocean.sima.signals): a signal, holding a series of values.
 */
package no.dranorix.ocean.sima.signals.signal;

import no.dranorix.ocean.sima.signals.series.Series;

public class Signal extends SignalItem {

  private Series series;

  Signal(String name) {
    super(name);
  }

  public Series getSeries() {
    return series;
  }

  public void setSeries(Series series) {
    this.series = series;
  }
}
