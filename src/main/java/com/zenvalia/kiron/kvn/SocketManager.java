/*
 * Delivers packets between one KRouter connection and local sockets keyed by communication ID.
 * getInstance() gives a shared manager and getInstance(peerName) gives one per peer name. Each
 * builds its connection from PeerProperties: "local" gives a LocalKRouterConnection that calls
 * dispatchPacket directly, "tcp" gives a TCPPeerConnection whose listener calls dispatchPacket,
 * and anything else gives a local connection with KIP "0". registerSocket also files each KSocket
 * under its destination host, so removeKSockets can dispose every socket of a host at once. A
 * packet with no matching socket gets a "socket closed" reply.
 */
package com.zenvalia.kiron.kvn;

import com.zenvalia.kiron.DisposableObjectManager;
import com.zenvalia.kiron.PeerProperties;
import com.zenvalia.kiron.krouter.KRouter;
import com.zenvalia.kiron.krouter.KRouterConnectionStateListener;
import com.zenvalia.kiron.krouter.recorder.ActionPlayer;
import com.zenvalia.kiron.rmi.RMIServer;
import com.zenvalia.logging.VLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Implements a socket manager
 * 
 */
public class SocketManager {

	static VLogger logger = VLogger.getVLogger(SocketManager.class);

	private static SocketManager instance;

	/**
	 * Maps peer name to its SocketManager; it is also the lock that getInstance(String) holds
	 * while looking up and creating.
	 */
	private static Hashtable peerInstances = new Hashtable();

	private KRouterConnection kConnection;

	/**
	 * Communication ID to AbstractSocket; registering a second socket with the same ID replaces
	 * the first.
	 */
	private Hashtable sockets = new Hashtable();

	/**
	 * Destination host to an ArrayList of the KSockets opened toward that host.
	 */
	private Hashtable clientSockets = new Hashtable();

	private SocketManager() {
		// The local connection gets this manager so router packets reach dispatchPacket without a
		// listener; only the TCP branch installs one.
		if (PeerProperties.getConnectionType().equals("local")) {
			logger.info("Creating local SocketManager");
			kConnection = new LocalKRouterConnection(PeerProperties.getKip(), this);
		} else if (PeerProperties.getConnectionType().equals("tcp")) {
			logger.info("Creating TCP SocketManager");
			kConnection = new TCPPeerConnection(PeerProperties.getKRouterIP(), Integer.parseInt(PeerProperties
					.getKRouterPort()), PeerProperties.getKip());
			kConnection.setConnectionListener(new KRouterConnectionListener() {

				public void packetReceived(Packet packet) {
					dispatchPacket(packet);
				}
			});

		} else {
			logger.info("Creating default local SocketManager");
			kConnection = new LocalKRouterConnection("0", this);
		}
	}

	/**
	 * Same selection as the default constructor, but every property is looked up for the given
	 * peer name.
	 */
	private SocketManager(String peerName) {
		if (PeerProperties.getConnectionType(peerName).equals("local")) {
			logger.info("Creating local SocketManager");
			kConnection = new LocalKRouterConnection(PeerProperties.getKip(peerName), this);
		} else if (PeerProperties.getConnectionType(peerName).equals("tcp")) {
			logger.info("Creating TCP SocketManager");
			kConnection = new TCPPeerConnection(PeerProperties.getKRouterIP(peerName), Integer.parseInt(PeerProperties
					.getKRouterPort(peerName)), PeerProperties.getKip(peerName));
			kConnection.setConnectionListener(new KRouterConnectionListener() {

				public void packetReceived(Packet packet) {
					dispatchPacket(packet);
				}
			});

		} else {
			logger.info("Creating default local SocketManager");
			kConnection = new LocalKRouterConnection("0", this);
		}
	}

	/**
	 * Created lazily under the class lock, so concurrent first calls build only one default
	 * manager.
	 */
	public static synchronized SocketManager getInstance() {
		if (instance == null) {
			instance = new SocketManager();
		}
		return instance;
	}

	/**
	 * Holding the peerInstances lock makes check-then-create atomic, so each peer name gets
	 * exactly one manager.
	 */
	public static SocketManager getInstance(String peerName) {
		synchronized (peerInstances) {
			SocketManager peerInstance = (SocketManager) peerInstances.get(peerName);
			if (peerInstance == null) {
				peerInstance = new SocketManager(peerName);
				peerInstances.put(peerName, peerInstance);
			}
			return peerInstance;
		}
	}

	public void registerSocket(AbstractSocket socket) {
		sockets.put(socket.getCommunicationID(), socket);
		if (socket instanceof KSocket) {
			final KSocket kSocket = (KSocket) socket;
			// In local mode the KRouter calls back when the destination host's connection closes,
			// and every KSocket for that host is then disposed.
			if (PeerProperties.getConnectionType().equals("local")) {
				KRouter.getInstance().addKrouterConnectionStateListener(kSocket.getDestinationHost(),
						new KRouterConnectionStateListener() {

							public void connectionClosed(KRouterConnection connection) {
								removeKSockets(connection.getConnectionInformation().getKIP());

							}
						});

			}

			// Creates the host's list on first use, so later KSockets to the same host share it.
			ArrayList ksockets = (ArrayList) clientSockets.get(kSocket.getDestinationHost());
			if (ksockets == null) {
				ksockets = new ArrayList();
				clientSockets.put(kSocket.getDestinationHost(), ksockets);
			}
			ksockets.add(kSocket);

			logger.debug("KSocket registered");
		}

		logger.debug("AbstractSocket: " + socket + " registerd");
	}

	/**
	 * Remove all ksockets that has host = client This is necessary because the kremote objects being disposed on the
	 * other peer will also be disposed here, we let the kremote object it self to message back that they have been
	 * disposed but the connection to the remote peer has been lost, so we forcing the closing of all the kremote
	 * socket.
	 * 
	 * @param host
	 */
	public void removeKSockets(String host) {
		ArrayList ksockets = (ArrayList) clientSockets.get(host);
		logger.debug("Removing sockets: " + ksockets);
		// A host with no registered KSockets leaves everything unchanged.
		if (ksockets == null)
			return;

		Iterator it = ksockets.iterator();
		while (it.hasNext()) {
			KSocket kSocket = (KSocket) it.next();
			DisposableObjectManager.getInstance().disposeObject(kSocket);
			// Drops the socket from the ID table too, so later packets for it get the "socket
			// closed" reply.
			sockets.remove(kSocket.getCommunicationID());
			logger.debug("Socket: " + kSocket + " removed");
		}

		// The whole host entry goes, so a later registerSocket for that host starts a fresh list.
		clientSockets.remove(host);
	}

	public void dispatchPacket(Packet packet) {
		AbstractSocket socket = (AbstractSocket) sockets.get(packet.getCommunicationID());
		// Only on the ActionPlayer thread does a packet for an unknown ID open a socket on demand:
		// a new KSocket toward the source host is accepted by RMIServer, which also listens to it.
		if (Thread.currentThread() == ActionPlayer.getActionPlayerThread() && socket == null) {
			socket = new KSocket(packet.getSourceHost(), packet.getCommunicationID(), true);
			RMIServer.getInstance().accept((KSocket) socket);
			((KSocket) socket).addSocketListener(RMIServer.getInstance());
		}
		if (socket != null) {
			socket.setData(packet);
		} else if (!packet.getMsg().equals("connection closed") && !packet.getMsg().equals("socket closed"))
			// send back a close packet to signal that the socket is closed
		{
			// Source and destination are swapped so the reply goes back to the sender. Close
			// messages get no reply, so two peers never bounce one back and forth.
			Packet closePacket = new Packet(packet.getDestinationHost(), packet.getSourceHost(), packet
					.getCommunicationID(), "socket closed");
			getKRouterConnection().sendPacket(closePacket);
		}
	}

	/**
	 * Delivers a batch like dispatchPacket, but never creates sockets on the ActionPlayer thread;
	 * unknown IDs always get the close reply.
	 */
	public void dispatchPackets(Collection packets) {
		Iterator it = packets.iterator();
		while (it.hasNext()) {
			Packet packet = (Packet) it.next();
			AbstractSocket socket = (AbstractSocket) sockets.get(packet.getCommunicationID());
			if (socket != null) {
				socket.setData(packet);
			} else if (!packet.getMsg().equals("connection closed") && !packet.getMsg().equals("socket closed"))
				// send back a close packet to signal that the socket is closed
			{
				// Sender and receiver are swapped so the reply returns to the origin, and close
				// messages themselves get no reply.
				Packet closePacket = new Packet(packet.getDestinationHost(), packet.getSourceHost(), packet
						.getCommunicationID(), "socket closed");
				getKRouterConnection().sendPacket(closePacket);
			}
		}
	}

	/**
	 * Only closes the connection; registered sockets and the singleton entries stay in place.
	 */
	public void shutdown() {
		kConnection.close();
	}

	/**
	 * Replaces the connection used for close replies and shutdown without closing the previous
	 * one.
	 */
	public void setKRouterConnection(KRouterConnection connection) {
		this.kConnection = connection;
	}

	public KRouterConnection getKRouterConnection() {
		return kConnection;
	}
}
