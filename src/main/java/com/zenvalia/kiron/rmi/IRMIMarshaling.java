/*
 * Converts remote calls to message strings and back. Results, exceptions, new-instance requests,
 * method calls and deletes are written against a CID; received JSON becomes a RemoteException or
 * an object of a given type; a current serialization path is kept alongside.
 */
package com.zenvalia.kiron.rmi;

import com.zenvalia.kiron.rmi.exceptions.RemoteException;

import org.json.JSONObject;

/**
 * Interface for marshalling and unmarshalling objects.
 *
 */
public interface IRMIMarshaling
{

	String methodResponse(Object result, int CID) throws RemoteException;

	String exception(RemoteException e, int CID);

	RemoteException unMarshallException(JSONObject exc);

	String newRemoteInstance(String actorClass, int CID, Object[] params) throws RemoteException;

	String remoteMethod(String objectID, int CID, String methodName, Object[] params, FutureObject futureObject)
			throws RemoteException;

	String delete(int object);

	String getCurrentSerializationPath();

	void setCurrentSerializationPath(String currentSerializationPath);

	Object unMarshallObject(Object object, Class type) throws RemoteException;

}
