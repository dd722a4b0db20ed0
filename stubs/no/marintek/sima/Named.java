/*
 * Stand-in for the SIMA host (no.marintek.sima model): a model object with a name.
 */
package no.marintek.sima;

import org.eclipse.emf.ecore.EClass;

public abstract class Named extends MOAO {

  protected Named(EClass eClass) {
    super(eClass);
  }

  public String getName() {
    return (String) get("name");
  }
}
