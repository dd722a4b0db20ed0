/*
 * Stand-in for the SIMA host (no.marintek.sima.resource.util): loads SIMA model files (XMI).
 */
package no.marintek.sima.resource.util;

import java.io.File;
import java.io.IOException;

import no.marintek.sima.SIMAPackage;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

public final class ResourceUtil {

  private ResourceUtil() {
  }

  /** @return the loaded resource of the file */
  public static Resource loadResource(File file) {
    ResourceSet resourceSet = new ResourceSetImpl();
    resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
        .put(Resource.Factory.Registry.DEFAULT_EXTENSION, new XMIResourceFactoryImpl());
    resourceSet.getPackageRegistry().put(SIMAPackage.NS_URI, SIMAPackage.eINSTANCE);
    Resource resource = resourceSet.createResource(URI.createFileURI(file.getAbsolutePath()));
    try {
      resource.load(null);
    } catch (IOException e) {
      throw new IllegalArgumentException("Could not load " + file + ": " + e.getMessage(), e);
    }
    return resource;
  }

  /** @return the first object of the file */
  public static EObject openResource(File file) {
    return loadResource(file).getContents().get(0);
  }
}
