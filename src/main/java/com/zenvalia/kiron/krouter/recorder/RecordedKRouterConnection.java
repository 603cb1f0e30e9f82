package com.zenvalia.kiron.krouter.recorder;

import com.zenvalia.kiron.PeerProperties;
import com.zenvalia.kiron.krouter.ConnectionInformation;
import com.zenvalia.kiron.kvn.KRouterConnection;
import com.zenvalia.kiron.kvn.KRouterConnectionListener;
import com.zenvalia.kiron.kvn.Packet;
import com.zenvalia.kiron.kvn.SocketManager;
import com.zenvalia.leasing.LeasedResource;
import com.zenvalia.logging.VLogger;

import java.io.Serializable;

/**
 * Represents a <code>KRouterConnection</code> that can be
 * recorded to disk.
 *
 */
public class RecordedKRouterConnection extends LeasedResource implements KRouterConnection, Serializable {
	static VLogger logger = VLogger.getVLogger(RecordedKRouterConnection.class);
	private static final long serialVersionUID = 5938173104997276851L;
	private ConnectionInformation connectionInformation;
	
	public RecordedKRouterConnection(final ConnectionInformation connectionInformation) {
		this.connectionInformation = connectionInformation;
		// A non-integer browserKRouterConnection.timeout makes parseInt throw, so construction
		// fails. The default is 300000.
		setDuration(Integer.parseInt(PeerProperties.getProperty("browserKRouterConnection.timeout", "300000")));
	}
	
	/**
	 * LeasedResource is not serialized, so a connection read back from a recording is made anew and
	 * its lease starts when it is read.
	 */
	private Object readResolve() {
		return new RecordedKRouterConnection(connectionInformation);
	}

	public ConnectionInformation getConnectionInformation() {
		return connectionInformation;
	}

	/**
	 * The listener is ignored, so this connection never delivers incoming packets.
	 */
	public void setConnectionListener(KRouterConnectionListener connectionListener) {
	}

	public boolean sendPacket(Packet packet) {
		// Nothing is sent. Each packet only renews the lease, keeping the connection alive while
		// traffic flows.
		renewLease();
		return true;
	}
	
	/**
	 * A replaced connection is never reaped, so its lapse cannot remove the live connection that
	 * took its KIP, nor that KIP's sockets.
	 */
	public void close() {
		setDuration(FOREVER);
	}

	public void disposed() {
		logger.debug("RecordedKRouterConnection disposed: " + this);
		// When the lease ends, all sockets for this connection's KIP are removed.
		SocketManager.getInstance().removeKSockets(connectionInformation.getKIP());
	}

}
