package com.zenvalia.kiron;

import com.zenvalia.kiron.kvn.KRouterConnection;
import com.zenvalia.kiron.kvn.SocketManager;
import com.zenvalia.kiron.rmi.RMIServer;
import com.zenvalia.leasing.SingletonLeaseManager;

import java.io.InputStream;
import java.util.Properties;

/**
 * <p>
 * The <code>Peer</code> class provides methods to control the peer
 * and to obtain information about the peer.
 * </p>
 */
public class Peer {

  /**
   * Only the initialize overloads set this flag. The initializePeerName overloads leave it
   * unchanged, so close() shuts down the default SocketManager only after one of the former.
   */
  private static boolean initialized = false;

  /**
   * Initiates a new peer for all KSockets and KServerSockets (Server and the
   * clients) using the default kpeer.properties.
   */
  public static void initialize() {

    // The leading slash makes the path absolute from the classpath root rather than relative to
    // this class's package.
    initialize("/kpeer.properties");
  }

  /**
   * Initiates a new peer for all KSockets and KServerSockets (Server and the
   * clients) using the specific <code>propertiesResource</code>.
   */
  public static void initialize(String propertiesResource) {

    // getResourceAsStream returns null for a missing resource. Properties.load then throws
    // NullPointerException, which PeerProperties.load does not catch.
    PeerProperties.load(Peer.class.getResourceAsStream(propertiesResource));

    // Force loading of the SingletonLeaseManager on server startup.
    SingletonLeaseManager.getInstance();
    // This runs after the properties load, so anything these getInstance calls read from
    // PeerProperties sees the new values.
    RMIServer.getInstance();

    initialized = true;
  }

  /**
   * Initiates a new peer for all KSockets and KServerSockets (Server and the
   * clients) using the specific properties <code>InputStream is</code>.
   */
  public static void initialize(InputStream is) {

    // Properties.load leaves the stream open, so the caller still owns and must close it.
    PeerProperties.load(is);

    // Force loading of the SingletonLeaseManager on server startup.
    SingletonLeaseManager.getInstance();
    RMIServer.getInstance();


    initialized = true;
  }

  /**
   * Initiates a new peer for all KSockets and KServerSockets (Server and the
   * clients) using the specific <code>Properties</code>.
   */
  public static void initialize(Properties properties) {

    // The given object replaces the current set rather than merging into it. Keys loaded earlier
    // are dropped, and later changes to this object are seen by PeerProperties.
    PeerProperties.load(properties);

    // Force loading of the SingletonLeaseManager on server startup.
    SingletonLeaseManager.getInstance();
    RMIServer.getInstance();

    initialized = true;
  }

  /**
   * Initiates a new peer for the specific <code>peerName</code> of all
   * KSockets and KServerSockets (Server and the clients) using the default
   * kpeer.properties.
   * 
   * In this case properties for the specific peer will looked up with for
   * example a connectionType lookup using the properties key <code>
   * [peerName].connectionType</code>.
   * 
   * @see PeerProperties
   **/
  public static void initializePeerName(String peerName) {

    // This uses the same default resource as initialize(), so only the peer-prefixed keys differ.
    initializePeerName(peerName, "/kpeer.properties");
  }

  /**
   * Initiates a new peer for the specific <code>peerName</code> of all
   * KSockets and KServerSockets (Server and the clients) using the specific
   * properties <code>InputStream is</code>.
   * 
   * In this case properties for the specific peer will looked up with for
   * example a connectionType lookup using the properties key <code>
   * [peerName].connectionType</code>.
   * 
   * @see PeerProperties
   **/
  public static void initializePeerName(String peerName, InputStream is) {

    PeerProperties.load(is);

    // Force loading of the SingletonLeaseManager on server startup.
    SingletonLeaseManager.getInstance();
    // The flag is not set here, so close() without a name will not shut down sockets after this
    // path.
    RMIServer.getInstance(peerName);

  }

  /**
   * Initiates a new peer for the specific <code>peerName</code> of all
   * KSockets and KServerSockets (Server and the clients) using the specific 
   * <code>propertiesResource</code>.
   * 
   * In this case properties for the specific peer will looked up with for
   * example a connectionType lookup using the properties key <code>
   * [peerName].connectionType</code>.
   * 
   * For the specific peer <code>peerName</code> the initialization is done
   * using the <code>propertiesResource</code>.
   * 
   * @see PeerProperties
   **/
  public static void initializePeerName(String peerName,
                                        String propertiesResource) {

    PeerProperties
        .load(Peer.class.getResourceAsStream(propertiesResource));

    // Force loading of the SingletonLeaseManager on server startup.
    SingletonLeaseManager.getInstance();
    RMIServer.getInstance(peerName);
  }

  /**
   * Initiates a new peer for the specific <code>peerName</code> of all
   * KSockets and KServerSockets (Server and the clients) using the specific 
   * <code>properties</code>.
   * 
   * In this case properties for the specific peer will looked up with for
   * example a connectionType lookup using the properties key <code>
   * [peerName].connectionType</code>.
   * 
   * For the specific peer <code>peerName</code> the initialization is done
   * using the <code>properties</code>.
   * 
   * @see PeerProperties
   **/
  public static void initializePeerName(String peerName, Properties properties) {

    PeerProperties.load(properties);

    // Force loading of the SingletonLeaseManager on server startup.
    SingletonLeaseManager.getInstance();
    // Unlike initialize(Properties), this leaves initialized unchanged.
    RMIServer.getInstance(peerName);

  }

  /**
   * Returns the connection to the KRouter of the default peer.
   */
  public static KRouterConnection getKRouterConnection() {

    return SocketManager.getInstance().getKRouterConnection();
  }
  
  /**
   * Returns the connection to the KRouter of the specified peer.
   */
  public static KRouterConnection getKRouterConnection(String peerName) {

    return SocketManager.getInstance(peerName).getKRouterConnection();
  }

  /**
   * Returns the KIP of the default peer.
   */
  public static String getKip() {

    return SocketManager.getInstance().getKRouterConnection()
        .getConnectionInformation().getKIP();
  }

  /**
   * Returns the KIP of the specified peer.
   */
  public static String getKip(String peerName) {

    return SocketManager.getInstance(peerName).getKRouterConnection()
        .getConnectionInformation().getKIP();
  }

  /**
   * Returns true if this peer is connected to the KRouter.
   */
  public static boolean isConnected() {

    return SocketManager.getInstance().getKRouterConnection()
        .getConnectionInformation().isConnected();
  }

  /**
   * Kills the lease manager and closes all sockets.
   */
  public static void close() {

    // The lease manager is killed even when initialize was never called.
    SingletonLeaseManager.getInstance().kill();

    // This guard makes the default socket shutdown run once per initialize.
    if (initialized) {

      SocketManager.getInstance().shutdown();
      initialized = false;
    }
  }
  
  /**
   * Kills the lease manager and closes all sockets for the specified 
   * <code>peerName</code>.
   */
  public static void close(String peerName) {

      // This is the same lease manager that close() kills, so closing one named peer stops it for
      // every peer.
      SingletonLeaseManager.getInstance().kill();
      // There is no initialized check here, so shutdown runs on every call.
      SocketManager.getInstance(peerName).shutdown();
  }
}
