/*
 * Stand-in for the SIMA host (no.marintek.sima model): the workspace and its tasks.
 */
package no.marintek.sima;

import java.util.List;
import java.util.stream.Collectors;

public class SIMAWorkspace extends MOAO {

  private String location;
  private final TaskWatcher taskWatcher = new TaskWatcher(this);

  public SIMAWorkspace() {
    super(SIMAPackage.WORKSPACE);
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  /** Runs the loading of a workspace without notifying listeners of each change */
  public void whileLoading(Runnable loading) {
    boolean deliver = eDeliver();
    eSetDeliver(false);
    try {
      loading.run();
    } finally {
      eSetDeliver(deliver);
    }
  }

  public TaskWatcher getTaskWatcher() {
    return taskWatcher;
  }

  @SuppressWarnings("unchecked")
  public List<LocalNamedObject> getAllTasks() {
    return (List<LocalNamedObject>) get("tasks");
  }

  public <T> List<T> getAllTasks(Class<T> type) {
    return getAllTasks().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
  }
}
