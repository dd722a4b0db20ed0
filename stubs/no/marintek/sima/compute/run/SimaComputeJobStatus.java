/*
 * Stand-in for the SIMA host (no.marintek.sima.compute.run): the states of a remote run.
 */
package no.marintek.sima.compute.run;

public enum SimaComputeJobStatus {
  SUBMITTED, RUNNING, COMPLETED, FAILED, CANCELED
}
