/*
 * Stand-in for the SIMA host (no.dranorix.ocean.sima.command.util): the id and parameters of a command to run.
 */
package no.dranorix.ocean.sima.command.util;

import java.util.Map;

public class CommandArgument {

  private final String id;
  private final Map<String, String> parameters;

  public CommandArgument(String id, Map<String, String> parameters) {
    this.id = id;
    this.parameters = parameters;
  }

  public String getId() {
    return id;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }
}
