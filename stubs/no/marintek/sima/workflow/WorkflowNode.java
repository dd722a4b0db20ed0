/*
 * Stand-in for the SIMA host (no.marintek.sima.workflow): a node of a workflow, giving signal items.
 */
package no.marintek.sima.workflow;

import java.util.List;

import no.dranorix.ocean.sima.signals.signal.SignalItem;
import no.marintek.sima.Named;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EClass;

public abstract class WorkflowNode extends Named {

  protected WorkflowNode(EClass eClass) {
    super(eClass);
  }

  /** @return the signal items that flow out of this node */
  public abstract List<SignalItem> getOutput(IProgressMonitor monitor);
}
