package no.dranorix.ocean.sima.runtime.service.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages loading and formatting application configuration properties.
 */
public class ApplicationConfiguration {

  /**
   * This is static, so every instance shares one property set. Building with reInitialize=true
   * replaces it for all of them.
   */
  private static Properties parsed_properties;
  /**
   * The whole value must be "${NAME}" or "${NAME:default}"; NAME cannot contain a colon. Group 1
   * is the variable and group 3 the default.
   */
  private Pattern variable = Pattern.compile("\\$\\{([^:]+)(:(.*))*\\}");

  public ApplicationConfiguration() {
    this(false);
  }
  
  /**
   * Constructor.
   * @param reInitialize Set to true if you want to reinitialize the configuration.
   */
  public ApplicationConfiguration(boolean reInitialize) {
    try {
      if(reInitialize || parsed_properties == null) {
        // The set is assigned before loading, so a failed load leaves it empty or partly filled,
        // never null. The error is only printed.
        parsed_properties = new Properties();
        loadProperties();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void loadProperties() throws IOException {
    Properties raw_properties = new Properties();

    // Later loads overwrite earlier keys. Precedence is the classpath file, then the file named by
    // the system property, then all JVM system properties.
    if (ApplicationConfiguration.class.getResource("application.properties") != null) {
      raw_properties.load(ApplicationConfiguration.class.getResourceAsStream("application.properties"));
    }

    String configuration = System.getProperty("sima.runtime.service.configuration");
    if (configuration != null) {
      File file = new File(configuration);
      if (file.exists()) {
        try (FileInputStream stream = new FileInputStream(file)) {
          raw_properties.load(stream);
        }
      }
    }

    // One matcher is reused for every value through reset.
    final Matcher matcher = variable.matcher("\\D");
    raw_properties.putAll(System.getProperties());

    raw_properties.forEach(new BiConsumer<Object, Object>() {

      @Override
      public void accept(Object k, Object v) {
        // Only environment variables are consulted here. A set variable wins over the default.
        // With no variable and an empty default, the key is dropped, so getProperty returns null.
        matcher.reset(v.toString());

        if (matcher.matches()) {
          String env = matcher.group(1);
          String def = matcher.group(3);
          String val = System.getenv(env);
          if (val != null)
            parsed_properties.put(k, val);
          else if (def != null && !def.isEmpty())
            parsed_properties.put(k, def);
        } else
          parsed_properties.put(k, v);
      }

    });
  }

  /**
   * Dumps the configured properties.
   * @return Returns all configured properties.
   */
  public Properties getProperties() {
    return parsed_properties;
  }

  /**
   * Returns a key from the configuration.
   * @param key Key name to return.
   * @return String representing the value. Null if the key can't be found.
   */
  public String getProperty(String key) {
    if (parsed_properties.containsKey(key)) {
      return parsed_properties.getProperty(key);
    } else {
      return null;
    }
  }
  
  /**
   * Returns a key from the configuration.
   * @param key Key name to return.
   * @param defaultValue Value to return if the key isn't found.
   * @return String representing the value.
   */
  public String getProperty(String key, String defaultValue) {
    if(parsed_properties.containsKey(key)) {
      return parsed_properties.getProperty(key);
    } else {
      return defaultValue;
    }
  }

  /**
   * Test if the configuration has a key.
   * @param key Key name to check for.
   * @return Returns true of the key exists, otherwise false.
   */
  public boolean hasProperty(String key) {
    return parsed_properties.containsKey(key);
  }

  /**
   * Checks if a key exists and contains a true value.
   * @param key Key name to check for.
   * @return Returns true if the key exists and has a value of true, otherwise false.
   */
  public boolean isTrueProperty(String key) {
    if (parsed_properties.containsKey(key)) {
      // Only "true", in any case, counts; "yes" or "1" give false.
      if (Boolean.parseBoolean(parsed_properties.getProperty(key))) {
        return true;
      }
    }
    return false;
  }

}
