package com.zenvalia.kiron.krouter;

import com.zenvalia.kiron.PeerProperties;
import com.zenvalia.kiron.krouter.recorder.RecordedKRouterConnection;
import com.zenvalia.kiron.kvn.KRouterConnection;
import com.zenvalia.kiron.kvn.KRouterConnectionListener;
import com.zenvalia.kiron.kvn.Packet;
import com.zenvalia.kiron.kvn.SocketManager;
import com.zenvalia.leasing.LeasedResource;
import com.zenvalia.logging.VLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * KRouter connection to a browser, whose packets are queued until they
 * are transferred over HTTP.
 */
public class BrowserKRouterConnection extends LeasedResource 
       implements KRouterConnection {

	static VLogger logger = VLogger.getVLogger(BrowserKRouterConnection.class);
		
	private ConnectionInformation connectionInformation;
	
	/**
	 * Packets queue here until transferPackets hands them over. The list has no synchronization of
	 * its own.
	 */
	private ArrayList packets = new ArrayList();

	private KRouterConnectionListener kConnectionListener;

	
	private HttpServletRequest currentHttpServletRequest;
	private HttpServletResponse currentHttpServletResponse;
	private Cookie[] cookies;

	private boolean closed = false; 
	
	public BrowserKRouterConnection(ConnectionInformation connectionInformation) {
		this.connectionInformation = connectionInformation;

		// The lease duration comes from browserKRouterConnection.timeout, default "300000". A
		// non-numeric value throws NumberFormatException.
		setDuration(Integer.parseInt(
				PeerProperties.getProperty(
						"browserKRouterConnection.timeout", "300000")));
	}
	
	public BrowserKRouterConnection(RecordedKRouterConnection recordedKRouterConnection) {
		this.connectionInformation = recordedKRouterConnection.getConnectionInformation();

		setDuration(Integer.parseInt(
				PeerProperties.getProperty(
						"browserKRouterConnection.timeout", "300000")));
	}
	
	/**
	 * Queues the packet until it is transferred over HTTP.
	 */
	public boolean sendPacket(Packet packet) {
		packets.add(packet);
		
		// Queuing cannot fail, so this always reports success.
		return true;
	}

	/**
	 * Sends the 'locally' received packets from the browser to
	 * it's listener.
	 */
	public void sendLocalPackets(Collection packets) {
		Iterator iterator = packets.iterator();
	
		Packet packet;
		while(iterator.hasNext()) {
			packet =  (Packet) iterator.next();
			// setConnectionListener must be called first, otherwise this throws
			// NullPointerException.
			kConnectionListener.packetReceived(packet);
		}
	}
	
	/**
	 * Transfer all packets to send them over HTTP
	 */
	public Collection transferPackets() {
		Collection packets = this.packets;
		// Swapping in a fresh list gives the caller the whole batch while later packets start a
		// new queue.
		this.packets = new ArrayList();
		
		return packets;
	}

	/**
	 * Only transfer the packets for a number of ports/browserCIDs
	 */
	public Collection transferPackets(String[] socketsCIDS) {
		ArrayList result = new ArrayList();
			
		if( packets != null ) {
			Packet packet;
			Iterator iterator = packets.iterator();

			while(iterator.hasNext()) {
				packet = (Packet) iterator.next();
			
				// socketsCIDS must hold no duplicates, since a second match for one packet calls
				// iterator.remove() twice and throws IllegalStateException. Unmatched packets stay
				// queued in order.
				for(int i = 0; i < socketsCIDS.length; i++) {
					if(packet.getCommunicationID().equals(socketsCIDS[i])) {
						result.add(packet);
						iterator.remove();
					}
				}
			}
		}
		
		return result;
	}
	
	public void setConnectionListener(KRouterConnectionListener connectionListener){
		this.kConnectionListener = connectionListener;
	}

	
	/**
	 * Access to the current HTTP request and response of this connection.
	 */

	public HttpServletRequest getCurrentHttpServletRequest() {
		return currentHttpServletRequest;
	}
	public void setCurrentHttpServletRequest(HttpServletRequest currentHttpServletRequest) {
		this.currentHttpServletRequest = currentHttpServletRequest;
	}
	public HttpServletResponse getCurrentHttpServletResponse() {
		return currentHttpServletResponse;
	}
	public void setCurrentHttpServletResponse(
			HttpServletResponse currentHttpServletResponse) {
		this.currentHttpServletResponse = currentHttpServletResponse;
	}

	/**
	 * Close the Connection
	 */
	public void close() {
		// The closed flag makes removeConnection run once, even for repeated or concurrent calls.
		synchronized(this) {
			if(!closed) {
				closed = true;
				KRouter.getInstance().removeConnection(this);
			}
		}
	}
	
	/**
	 * Get meta information about the Connection
	 */
	public ConnectionInformation getConnectionInformation() {
		return connectionInformation;
	}

	public String toString() {
		return "BrowserKrouterConnection: " + connectionInformation.toString();
	}
	
	public void disposed() {
		logger.debug("BrowserKRouterConnection disposed: " + this);
		
		// This removes the KSockets registered for this connection's KIP from the default
		// SocketManager.
		SocketManager.getInstance().removeKSockets(
				connectionInformation.getKIP());
	}


	/**
	 * Take a deep copy of the Cookies array and store this copy in
	 * this Java object.
	 */
	public void copyCookies(Cookie[] cookies) {
		if(cookies == null) {
			this.cookies = null;
		}
		else {
			this.cookies = new Cookie[cookies.length];
			for(int i = 0; i < cookies.length; i++) {
				// Cloning keeps later changes to the request's cookies out of the stored copies.
				// Elements must be non-null.
				this.cookies[i] = (Cookie) cookies[i].clone();
			}
		}
	}
	
	public Cookie[] getCookies() {
		// This returns the stored array itself, not another copy.
		return cookies;
	}
}
