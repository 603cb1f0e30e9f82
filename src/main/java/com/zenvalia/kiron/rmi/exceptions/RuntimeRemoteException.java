/*
 * Remote error type built on RuntimeKironException that takes only a message string.
 */
package com.zenvalia.kiron.rmi.exceptions;

import com.zenvalia.kiron.exceptions.RuntimeKironException;

public class RuntimeRemoteException extends RuntimeKironException {

	public RuntimeRemoteException(String msg) {
		super(msg);
	}
	
}
