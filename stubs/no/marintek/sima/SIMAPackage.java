/*
 * Stand-in for the SIMA host (no.marintek.sima model): the model's classes, built as dynamic EMF, so that
 * workspace and .stask files load from XMI and the model can be walked by reflection.
 */
package no.marintek.sima;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

public final class SIMAPackage {

  public static final String NS_URI = "http://www.marintek.no/sima";
  public static final EPackage eINSTANCE = EcoreFactory.eINSTANCE.createEPackage();

  public static final EClass MOAO = eClass("MOAO", true);
  public static final EClass NAMED = eClass("Named", true, MOAO);
  public static final EClass LOCAL_NAMED_OBJECT = eClass("LocalNamedObject", true, NAMED);
  public static final EClass WORKSPACE = eClass("SIMAWorkspace", false, MOAO);
  public static final EClass WORKFLOW_TASK = eClass("WorkflowTask", false, LOCAL_NAMED_OBJECT);
  public static final EClass STORAGE_TASK = eClass("StorageTask", false, LOCAL_NAMED_OBJECT);
  public static final EClass WORKFLOW = eClass("Workflow", false, NAMED);
  public static final EClass WORKFLOW_NODE = eClass("WorkflowNode", true, NAMED);
  public static final EClass WORKFLOW_INPUT = eClass("WorkflowInput", false, WORKFLOW_NODE);
  public static final EClass WORKFLOW_OUTPUT = eClass("WorkflowOutput", false, WORKFLOW_NODE);

  static {
    EcorePackage ecore = EcorePackage.eINSTANCE;
    eINSTANCE.setName("sima");
    eINSTANCE.setNsPrefix("sima");
    eINSTANCE.setNsURI(NS_URI);
    attribute(NAMED, "name", ecore.getEString(), false);
    containment(WORKSPACE, "tasks", LOCAL_NAMED_OBJECT);
    containment(WORKFLOW_TASK, "workflows", WORKFLOW);
    attribute(STORAGE_TASK, "downloads", ecore.getEString(), true);
    containment(WORKFLOW, "nodes", WORKFLOW_NODE);
    attribute(WORKFLOW_INPUT, "value", ecore.getEDouble(), false);
    attribute(WORKFLOW_INPUT, "unit", ecore.getEString(), false);
    attribute(WORKFLOW_OUTPUT, "inputs", ecore.getEString(), true);
    eINSTANCE.setEFactoryInstance(SIMAFactory.eINSTANCE);
    EPackage.Registry.INSTANCE.put(NS_URI, eINSTANCE);
  }

  private SIMAPackage() {
  }

  private static EClass eClass(String name, boolean isAbstract, EClass... superTypes) {
    EClass eClass = EcoreFactory.eINSTANCE.createEClass();
    eClass.setName(name);
    eClass.setAbstract(isAbstract);
    eClass.getESuperTypes().addAll(java.util.List.of(superTypes));
    eINSTANCE.getEClassifiers().add(eClass);
    return eClass;
  }

  private static void attribute(EClass owner, String name, EClassifier type, boolean many) {
    EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
    attribute.setName(name);
    attribute.setEType(type);
    attribute.setUpperBound(many ? -1 : 1);
    owner.getEStructuralFeatures().add(attribute);
  }

  private static void containment(EClass owner, String name, EClass type) {
    EReference reference = EcoreFactory.eINSTANCE.createEReference();
    reference.setName(name);
    reference.setEType(type);
    reference.setContainment(true);
    reference.setUpperBound(-1);
    owner.getEStructuralFeatures().add(reference);
  }
}
