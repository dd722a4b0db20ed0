/*
 * Stand-in for the SIMA host (no.marintek.sima.workflow): a workflow: nodes whose values flow from its
 * input nodes into its output nodes.
 */
package no.marintek.sima.workflow;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import no.marintek.sima.Named;
import no.marintek.sima.SIMAPackage;

public class Workflow extends Named {

  public Workflow() {
    super(SIMAPackage.WORKFLOW);
  }

  @SuppressWarnings("unchecked")
  public List<WorkflowNode> getNodes() {
    return (List<WorkflowNode>) get("nodes");
  }

  public <T extends WorkflowNode> Optional<T> findNode(Class<T> type, Predicate<? super T> filter) {
    return getNodes().stream().filter(type::isInstance).map(type::cast).filter(filter).findFirst();
  }
}
