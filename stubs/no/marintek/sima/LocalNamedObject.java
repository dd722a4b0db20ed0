/*
 * Stand-in for the SIMA host (no.marintek.sima model): an object named within the workspace, as tasks are.
 */
package no.marintek.sima;

import org.eclipse.emf.ecore.EClass;

public abstract class LocalNamedObject extends Named {

  protected LocalNamedObject(EClass eClass) {
    super(eClass);
  }
}
