/*
 * Stand-in for the SIMA host (no.dranorix.ocean.sima.json.io): writes EMF model objects as JSON, by reflection
 * over their features (the model's references are all containments).
 */
package no.dranorix.ocean.sima.json.io;

import java.util.List;
import java.util.stream.Collectors;

import no.dranorix.ocean.sima.json.Document;
import no.dranorix.ocean.sima.json.DocumentArray;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class JsonModelExporter {

  /**
   * @param includeDefaults when false, features that are not set are left out
   */
  public Document toDocument(List<? extends EObject> objects, boolean includeDefaults) {
    Document doc = new Document();
    DocumentArray array = doc.setArray("objects");
    objects.forEach(object -> array.add(toDocument(object, includeDefaults)));
    return doc;
  }

  @SuppressWarnings("unchecked")
  private Document toDocument(EObject object, boolean includeDefaults) {
    Document doc = new Document();
    doc.setString("type", object.eClass().getName());
    for (EStructuralFeature feature : object.eClass().getEAllStructuralFeatures()) {
      if (feature.isTransient() || (!includeDefaults && !object.eIsSet(feature))) {
        continue;
      }
      Object value = object.eGet(feature);
      String key = feature.getName();
      if (feature instanceof EAttribute) {
        EDataType type = ((EAttribute) feature).getEAttributeType();
        if (feature.isMany()) {
          doc.setStrings(key, ((List<Object>) value).stream()
              .map(v -> asString(type, v)).collect(Collectors.toList()));
        } else if (value instanceof Number) {
          doc.setDouble(key, ((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
          doc.setBoolean(key, (Boolean) value);
        } else {
          doc.setString(key, asString(type, value));
        }
      } else if (feature.isMany()) {
        DocumentArray array = doc.setArray(key);
        ((List<EObject>) value).forEach(child -> array.add(toDocument(child, includeDefaults)));
      } else if (value != null) {
        doc.setDocument(key, toDocument((EObject) value, includeDefaults));
      }
    }
    return doc;
  }

  private static String asString(EDataType type, Object value) {
    return value == null ? null : type.getEPackage().getEFactoryInstance().convertToString(type, value);
  }
}
