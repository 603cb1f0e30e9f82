/*
 * Links a peer to a KRouter that runs in the same JVM, in both directions. The constructor
 * registers an inner connection with the KRouter, so packets the router sends to it land in the
 * given SocketManager's dispatchPacket. Packets this peer sends through sendPacket go to whatever
 * listener the router installed on that inner connection. Both directions share one
 * ConnectionInformation, which is marked connected after registration and disconnected by the
 * first close.
 */
package com.zenvalia.kiron.kvn;

import com.zenvalia.kiron.krouter.ConnectionInformation;
import com.zenvalia.kiron.krouter.KRouter;
import com.zenvalia.logging.VLogger;

/**
 * Connects to the local KRouter
 * 
 */
public class LocalKRouterConnection implements KRouterConnection {

	static VLogger logger = VLogger.getVLogger(LocalKRouterConnection.class);

	/**
	 * Written only by the inner connection's setConnectionListener, so only the KRouter side sets
	 * it, and sendPacket needs it set before the first send.
	 */
	private KRouterConnectionListener kConnectionListener;
	private ConnectionInformation connectionInformation;

	private boolean closed = false;

	public LocalKRouterConnection(String KIP, final SocketManager socketManager) {
		connectionInformation = new ConnectionInformation("local", KIP, true,
				"en-US", "JVM", "Tomcat", "local");

		// Registers a separate inner connection with the KRouter under "local". Packets the router
		// sends to it go straight into the SocketManager that owns this connection.
		KRouter.getInstance().registerConnection("local", KIP,
				new KRouterConnection() {
					public void close() {

					}

					public boolean sendPacket(Packet packet) {
						try {
							socketManager.dispatchPacket(packet);
							// Reports success once the SocketManager has taken the packet; any
							// exception it throws yields false instead.
							return true;
						} catch (Exception e) {
							logger.error("Sengind packet to peer:" + packet, e);
							return false;
						}
					}

					public void setConnectionListener(
							KRouterConnectionListener connectionListener) {
						kConnectionListener = connectionListener;
					}

					public ConnectionInformation getConnectionInformation() {
						return connectionInformation;
					}
				});
		connectionInformation.setConnected(true);

		// Renames the calling thread, usually the one building the SocketManager, to this peer's
		// KIP.
		java.lang.Thread.currentThread().setName(KIP);

	}

	/**
	 * Hands the packet to the router's listener. If it throws, or no listener has been set yet,
	 * the error is logged and false is returned.
	 */
	public boolean sendPacket(Packet packet) {
		try {
			kConnectionListener.packetReceived(packet);
			return true;
		} catch (Exception e) {
			logger.error("Sending packet to peer", e);
			return false;
		}
	}

	public void setConnectionListener(KRouterConnectionListener connectionListener) {

	}

	public void close() {
		// The closed flag makes repeated calls do nothing after the first.
		if (!closed) {
			closed = true;
			connectionInformation.setConnected(false);
			KRouter.getInstance().removeConnection(this);
		}
	}

	public ConnectionInformation getConnectionInformation() {
		return connectionInformation;
	}
}
