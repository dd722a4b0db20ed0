/*
 * Stand-in for the SIMA host (no.dranorix.ocean.sima.signals): a series that carries a status instead of values.
 */
package no.dranorix.ocean.sima.signals.series;

import org.eclipse.core.runtime.IStatus;

public class ErrorSeries implements Series {

  private final IStatus status;

  public ErrorSeries(IStatus status) {
    this.status = status;
  }

  public IStatus getStatus() {
    return status;
  }
}
