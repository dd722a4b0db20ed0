/*
 * Stand-in for the SIMA host (no.marintek.sima.compute.run): the link to a run on a
 * compute service. The run's results are downloaded as a JSON file into the workspace folder,
 * under the storage task's name, and listed in the storage task's downloads.
 */
package no.marintek.sima.compute.run;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import no.dranorix.ocean.sima.json.Document;
import no.marintek.sima.SIMAFactory;
import no.marintek.sima.StorageTask;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class SimaComputeServiceLink implements ComputeServiceLink {

  private final String externalJobId = UUID.randomUUID().toString();
  private volatile SimaComputeJobStatus status = SimaComputeJobStatus.SUBMITTED;
  private volatile Document result;

  @Override
  public String getExternalJobId() {
    return externalJobId;
  }

  @Override
  public SimaComputeJobStatus getStatus() {
    return status;
  }

  void finish(SimaComputeJobStatus status, Document result) {
    this.result = result;
    this.status = status;
  }

  void setStatus(SimaComputeJobStatus status) {
    this.status = status;
  }

  @Override
  public Job download(StorageTask storageTask) throws UnavailableWorkflowExecutionException {
    Document downloaded = result;
    if (downloaded == null) {
      throw new UnavailableWorkflowExecutionException("Run " + externalJobId + " has no results: " + status);
    }
    return Job.create("Download " + externalJobId + " into " + storageTask.getName(), (IProgressMonitor monitor) -> {
      Path folder = Paths.get(SIMAFactory.eINSTANCE.getWorkspace().getLocation(), storageTask.getName());
      Path file = folder.resolve(externalJobId + ".json");
      try {
        Files.createDirectories(folder);
        Files.writeString(file, downloaded.toJson());
      } catch (IOException e) {
        return new Status(IStatus.ERROR, "no.marintek.sima.compute", "Could not download into " + file, e);
      }
      storageTask.getDownloads().add(folder.getParent().relativize(file).toString());
      return Status.OK_STATUS;
    });
  }

  public static class UnavailableWorkflowExecutionException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnavailableWorkflowExecutionException(String message) {
      super(message);
    }
  }
}
