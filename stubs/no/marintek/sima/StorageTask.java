/*
 * Stand-in for the SIMA host (no.marintek.sima model): a task that stores results; it keeps the
 * files downloaded into it from remote runs.
 */
package no.marintek.sima;

import java.util.List;

public class StorageTask extends LocalNamedObject {

  public StorageTask() {
    super(SIMAPackage.STORAGE_TASK);
  }

  @SuppressWarnings("unchecked")
  public List<String> getDownloads() {
    return (List<String>) get("downloads");
  }
}
