/*
 * Stand-in for the SIMA host (no.marintek.sima.model.utility): workspace file locations.
 */
package no.marintek.sima.model.utility;

import java.io.File;

public final class WorkspaceUtil {

  public static final String WORKSPACE_MODEL_FILE = "workspace.sima";

  private WorkspaceUtil() {
  }

  public static String getWorkspaceModelFilePath(String workspaceLocation) {
    return new File(workspaceLocation, WORKSPACE_MODEL_FILE).getPath();
  }
}
