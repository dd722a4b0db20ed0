/*
 * Stand-in for the SIMA host: the start that SIMA does for the runtime service. It sets the
 * workspace location (first argument, else the system property osgi.instance.area) and starts
 * the application.
 */
package no.marintek.sima.host;

import java.io.File;

import no.dranorix.ocean.sima.runtime.service.RuntimeServiceApplication;

public class RuntimeServiceLauncher {

  public static void main(String[] args) throws Exception {
    if (args.length > 0) {
      System.setProperty("osgi.instance.area", new File(args[0]).getAbsolutePath());
    }
    if (System.getProperty("osgi.instance.area") == null) {
      throw new IllegalArgumentException("Give the workspace folder as argument or as -Dosgi.instance.area");
    }
    new RuntimeServiceApplication().start(null);
  }
}
