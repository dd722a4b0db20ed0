/*
 * Stand-in for the SIMA host (no.marintek.sima.model.utility): finds named children.
 */
package no.marintek.sima.model.utility;

import no.marintek.sima.Named;

import org.eclipse.emf.ecore.EObject;

public final class NamedObjectUtil {

  private NamedObjectUtil() {
  }

  /** @return the child of that type and name contained in the parent, or null */
  public static <T extends Named> T findChildWithName(EObject parent, Class<T> type, String name) {
    return parent.eContents().stream().filter(type::isInstance).map(type::cast)
        .filter(child -> child.getName() != null && child.getName().equals(name)).findFirst().orElse(null);
  }
}
