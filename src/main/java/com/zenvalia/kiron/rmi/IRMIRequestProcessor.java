package com.zenvalia.kiron.rmi;

import com.zenvalia.kiron.rmi.exceptions.RemoteException;

/**
 * Interface for processing requests objects.
 *
 */
public interface IRMIRequestProcessor
{

	/**
	 * Takes one received message and returns the reply text. Failures surface as RemoteException.
	 */
	String parseAndExecute(String message) throws RemoteException;

}
