/*
 * Stand-in for the SIMA host (no.dranorix.ocean.sima.command.util): the registry of commands. It reads the
 * commands that bundles register in their plugin.xml (extension point
 * no.dranorix.ocean.sima.command.util.commands) and runs them.
 */
package no.dranorix.ocean.sima.command.util;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class CommandService {

  public static final String EXTENSION_POINT = "no.dranorix.ocean.sima.command.util.commands";
  private static final String PLUGIN_ID = "no.dranorix.ocean.sima.command.util";
  private static Map<String, String> commands;

  private CommandService() {
  }

  private static synchronized Map<String, String> registry() {
    if (commands == null) {
      commands = new TreeMap<>();
      try {
        Enumeration<URL> plugins = CommandService.class.getClassLoader().getResources("plugin.xml");
        while (plugins.hasMoreElements()) {
          try (InputStream in = plugins.nextElement().openStream()) {
            NodeList extensions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getElementsByTagName("extension");
            for (int i = 0; i < extensions.getLength(); i++) {
              Element extension = (Element) extensions.item(i);
              if (EXTENSION_POINT.equals(extension.getAttribute("point"))) {
                NodeList items = extension.getElementsByTagName("command");
                for (int j = 0; j < items.getLength(); j++) {
                  Element command = (Element) items.item(j);
                  commands.put(command.getAttribute("id"), command.getAttribute("class"));
                }
              }
            }
          }
        }
      } catch (Exception e) {
        throw new IllegalStateException("Could not read the registered commands", e);
      }
    }
    return commands;
  }

  public static Collection<String> getCommands() {
    return registry().keySet();
  }

  /** @return the handler of the command, or null if no command has that id */
  public static CommandHandler getCommand(String id) {
    String className = registry().get(id);
    if (className == null) {
      return null;
    }
    try {
      return (CommandHandler) Class.forName(className).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Could not create command " + id + ": " + e, e);
    }
  }

  /**
   * Runs the command. The monitor is begun and ended with done(), except when the command ends
   * in an error: then it is left to the caller.
   */
  public static IStatus runCommand(CommandArgument args, IProgressMonitor monitor) {
    IStatus status;
    try {
      CommandHandler handler = getCommand(args.getId());
      if (handler == null) {
        return new Status(IStatus.ERROR, PLUGIN_ID, "No command with id " + args.getId());
      }
      monitor.beginTask(handler.getLabel(), 1);
      status = handler.run(args.getParameters(), monitor);
    } catch (RuntimeException e) {
      return new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }
    if (status.getSeverity() != IStatus.ERROR) {
      if (status.isOK()) {
        monitor.worked(1);
      }
      monitor.done();
    }
    return status;
  }
}
