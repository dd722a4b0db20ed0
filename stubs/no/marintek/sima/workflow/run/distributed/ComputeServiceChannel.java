/*
 * Stand-in for the SIMA host (no.marintek.sima.workflow.run.distributed): the
 * connection to the compute services.
 */
package no.marintek.sima.workflow.run.distributed;

import no.marintek.sima.compute.run.SimaComputeJob;

import org.eclipse.core.runtime.jobs.Job;

public final class ComputeServiceChannel {

  private ComputeServiceChannel() {
  }

  /** Stops following the runs on the compute services */
  public static void stopConnection() {
    Job.getJobManager().cancel(SimaComputeJob.FAMILY);
  }
}
