/*
 * Unchecked exception carrying only a message, thrown for failed remote requests.
 */
package com.zenvalia.kiron.rmi.exceptions;

public class RemoteException extends RuntimeException {

	private static final long serialVersionUID = 6346103865910919379L;

	public RemoteException(String string) {
		super(string);
	}

}
