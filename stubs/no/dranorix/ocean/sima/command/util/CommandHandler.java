/*
 * Stand-in for the SIMA host (no.dranorix.ocean.sima.command.util): a command that SIMA can run.
 */
package no.dranorix.ocean.sima.command.util;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface CommandHandler {

  String getLabel();

  String getHelpText();

  /** @return parameter name to help text */
  Map<String, String> getParameterHelpText();

  IStatus run(Map<String, String> parameters, IProgressMonitor monitor);
}
