package com.zenvalia.kiron;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The class <code>PeerProperties</code> is responsible for loading the
 * initialization of each peer.
 */
public class PeerProperties {

  /**
   * One set is shared by all peers. Peer-specific values use prefixed keys, for example
   * "alpha.KRouter.port".
   */
  private static Properties properties = new Properties();

  /**
   * Loads a properties <code>InputStream</code> into the peer properties.
   */
  public static void load(InputStream stream) {

    try {
      // New keys are added to the existing set and overwrite duplicates. An IOException is only
      // printed, and a null stream throws NullPointerException.
      properties.load(stream);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets the properties of the peer.
   */
  public static void load(Properties properties) {

    // The reference itself is kept, so a null argument makes every getter throw
    // NullPointerException.
    PeerProperties.properties = properties;
  }

  /**
   * Returns a property of the properties key <code>property</code>.
   */
  public static String getProperty(String property) {

    return properties.getProperty(property);
  }

  /**
   * Returns a property of the properties key <code>property</code> or the
   * default property.
   */
  public static String getProperty(String property, String defaultProperty) {

    return properties.getProperty(property, defaultProperty);
  }

  /**
   * Returns the property <code>connectionType</code>. Used to configure the
   * connection between the peer and the KRouter.
   */
  public static String getConnectionType() {

    return properties.getProperty("connectionType");
  }

  /**
   * Returns the property of key <code>peerName.connectionType</code>.
   * Used to configure the connection between the peer and the KRouter.
   */
  public static String getConnectionType(String peerName) {

    // A null peerName gives the key "null.connectionType".
    return properties.getProperty(peerName + ".connectionType");
  }

  /**
   * Returns the KIP defined in the property.
   */
  public static String getKip() {

    return properties.getProperty("KIP");
  }

  /**
   * Returns the KIP defined in the property of key <code>peerName.KIP</code>.
   */
  public static String getKip(String peerName) {

    return properties.getProperty(peerName + ".KIP");
  }

  /**
   * Returns the IP of the KRouter defined in the property.
   */
  public static String getKRouterIP() {

    return properties.getProperty("KRouter.IP");
  }

  /**
   * Returns the IP of the KRouter defined in the property of key
   * <code>peerName.KRouter.IP</code>.
   */
  public static String getKRouterIP(String peerName) {

    return properties.getProperty(peerName + ".KRouter.IP");
  }

  /**
   * Returns the port of the KRouter defined in the property.
   */
  public static String getKRouterPort() {

    return properties.getProperty("KRouter.port");
  }

  /**
   * Returns the port of the KRouter defined in the property of key <code>
   * peerName.KRouter.port</code>.
   */
  public static String getKRouterPort(String peerName) {

    return properties.getProperty(peerName + ".KRouter.port");
  }

  /**
   * Returns the remoting timeout defined in the property.
   */
  public static long getRemotingTimeout() {

    String timeout = properties.getProperty("remoting.timeout");

    if (timeout == null) {

      // 60 * 1000 = 60000 when the key is absent. A non-numeric value throws
      // NumberFormatException.
      return 60 * 1000;
    }

    return Long.parseLong(timeout);
  }

  /**
   * Returns the kvn timeout defined in the property.
   */
  public static long getKVNTimeout() {

    String timeout = properties.getProperty("kvn.timeout");

    if (timeout == null) {

      return 1000;
    }

    return Long.parseLong(timeout);
  }

  /**
   * Returns the kvn attempts defined in the property.
   */
  public static int getKVNAttempts() {

    String attempts = properties.getProperty("kvn.attempts");

    if (attempts == null) {

      // An absent key yields -1 rather than a count.
      return -1;
    }

    return Integer.parseInt(attempts);
  }

  /**
   * Returns the kvn autoReconnect defined in the property.
   */
  public static boolean isKVNAutoReconnect() {

    String kvnAutoReconnect = properties.getProperty("kvn.autoReconnect");

    if (kvnAutoReconnect == null) {

      return true;
    }

    // Only the exact lowercase "true" enables this. "TRUE" or " true" count as false, while an
    // absent key counts as true.
    return kvnAutoReconnect.equals("true");
  }

  /**
   * Returns the threadPoolSize defined in the property.
   */
  public static int getThreadPoolSize() {

    String threadPoolSize = properties.getProperty("threadPoolSize");

    if (threadPoolSize == null) {

      // This default of 10 applies only when the key is absent. A non-numeric value throws
      // NumberFormatException.
      return 10;
    }

    return Integer.parseInt(threadPoolSize);
  }

  /**
   * Returns the tcp autoReconnect defined in the property.
   */
  public static boolean isTCPAutoReconnect() {

    String tcpAutoReconnect = properties.getProperty("tcp.autoReconnect");

    if (tcpAutoReconnect == null) {

      return true;
    }

    return tcpAutoReconnect.equals("true");
  }
}
