package com.zenvalia.kiron.kvn;

import com.zenvalia.kiron.Disposable;

/**
 * Sockets are looked up by communicationID in a SocketManager, which calls setData for each
 * packet.
 */
public abstract class AbstractSocket implements Disposable{
	protected ISocketListener listener;
	protected String communicationID;
	
	/**
	 * 
	 * @return unique ID for this Socket
	 */
	public String getCommunicationID() {
		return communicationID;
	}
	
	/**
	 * Sets the <code>ISocketListener</code> of this socket.
	 * 
	 * @param listener
	 */
	public void addSocketListener(ISocketListener listener) {
		// Holds one listener only. A second call replaces the first.
		this.listener = listener;
	}
	
	/**
	 * Delivers to this socket the message body of 
	 * this <code>Packet</code>.
	 * 
	 * @param packet
	 */
	abstract void setData(Packet packet);
	
}
