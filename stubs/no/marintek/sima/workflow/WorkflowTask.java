/*
 * Stand-in for the SIMA host (no.marintek.sima.workflow): a task holding workflows.
 */
package no.marintek.sima.workflow;

import java.util.List;

import no.marintek.sima.LocalNamedObject;
import no.marintek.sima.SIMAPackage;

public class WorkflowTask extends LocalNamedObject {

  public WorkflowTask() {
    super(SIMAPackage.WORKFLOW_TASK);
  }

  @SuppressWarnings("unchecked")
  public List<Workflow> getWorkflows() {
    return (List<Workflow>) get("workflows");
  }
}
