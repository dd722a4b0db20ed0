/*
 * Stand-in for the SIMA host (no.marintek.sima.workflow): sets the input nodes of a workflow from a string.
 */
package no.marintek.sima.workflow.run;

import no.marintek.sima.model.utility.ListUtils;
import no.marintek.sima.workflow.Workflow;
import no.marintek.sima.workflow.WorkflowInput;
import no.marintek.sima.workflow.WorkflowNode;

public class WorkflowInputValues {

  /**
   * @param values on the form Hs=2.0;Tp=12.0, where Hs and Tp name input nodes; null sets nothing
   */
  public void setFromString(Workflow workflow, String values) {
    if (values == null || values.isBlank()) {
      return;
    }
    for (String entry : values.split(";")) {
      String[] nameValue = entry.split("=", 2);
      String name = nameValue[0].trim();
      WorkflowInput input = workflow.findNode(WorkflowInput.class, node -> name.equals(node.getName()))
          .orElseThrow(() -> new IllegalArgumentException("No input named " + name + " in workflow "
              + workflow.getName() + ". Nodes present: "
              + ListUtils.toString(workflow.getNodes(), WorkflowNode::getName, ",")));
      if (nameValue.length < 2) {
        throw new IllegalArgumentException("No value given for input " + name);
      }
      input.setValue(Double.parseDouble(nameValue[1].trim()));
    }
  }
}
