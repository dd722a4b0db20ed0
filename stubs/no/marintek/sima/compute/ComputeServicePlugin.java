/*
 * Stand-in for the SIMA host (no.marintek.sima.compute): the configured compute
 * services, and the submission of workflows to them.
 */
package no.marintek.sima.compute;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import no.marintek.sima.compute.run.SimaComputeJob;
import no.marintek.sima.workflow.Workflow;

import org.eclipse.emf.ecore.util.EcoreUtil;

public final class ComputeServicePlugin {

  private static final Map<String, SimaComputeService> services = new ConcurrentSkipListMap<>();

  private ComputeServicePlugin() {
  }

  public static void addComputeService(SimaComputeService service) {
    if (service.getName() == null) {
      throw new IllegalArgumentException("A compute service must have a name");
    }
    services.put(service.getName(), service);
  }

  /** Resolves all that the workflow refers to, so that it can be sent on its own */
  public static void detachWorkflow(Workflow workflow) {
    EcoreUtil.resolveAll(workflow);
  }

  /**
   * Submits a copy of the workflow to the named compute service (with no name: the only one).
   *
   * @return the scheduled job following the remote run
   */
  public static SimaComputeJob runWorkflow(Workflow workflow, String serviceName, URL clientEndpointUrl,
      String clientEndpointSecret) {
    SimaComputeService service = serviceName == null && services.size() == 1
        ? services.values().iterator().next() : services.get(String.valueOf(serviceName));
    if (service == null) {
      throw new IllegalArgumentException("No compute service named " + serviceName
          + ". Compute services configured: " + String.join(",", services.keySet()));
    }
    SimaComputeJob job = new SimaComputeJob(EcoreUtil.copy(workflow), service, clientEndpointUrl,
        clientEndpointSecret);
    job.schedule();
    return job;
  }
}
