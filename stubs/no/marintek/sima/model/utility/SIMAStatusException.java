/*
 * Stand-in for the SIMA host (no.marintek.sima.model.utility): an unchecked error of SIMA.
 */
package no.marintek.sima.model.utility;

public class SIMAStatusException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public SIMAStatusException(String message) {
    super(message);
  }

  public SIMAStatusException(String message, Throwable cause) {
    super(message + ": " + cause.getMessage(), cause);
  }
}
