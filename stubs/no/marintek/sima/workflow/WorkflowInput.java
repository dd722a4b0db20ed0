/*
 * Stand-in for the SIMA host (no.marintek.sima.workflow): an input node holding a value with its unit.
 */
package no.marintek.sima.workflow;

import java.util.List;

import no.dranorix.ocean.sima.signals.signal.SignalItem;
import no.dranorix.ocean.sima.signals.signal.SignalItemFactory;
import no.marintek.sima.SIMAPackage;

import org.eclipse.core.runtime.IProgressMonitor;

public class WorkflowInput extends WorkflowNode {

  public WorkflowInput() {
    super(SIMAPackage.WORKFLOW_INPUT);
  }

  public double getValue() {
    return (Double) get("value");
  }

  public void setValue(double value) {
    set("value", value);
  }

  public String getUnit() {
    return (String) get("unit");
  }

  @Override
  public List<SignalItem> getOutput(IProgressMonitor monitor) {
    return List.of(SignalItemFactory.createConstant(getName(), getValue(), getUnit()));
  }
}
