/*
 * Stand-in for the SIMA host (no.marintek.sima model): the base of all model objects.
 */
package no.marintek.sima;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

public abstract class MOAO extends DynamicEObjectImpl {

  protected MOAO(EClass eClass) {
    super(eClass);
  }

  protected Object get(String feature) {
    return eGet(eClass().getEStructuralFeature(feature));
  }

  protected void set(String feature, Object value) {
    eSet(eClass().getEStructuralFeature(feature), value);
  }
}
