/*
 * Locates a named output node inside a named workflow of a named workspace task and turns the
 * signal items flowing into it into JSON, merged with caller-supplied properties. Lookups run
 * task, then workflow, then node, and each one fails with a runtime exception that names what was
 * missing.
 */
package no.dranorix.ocean.sima.runtime.service;

import java.util.List;
import java.util.Map;

import no.marintek.sima.SIMAFactory;
import no.marintek.sima.SIMAWorkspace;
import no.marintek.sima.model.utility.NamedObjectUtil;
import no.marintek.sima.workflow.Workflow;
import no.marintek.sima.workflow.WorkflowOutput;
import no.marintek.sima.workflow.WorkflowTask;
import no.dranorix.ocean.sima.json.io.JsonSignalItemExporter;
import no.dranorix.ocean.sima.signals.signal.SignalItem;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A class to transform node outputs from a workflow to Json.
 */
public class WorkflowResult {

  public String toSignalJson(String taskName, String workflowName, String nodeName, Map<String, String> properties) {
    WorkflowTask task = findTask(taskName);
    Workflow workflow = findWorkflow(task, workflowName);
    WorkflowOutput output = findOutput(workflow, nodeName);
    // Reads input 0 of the output node with a NullProgressMonitor, so there is no progress
    // reporting or cancellation.
    return toSignalJson(output.getInput(0, new NullProgressMonitor()), properties);
  }

  private String toSignalJson(List<SignalItem> input, Map<String, String> properties) {
    JsonSignalItemExporter exporter = new JsonSignalItemExporter();
    return exporter.toJson(input, properties);
  }

  @SuppressWarnings("unchecked")
  private WorkflowTask findTask(String taskName) {
    SIMAWorkspace ws = SIMAFactory.eINSTANCE.getWorkspace();
    // The cast fails with a ClassCastException if the named task is not a workflow task.
    WorkflowTask task = (WorkflowTask) ws.getTaskWatcher().get(taskName);
    // Eclipse Assert throws an AssertionFailedException when no task has this name.
    Assert.isNotNull(task, "No task found with name " + taskName);
    return task;
  }

  private Workflow findWorkflow(WorkflowTask task, String name) {
    Workflow wf = NamedObjectUtil.findChildWithName(task, Workflow.class, name);
    Assert.isNotNull(wf, "No workflow found with name " + name + " in task " + task.getName());
    return wf;
  }

  private WorkflowOutput findOutput(Workflow workflow, String nodeName) {
    // Node names are compared exactly; a missing node gives an IllegalArgumentException.
    return workflow.findNode(WorkflowOutput.class, node -> nodeName.equals(node.getName())).orElseThrow(
        () -> new IllegalArgumentException("No node with name " + nodeName + " in workflow " + workflow.getName()));
  }

}
