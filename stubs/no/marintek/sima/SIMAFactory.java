/*
 * Stand-in for the SIMA host (no.marintek.sima model): creates the model's objects and gives the workspace
 * and application state of this SIMA session.
 */
package no.marintek.sima;

import no.marintek.sima.impl.ApplicationStateImpl;
import no.marintek.sima.workflow.Workflow;
import no.marintek.sima.workflow.WorkflowInput;
import no.marintek.sima.workflow.WorkflowOutput;
import no.marintek.sima.workflow.WorkflowTask;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

public class SIMAFactory extends EFactoryImpl {

  public static final SIMAFactory eINSTANCE = new SIMAFactory();

  private final ApplicationStateImpl applicationState = new ApplicationStateImpl();

  @Override
  public EObject create(EClass eClass) {
    switch (eClass.getName()) {
      case "SIMAWorkspace":
        return new SIMAWorkspace();
      case "WorkflowTask":
        return new WorkflowTask();
      case "StorageTask":
        return new StorageTask();
      case "Workflow":
        return new Workflow();
      case "WorkflowInput":
        return new WorkflowInput();
      case "WorkflowOutput":
        return new WorkflowOutput();
      default:
        throw new IllegalArgumentException("The class " + eClass.getName() + " is not a valid classifier");
    }
  }

  public ApplicationState getApplicationState() {
    return applicationState;
  }

  public SIMAWorkspace getWorkspace() {
    return applicationState.getWorkspace();
  }
}
