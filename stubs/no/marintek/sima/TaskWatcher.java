/*
 * Stand-in for the SIMA host (no.marintek.sima model): finds the tasks of a workspace by name.
 */
package no.marintek.sima;

public class TaskWatcher {

  private final SIMAWorkspace workspace;

  TaskWatcher(SIMAWorkspace workspace) {
    this.workspace = workspace;
  }

  /** @return the task with that name, or null */
  @SuppressWarnings("unchecked")
  public <T extends LocalNamedObject> T get(String name) {
    return (T) get(name, LocalNamedObject.class);
  }

  /** @return the task of that type with that name, or null */
  public <T extends LocalNamedObject> T get(String name, Class<T> type) {
    return workspace.getAllTasks(type).stream().filter(task -> task.getName().equals(name)).findFirst()
        .orElse(null);
  }
}
