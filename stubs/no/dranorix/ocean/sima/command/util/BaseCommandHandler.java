/*
 * Stand-in for the SIMA host (no.dranorix.ocean.sima.command.util): helpers to read command parameters.
 */
package no.dranorix.ocean.sima.command.util;

import java.io.File;
import java.util.Map;
import java.util.Optional;

public abstract class BaseCommandHandler implements CommandHandler {

  protected Optional<Boolean> getBoolean(Map<String, String> parameters, String name) {
    return Optional.ofNullable(parameters.get(name)).map(Boolean::parseBoolean);
  }

  /**
   * @param mustExist when true, a named file that does not exist is an error
   */
  protected Optional<File> getFile(Map<String, String> parameters, String name, boolean mustExist) {
    Optional<File> file = Optional.ofNullable(parameters.get(name)).map(File::new);
    if (mustExist && file.isPresent() && !file.get().exists()) {
      throw new IllegalArgumentException("File " + file.get() + " given as " + name + " does not exist");
    }
    return file;
  }
}
