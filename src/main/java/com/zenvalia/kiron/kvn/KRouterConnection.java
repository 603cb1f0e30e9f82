package com.zenvalia.kiron.kvn;

import com.zenvalia.kiron.krouter.ConnectionInformation;

/**
 * This interface represents a connection to a KRouter. In the server side
 * a connection should represent a remote KRouter, while in the client
 * side a connection will represent a server KRouter.
 * 
 */
public interface KRouterConnection {
	
	/**
	 * Gets the <code>ConnectionInformation</code> associated with
	 * this KRouterConnection
	 * @return the <code>ConnectionInformation</code> of this connection
	 */
	public ConnectionInformation getConnectionInformation();
	/**
	 * Sets the <code>KRouterConnectionListener</code> that will be notified when 
	 * a new <code>Packet</code> is received on this <code>KRouterConnection</code>
	 * @param connectionListener The <code>KRouterConnectionListener</code> to be 
	 * notified
	 */
	public void setConnectionListener(KRouterConnectionListener connectionListener);
	/**
	 * Sends a new <code>Packet</code> thru this <code>KRouterConnection</code>
	 * @param packet
	 * @return returns true if delivery is successful
	 */
	public boolean sendPacket(Packet packet);
	
	/**
	 * Closes this <code>KRouterConnection</code>
	 */
	public void close();
}
