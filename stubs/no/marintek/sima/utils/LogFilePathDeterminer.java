/*
 * Stand-in for the SIMA host (no.marintek.sima.utils): where SIMA writes its log file.
 */
package no.marintek.sima.utils;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class LogFilePathDeterminer {

  public static final String DEFAULT_LOG_FILE_NAME = "sima.log";
  private final Path folder;

  private LogFilePathDeterminer(Path folder) {
    this.folder = folder;
  }

  public static LogFilePathDeterminer relativeToWorkingDirectory() {
    return new LogFilePathDeterminer(Paths.get("").toAbsolutePath());
  }

  public Path withDefaultLogFileName() {
    return folder.resolve(DEFAULT_LOG_FILE_NAME);
  }
}
