package com.zenvalia.kiron.krouter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The class <code>KRouterProperties</code> holds the settings of the KRouter,
 * in the manner of PeerProperties.
 */
public class KRouterProperties {

  private static Properties properties = new Properties();

  private static boolean loaded = false;

  /**
   * Loads a properties <code>InputStream</code> into the KRouter properties.
   */
  public static void load(InputStream stream) {

    try {
      // New keys are added to the existing set and overwrite duplicates. An IOException is only
      // printed, and a null stream throws NullPointerException.
      properties.load(stream);
      loaded = true;
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets the properties of the KRouter.
   */
  public static void load(Properties properties) {

    KRouterProperties.properties = properties;
    loaded = true;
  }

  /**
   * Returns true once either load has run.
   */
  public static boolean isLoaded() {

    return loaded;
  }

  /**
   * Returns a property of the properties key <code>property</code> or the
   * default property.
   */
  public static String getProperty(String property, String defaultProperty) {

    return properties.getProperty(property, defaultProperty);
  }

  /**
   * Returns the TCP port of the KRouter, key <code>KRouter.port</code>.
   */
  public static int getKRouterPort() {

    return Integer.parseInt(properties.getProperty("KRouter.port"));
  }
}
