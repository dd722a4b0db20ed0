/*
 * Stand-in for the SIMA host: the running Eclipse platform, of which the service only asks the
 * workspace location. The start sets it in the system property osgi.instance.area, as Eclipse does.
 */
package org.eclipse.core.runtime;

public final class Platform {

  private Platform() {
  }

  public static IPath getLocation() {
    String location = System.getProperty("osgi.instance.area");
    return location == null ? null : Path.fromOSString(location);
  }
}
