/*
 * Stand-in for the SIMA host (no.marintek.sima.workflow): an output node; its inputs name the nodes of the
 * workflow that are connected to its input ports, in port order.
 */
package no.marintek.sima.workflow;

import java.util.List;

import no.dranorix.ocean.sima.signals.signal.SignalItem;
import no.marintek.sima.SIMAPackage;

import org.eclipse.core.runtime.IProgressMonitor;

public class WorkflowOutput extends WorkflowNode {

  public WorkflowOutput() {
    super(SIMAPackage.WORKFLOW_OUTPUT);
  }

  @SuppressWarnings("unchecked")
  public List<String> getInputs() {
    return (List<String>) get("inputs");
  }

  /** @return the signal items that flow into the given input port */
  public List<SignalItem> getInput(int port, IProgressMonitor monitor) {
    if (port >= getInputs().size()) {
      throw new IllegalArgumentException("Nothing is connected to input " + port + " of " + getName());
    }
    String source = getInputs().get(port);
    Workflow workflow = (Workflow) eContainer();
    return workflow.findNode(WorkflowNode.class, node -> source.equals(node.getName()))
        .orElseThrow(() -> new IllegalArgumentException("No node named " + source + " in workflow " + workflow.getName()))
        .getOutput(monitor);
  }

  @Override
  public List<SignalItem> getOutput(IProgressMonitor monitor) {
    return getInput(0, monitor);
  }
}
