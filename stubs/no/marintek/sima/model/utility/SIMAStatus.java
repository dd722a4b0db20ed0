/*
 * Stand-in for the SIMA host (no.marintek.sima.model.utility): statuses of SIMA,
 * with details beside the message.
 */
package no.marintek.sima.model.utility;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SIMAStatus extends Status {

  public static final String PLUGIN_ID = "no.marintek.sima";
  private final String details;

  private SIMAStatus(int severity, String message, String details) {
    super(severity, PLUGIN_ID, message);
    this.details = details;
  }

  public String getDetails() {
    return details;
  }

  public static IStatus info(String message, String details) {
    return new SIMAStatus(IStatus.INFO, message, details);
  }

  public static IStatus warning(String message) {
    return new SIMAStatus(IStatus.WARNING, message, null);
  }

  public static IStatus error(String message) {
    return new SIMAStatus(IStatus.ERROR, message, null);
  }
}
