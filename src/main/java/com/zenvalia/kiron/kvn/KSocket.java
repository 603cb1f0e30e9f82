package com.zenvalia.kiron.kvn;

import com.zenvalia.IdentityMap;
import com.zenvalia.kiron.Peer;
import com.zenvalia.kiron.PeerProperties;
import com.zenvalia.kiron.Utils;
import com.zenvalia.logging.VLogger;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class KSocket extends AbstractSocket {
	static VLogger logger = VLogger.getVLogger(KSocket.class);
	private SocketManager socketManager;
	private String peerName;
	private String destinationHost;
	//store the messages sent to different threads
	private Hashtable packetMsgs = new Hashtable();
	/**
	 * Set true by a close message and reset to false by "ack".
	 */
	private boolean closed = false;
	private boolean autoReconnect = false;
	private String serviceID;
	/**
	 *  Constructor of the kiron socket normal mode, it issues
	 *  a connect message to the destination host and registers
	 *  this socket in the SocketManager, this socket just works
	 *  with the default Kiron peer
	 *  
	 * @param dest is the Kiron id of the destination host
	 * @param sid is the service ID for requesting a connection
	 */
	public KSocket(String dest, String sid) {
		// Client mode: builds a new communication ID and sends a connect request to dest at once.
		this.autoReconnect = PeerProperties.isKVNAutoReconnect();
		this.serviceID = sid;
		socketManager = SocketManager.getInstance();
		String source = Peer.getKip();
		connect(dest, sid, source);
	}
	
	/**
	 *  Constructor of the kiron socket normal mode, it issues
	 *  a connect message to the destination host and registers
	 *  this socket in the SocketManager, this socket just works
	 *  with the Kiron peer especified on the peerName
	 *  
	 * @param peerName is the peer ID of the peer that it's used
	 * to handle a new connection and the packets
	 * @param dest is the Kiron id of the destination host
	 * @param sid is the service ID for requesting a connection
	 */
	public KSocket(String peerName, String dest, String sid) {
		this.autoReconnect = PeerProperties.isKVNAutoReconnect();
		this.serviceID = sid;
		this.peerName = peerName;
		socketManager = SocketManager.getInstance(peerName);
		String source = Peer.getKip(peerName);
		connect(dest, sid, source);
	}
	
	private void connect(String dest, String sid, String source) {
		//destination kip
		destinationHost = dest;
		//generate a random communication ID
		communicationID = source + Utils.positiveRandom();
		// Registered before the connect packet goes out, so the "ack" reply finds this socket. The
		// ID is the source KIP followed by a positive random number, for example <kip>42.
		socketManager.registerSocket(this);
		logger.debug("Socket registered: " + this);
		JSONObject jo = new JSONObject();
		try {
			jo.put("action", "connect");
			jo.put("src", source);
			jo.put("CID", communicationID);
		} catch (JSONException e) {
			logger.error(e);
		}
		// sid addresses the KServerSocket on the other side. The CID in the body is the ID both
		// ends then share.
		Packet packet = new Packet(source, destinationHost, sid, jo.toString());
		//check if it's and auto connection
		if (destinationHost.equals(source)) {
			// When the destination is this node's own KIP, the packet is dispatched locally
			// instead of going through the KRouter connection.
			socketManager.dispatchPacket(packet);
		} else {
			socketManager.getKRouterConnection().sendPacket(packet);
		}
		logger.debug("Sending connection request: " + packet);
	}
	
	/**
	 *  Constructor of the kiron socket server activated mode
	 *  coming from a serverSocket, it just associates this
	 *  socket with the client, this procedure
	 *  uses the default peer
	 *  
	 * @param src is the Kiron id of the client
	 * @param cid is the unique client communication id
	 * @param side it's true if the connection is being managed
	 * from the server-side
	 */
	public KSocket(String src, String cid, boolean side) {
		socketManager = SocketManager.getInstance();
		if (side) {
			logger.debug("Creating server activated KSocket");
			//Server side connection
			destinationHost = src;
			communicationID = cid;
			//check if it's and auto connection
			if (src.equals(Peer.getKip())) {
				// In a self-connection both ends share one SocketManager, so the server end takes
				// a "_" prefix: client <kip>42, server _<kip>42.
				communicationID = "_" + cid;
			}
			socketManager.registerSocket(this);
			logger.debug("Server activated Socket registered: " + this);
			//server mode this connection should be explicitly closed
			this.autoReconnect = false;
		} else {
			//Client side connection, as KSocket(src, cid) makes it
			this.autoReconnect = PeerProperties.isKVNAutoReconnect();
			this.serviceID = cid;
			connect(src, cid, Peer.getKip());
		}
	}
	
	/**
	 *  Constructor of the kiron socket server activated mode
	 *  coming from a serverSocket, it just associates this
	 *  socket with the client, this procedure
	 *  uses the especified peer in "p"
	 *  
	 * @param p  is the peerID of the Peer
	 * @param src is the Kiron id of the client
	 * @param cid is the unique client communication id
	 * @param side it's true if the connection is being managed
	 * from the server-side
	 */
	public KSocket(String p, String src, String cid, boolean side) {
		peerName = p;
		socketManager = SocketManager.getInstance(peerName);
		if (side) {
			logger.debug("Creating server activated KSocket");
			//Server side connection
			destinationHost = src;
			communicationID = cid;
			//check if it's and auto connection
			if (src.equals(Peer.getKip(peerName))) {
				communicationID = "_" + cid;
			}
			socketManager.registerSocket(this);
			logger.debug("Server activated Socket registered: " + this);
			//server mode this connection should be explicitly closed
			this.autoReconnect = false;
		} else {
			//Client side connection, as KSocket(p, src, cid) makes it
			this.autoReconnect = PeerProperties.isKVNAutoReconnect();
			this.serviceID = cid;
			connect(src, cid, Peer.getKip(peerName));
		}
	}
	
	/**
	 * Send some data to the other Kiron host over this socket
	 * based on it's communication ID
	 *
	 * @param data is the string to be sent to the other host/peer
	 */
	public synchronized void send(String data) {
		// The source KIP comes from the named peer when one is set, otherwise from the default
		// peer.
		String source = (peerName == null) ? Peer.getKip() : Peer.getKip(peerName);
		//check if it's an autoConnection
		if (destinationHost.equals(source)) {
			String cid = communicationID;
			// In a self-connection the prefix is flipped to reach the opposite end: _<kip>42 sends
			// to <kip>42 and the other way round.
			if (cid.startsWith("_")) {
				cid = cid.substring(1);
			} else {
				cid = "_" + cid;
			}
			//send dispatch packet
			Packet packet = new Packet(source, destinationHost, cid, data);
			socketManager.dispatchPacket(packet);
		} else {
			//send normal packet
			Packet packet = new Packet(source, destinationHost, communicationID, data);
			// A remote destination goes through the KRouter connection under the shared
			// communication ID.
			socketManager.getKRouterConnection().sendPacket(packet);
		}
	}
	
	/**
	 * Get the Kiron id of the other host
	 * 
	 * @return the host ID
	 */
	public String getDestinationHost() {
		return destinationHost;
	}
	
	/**
	 * Get the status of the auto-reconnect feature
	 * 
	 * @return true if the feature is activated
	 */
	public boolean isAutoReconnect() {
		return autoReconnect;
	}

	/**
	 * Set the auto-reconnection feature for this socket
	 * 
	 * @param autoReconnect true to auto-reconnect false otherwise
	 */
	public void setAutoReconnect(boolean autoReconnect) {
		this.autoReconnect = autoReconnect;
	}

	/**
	 * Return the status of the socket
	 * 
	 * @return true means the socket is closed
	 */
	public boolean isClosed() {
		return closed;
	}
	
	/**
	 * Receives all the data for this socket, calls the method "dataReceived"
	 * of the socketListener.
	 * 
	 * @param packet is the <code>Packet</code> received
	 */
	void setData(Packet packet) {
		try{
			String st = packet.getMsg();
			// Empty messages are dropped before being stored.
			if (st.length() == 0)
				return;
			// The message is stored per calling thread, keyed by its IdentityMap id, so
			// getReceivedMessage on the same thread reads it. The next packet on that thread
			// replaces it, and "ack" and close messages are stored as well.
			packetMsgs.put("" + IdentityMap.getId(Thread.currentThread()), st);
			
			// "ack" from the server completes the connect.
			if (st.equals("ack")) {
				closed = false;
				return;
			}
			if (st.equals("connection closed") || st.equals("socket closed")) {
				closed = true;
				// Reconnecting reuses the destination and service ID but connect builds a new
				// communication ID and registers it.
				if (isAutoReconnect()) {
					String source = null;
					if(peerName == null) {
						source = Peer.getKip();
						connect(this.getDestinationHost(), serviceID, source);
					}
					else {
						// The peer's SocketManager is fetched again before reconnecting.
						socketManager = SocketManager.getInstance(peerName);
						source = Peer.getKip(peerName);
						connect(this.getDestinationHost(), serviceID, source);
					}
				}
				else if (listener != null) {
					// Without auto-reconnect, the stored close message is removed, but only when a
					// listener is set.
					packetMsgs.remove("" + IdentityMap.getId(Thread.currentThread()));
				}
			}
			else {
				if (listener != null) {
					logger.debug("Sending " + st + " to socket listener");
					// The listener should read the payload with getReceivedMessage on this same
					// thread.
					listener.dataReceived(this);
				} else {
					logger.debug(this + " has no listeners");
				}
			}
		}
		catch(Exception e) {
			// Any exception, including one thrown by the listener, is logged and not passed on.
			logger.error("setData packet: " + packet, e);
		}
	}
	
	/**
	 * Returns the data received by the listener, this method
	 * should be used on within the method dataReceived to
	 * ensure that is getting the proper message per thread
	 * 
	 * @return is the string representing the message 
	 */
	public String getReceivedMessage() {
		// Returns null if nothing has been received on the current thread.
		String str = (String) packetMsgs.get("" + IdentityMap.getId(Thread.currentThread()));
		return str;
	}
	
	/**
	 * Returns a formatted string representing the instance of 
	 * the KSocket created 
	 */
	public String toString() {
		return "KSocket Destination host:" + destinationHost + " CID:" + communicationID;
	}
	
	public void disposed() {
		logger.debug("Socket: " + this + " disposed");
	}
	
}
