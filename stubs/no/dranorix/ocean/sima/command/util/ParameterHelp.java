/*
 * Stand-in for the SIMA host (no.dranorix.ocean.sima.command.util): builds the help text of a command's parameters.
 */
package no.dranorix.ocean.sima.command.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParameterHelp {

  private final Map<String, String> help = new LinkedHashMap<>();

  public ParameterHelp addRequired(String name, String text) {
    help.put(name, "(required) " + text);
    return this;
  }

  public ParameterHelp addOptional(String name, String text) {
    help.put(name, "(optional) " + text);
    return this;
  }

  public ParameterHelp addOptional(String name, String text, String defaultValue) {
    help.put(name, "(optional, default " + defaultValue + ") " + text);
    return this;
  }

  public Map<String, String> build() {
    return help;
  }
}
