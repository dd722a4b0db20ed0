/*
 * Stand-in for the SIMA host (no.dranorix.ocean.sima.signals): a single value with its unit.
 */
package no.dranorix.ocean.sima.signals.series;

public class ConstantSeries implements Series {

  private final double value;
  private final String unit;

  public ConstantSeries(double value, String unit) {
    this.value = value;
    this.unit = unit;
  }

  public double getValue() {
    return value;
  }

  public String getUnit() {
    return unit;
  }
}
