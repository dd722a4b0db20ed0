/*
 * Stand-in for the SIMA host (no.marintek.sima.compute.run): follows a workflow run
 * on a compute service. The stand-in service runs the submitted copy of the workflow itself: it
 * takes runSeconds, then its results are the signal items flowing into each output node.
 */
package no.marintek.sima.compute.run;

import java.net.URL;
import java.util.Map;

import no.dranorix.ocean.sima.json.Document;
import no.dranorix.ocean.sima.json.io.JsonSignalItemExporter;
import no.marintek.sima.compute.SimaComputeService;
import no.marintek.sima.workflow.Workflow;
import no.marintek.sima.workflow.WorkflowNode;
import no.marintek.sima.workflow.WorkflowOutput;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimaComputeJob extends Job {

  public static final Object FAMILY = SimaComputeJob.class;
  private static final Logger log = LoggerFactory.getLogger(SimaComputeJob.class);

  private final Workflow workflow;
  private final SimaComputeService service;
  private final SimaComputeServiceLink link = new SimaComputeServiceLink();

  public SimaComputeJob(Workflow workflow, SimaComputeService service, URL clientEndpointUrl,
      String clientEndpointSecret) {
    super("Run " + workflow.getName() + " on " + service.getName());
    this.workflow = workflow;
    this.service = service;
    log.info("Workflow {} submitted to {} as {}, client endpoint {}", workflow.getName(), service.getName(),
        link.getExternalJobId(), clientEndpointUrl);
  }

  public ComputeServiceLink getComputeLink() {
    return link;
  }

  @Override
  public boolean belongsTo(Object family) {
    return family == FAMILY;
  }

  @Override
  protected IStatus run(IProgressMonitor monitor) {
    link.setStatus(SimaComputeJobStatus.RUNNING);
    long end = System.currentTimeMillis() + service.getRunSeconds() * 1000L;
    while (System.currentTimeMillis() < end) {
      if (monitor.isCanceled()) {
        link.setStatus(SimaComputeJobStatus.CANCELED);
        return Status.CANCEL_STATUS;
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    Document result = new Document();
    result.setString("job", link.getExternalJobId());
    result.setString("workflow", workflow.getName());
    result.setString("service", service.getName());
    try {
      Document outputs = new Document();
      for (WorkflowNode node : workflow.getNodes()) {
        if (node instanceof WorkflowOutput) {
          outputs.setDocument(node.getName(), new JsonSignalItemExporter()
              .toDocument(((WorkflowOutput) node).getInput(0, monitor), Map.of()));
        }
      }
      result.setDocument("outputs", outputs);
    } catch (RuntimeException e) {
      result.setString("error", e.getMessage());
      link.finish(SimaComputeJobStatus.FAILED, result);
      return new Status(IStatus.ERROR, "no.marintek.sima.compute", "Run " + link.getExternalJobId() + " failed: " + e.getMessage());
    }
    link.finish(SimaComputeJobStatus.COMPLETED, result);
    log.info("Run {} of {} on {} completed", link.getExternalJobId(), workflow.getName(), service.getName());
    return Status.OK_STATUS;
  }
}
