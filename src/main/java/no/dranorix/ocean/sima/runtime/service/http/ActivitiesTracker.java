package no.dranorix.ocean.sima.runtime.service.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import no.dranorix.ocean.sima.runtime.service.RemoteProgressMonitor;

/**
 * Keeps the progress monitor of each command run by its tracking id, so that a run can be
 * canceled or reconnected to, and tells whether a run is still working.
 */
public class ActivitiesTracker {

  /**
   * Static, so every tracker instance shares one registry. A second run with the same tracking id
   * replaces the earlier monitor.
   */
  public static final Map<String, RemoteProgressMonitor> activities = new ConcurrentHashMap<>();

  public void addActivity(String trackingId, RemoteProgressMonitor monitor) {
    activities.put(trackingId, monitor);
  }

  /**
   * @return true while the monitor of a run is working and the run has no result yet
   */
  public boolean isBusy() {
    // A run whose monitor still works but already has a status counts as finished, so it does not
    // block a new run.
    return activities.values().stream().anyMatch(monitor -> monitor.isWorking() && monitor.getStatus() == null);
  }

}
