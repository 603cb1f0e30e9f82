package com.zenvalia.kiron.kvn;

/**
 * Set through KRouterConnection.setConnectionListener.
 */
public interface KRouterConnectionListener {

	/**
	 * This method will be called when a new <code>Packet</code>
	 * is received on a <code>KRouterConnection</code>
	 * @param packet The <code>Packet</code> that was received
	 */
	public void packetReceived(Packet packet);
}
