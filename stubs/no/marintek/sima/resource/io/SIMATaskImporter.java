/*
 * Stand-in for the SIMA host (no.marintek.sima.resource.io): imports the tasks of a
 * .stask file (XMI) into a workspace.
 */
package no.marintek.sima.resource.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import no.marintek.sima.LocalNamedObject;
import no.marintek.sima.SIMAWorkspace;
import no.marintek.sima.resource.util.ResourceUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SIMATaskImporter {

  private static final Logger log = LoggerFactory.getLogger(SIMATaskImporter.class);
  private final boolean replaceExisting;

  /**
   * @param replaceExisting whether an imported task replaces a task of the same name, or is left out
   */
  public SIMATaskImporter(boolean replaceExisting) {
    this.replaceExisting = replaceExisting;
  }

  public void importTasksInto(SIMAWorkspace workspace, File file, IProgressMonitor monitor) {
    List<EObject> contents = new ArrayList<>(ResourceUtil.loadResource(file).getContents());
    monitor.beginTask("Importing tasks from " + file, contents.size());
    for (EObject object : contents) {
      if (object instanceof LocalNamedObject) {
        LocalNamedObject task = (LocalNamedObject) object;
        LocalNamedObject existing = workspace.getTaskWatcher().get(task.getName());
        if (existing != null && !replaceExisting) {
          log.info("Task {} exists, not imported", task.getName());
        } else {
          if (existing != null) {
            workspace.getAllTasks().remove(existing);
          }
          workspace.getAllTasks().add(task);
          log.info("Imported task {} from {}", task.getName(), file);
        }
      }
      monitor.worked(1);
    }
    monitor.done();
  }
}
