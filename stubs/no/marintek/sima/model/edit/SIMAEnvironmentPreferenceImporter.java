/*
 * Stand-in for the SIMA host (no.marintek.sima.model.edit): takes SIMA preferences
 * given in the environment (SIMA_PREFERENCE_NAME=value) as system properties (sima.name) that
 * are not set already.
 */
package no.marintek.sima.model.edit;

public class SIMAEnvironmentPreferenceImporter {

  private static final String PREFIX = "SIMA_PREFERENCE_";

  public void loadPreferences() {
    System.getenv().forEach((name, value) -> {
      if (name.startsWith(PREFIX)) {
        String key = "sima." + name.substring(PREFIX.length()).toLowerCase().replace('_', '.');
        if (System.getProperty(key) == null) {
          System.setProperty(key, value);
        }
      }
    });
  }
}
