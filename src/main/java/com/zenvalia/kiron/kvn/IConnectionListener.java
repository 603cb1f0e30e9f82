package com.zenvalia.kiron.kvn;

/**
 * This interface allows an object to listen for new 
 * <code>KSockets</code> objects that will be used to provide
 * communication between two or more peers
 * 
 */
public interface IConnectionListener {
	/**
	 * This method is called when a new <code>KSocket</code> is created
	 * 
	 * @param socket the <code>KSocket</code> that was created
	 */
	public void accept(KSocket socket);
}
