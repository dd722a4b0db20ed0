/*
 * Stand-in for the SIMA host (no.marintek.sima.compute.run): the link to a run on a
 * compute service.
 */
package no.marintek.sima.compute.run;

import java.io.IOException;

import no.marintek.sima.StorageTask;

import org.eclipse.core.runtime.jobs.Job;

public interface ComputeServiceLink {

  String getExternalJobId();

  SimaComputeJobStatus getStatus() throws IOException;

  /** @return a job (not scheduled) that downloads the run's results into the storage task */
  Job download(StorageTask storageTask) throws IOException, SimaComputeServiceLink.UnavailableWorkflowExecutionException;
}
