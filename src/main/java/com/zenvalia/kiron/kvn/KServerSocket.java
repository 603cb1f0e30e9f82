package com.zenvalia.kiron.kvn;

import com.zenvalia.logging.VLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class KServerSocket extends AbstractSocket{
	static VLogger logger = VLogger.getVLogger(KServerSocket.class);
	private String peerName;
	private IConnectionListener connectionListener;
	
	/**
	 * Creates a new connection listener that is used to create a new {@link  KSocket}
	 * 
	 * @param cid is the socket ID, this ID is unique just for identification,
	 * a same serverSocket can be associated with just only one connectionListener.
	 */
	public KServerSocket(String cid) {
		communicationID = cid;
		// setConnectionListenner must be called before a connect request arrives, because setData
		// calls the listener without a null check.
		SocketManager.getInstance().registerSocket(this);
	}
	
	/**
	 * Creates a new connection listener that is used to create a new {@link  KSocket}
	 * 
	 * @param peerID is the ID of the peer where this socket is registered
	 * @param cid is the socket ID, this ID is unique just for identification,
	 * a same serverSocket can be associated with just only one connectionListener.
	 */
	public KServerSocket(String peerID, String cid) {
		peerName = peerID;
		communicationID = cid;
		SocketManager.getInstance(peerID).registerSocket(this);
	}
	
	/**
	 * Sets a new connectionListener
	 * 
	 * @param cl is the connectionListener that is associated with this socket
	 */
	public void setConnectionListenner(IConnectionListener cl) {
		connectionListener = cl;
	}

	/**
	 * Receives all the data for this socket, it creates new instance of a 
	 * <code>KSocket</code> and also executes the method "accept" of the connectionListener
	 * this allows external actions on this event.
	 * 
	 * @param packet is the <code>Packet</code> received
	 */
	void setData(Packet packet) {
		try {
			// "close" messages are ignored. Any other message must be JSON with an "action" field.
			if (packet.getMsg().equals("close")) {
				return;
			}
			JSONObject jo = new JSONObject(packet.getMsg());
			if (jo.getString("action").equals("connect")) {
				KSocket clientSocket = null;
				// peerName decides which peer's SocketManager the new server-side KSocket
				// registers with.
				if(peerName == null)
					clientSocket = new KSocket(packet.getSourceHost(),
						jo.getString("CID"), true);
				else
					clientSocket = new KSocket(peerName, packet.getSourceHost(),
							jo.getString("CID"), true);
				// The listener gets the socket before "ack" is sent, so it can attach its socket
				// listener before the client starts sending.
				connectionListener.accept(clientSocket);
				clientSocket.send("ack");
				logger.debug("Connection done. sending ack");
			}
		} catch (JSONException e) {
			// Bad JSON, or a missing "action" or "CID", is logged and the packet is dropped.
			logger.error("Error within setData, packet.msg: " +
					packet.getMsg(), e);
		}
	}
	
	public void disposed() {
	}
}
