package com.zenvalia.kiron.kvn;

/**
 * This interface allows an object to be notified when some data
 * is received
 * 
 */
public interface ISocketListener {
	/**
	 * Method called when some data is received by a 
	 * <code>KSocket</code>
	 * 
	 * @param receiver
	 *            the <code>KSocket</code> that received the data 
	 */
	public void dataReceived(KSocket receiver);
}
