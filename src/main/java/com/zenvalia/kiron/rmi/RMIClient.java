/*
 * Sends remote calls to one host over a socket on port 1099 and matches the replies to the calls
 * waiting on them. Each outgoing request (new instance, method call, delete) is encoded by a JSON
 * marshaling object. That object is built from the module manager that the matching RMIServer
 * keeps for this host; the server is chosen by peer name when one is set. A method call with a
 * FutureObject registers it under its ID before sending. The socket then calls dataReceived for
 * each reply, which takes the FutureObject out by ID and sets its result or failure, while a null
 * message cancels every pending call.
 */
package com.zenvalia.kiron.rmi;

import com.zenvalia.kiron.Utils;
import com.zenvalia.kiron.kvn.ISocketListener;
import com.zenvalia.kiron.kvn.KSocket;
import com.zenvalia.kiron.rmi.exceptions.RemoteException;
import com.zenvalia.kiron.rmi.json.JSONRMIMarshaling;
import com.zenvalia.logging.VLogger;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RMIClient implements ISocketListener {
	static VLogger logger = VLogger.getVLogger(RMIClient.class);
	
	private KSocket socket;
	private String host;
	private String peerName;
	
	/**
	 * Pending calls keyed by Integer FutureObject ID; an entry is added before sending and removed
	 * when its reply, fault or send failure is handled, or by the disconnect sweep.
	 */
	private final Hashtable futureObjects = new Hashtable();
	
	public RMIClient(String host) {
		this.host = host;
		
		this.socket = new KSocket(host, "1099");
		// Registering as listener is what routes every reply from this socket into dataReceived.
		this.socket.addSocketListener(this);
		logger.debug("RMIClient created and socket binded");
	}
	
	public RMIClient(String peerName, String host) {
		this.peerName = peerName;
		this.host = host;
		
		this.socket = new KSocket(peerName, host, "1099");
		this.socket.addSocketListener(this);
		logger.debug("RMIClient created and socket binded");
	}
	
	public String getHost()	{
		return this.host;
	}
	
	public void newRemoteInstance(String moduleName, int instance, Object[] params) {
		try	{
			logger.debug("newRemoteInstance: " + moduleName +  "(" + Utils.arrayToString(params) + ")");
			
			IRMIMarshaling marshaling;
			if (peerName != null) {
				// The marshaling is rebuilt per call from the server's current manager for this
				// host; getModuleManager creates one if the host has none yet.
				marshaling = new JSONRMIMarshaling(RMIServer.getInstance(peerName).getModuleManager(host));
			} else {
				marshaling = new JSONRMIMarshaling(RMIServer.getInstance().getModuleManager(host));
			}
			socket.send(marshaling.newRemoteInstance(moduleName, instance, params));
		} catch (RemoteException e)	{
			logger.error("newRemoteInstance", e);
		}
	}
	
	public void remoteMethod(String moduleName, int instance, String methodName, Object[] params, FutureObject futureObject)	{
		if (futureObject != null) {
			// Registered before sending so that a reply arriving at once can already find the call
			// by its ID.
			futureObjects.put(new Integer(futureObject.getID()), futureObject);
		}
		
		try	{
			logger.debug("remoteMethod: " + moduleName +  "(" + Utils.arrayToString(params) + ")");
			
			IRMIMarshaling marshaling;
			if (peerName != null) {
				marshaling = new JSONRMIMarshaling(RMIServer.getInstance(peerName).getModuleManager(host));
			} else {
				marshaling = new JSONRMIMarshaling(RMIServer.getInstance().getModuleManager(host));
			}
			socket.send(marshaling.remoteMethod(moduleName, instance, methodName, params, futureObject));
		} catch (RemoteException e)	{
			logger.error("remoteMethod", e);
			// A call that could not be sent fails at once, as a fault does
			if (futureObject != null) {
				// Removing the entry first keeps the disconnect sweep from cancelling a call that
				// has already failed here.
				futureObjects.remove(new Integer(futureObject.getID()));
				fail(futureObject, e);
			}
		}
	}
    
	public void delete(int instance) {
		logger.debug("release remote instance: " + instance);
		
		IRMIMarshaling marshaling;
		if (peerName != null) {
			marshaling = new JSONRMIMarshaling(RMIServer.getInstance(peerName).getModuleManager(host));
		} else {
			marshaling = new JSONRMIMarshaling(RMIServer.getInstance().getModuleManager(host));
		}
		// Unlike the other senders, nothing is caught here, so any exception from marshaling or
		// sending reaches the caller.
		socket.send(marshaling.delete(instance));
	}

	public void dataReceived(KSocket socket) {
		
		// A null message means the connection is gone: cancel every pending call
		if (socket.getReceivedMessage() == null) {
			// The whole sweep holds the table's lock, so no reply can take an entry out halfway
			// through.
			synchronized (futureObjects) {
				Iterator i = futureObjects.values().iterator();
				FutureObject futureObject;
				while (i.hasNext()) {
					futureObject = (FutureObject)i.next();
					futureObject.cancel();
				}
				futureObjects.clear();
			}
		} else {
            try {
				JSONObject jsonObject = new JSONObject(socket.getReceivedMessage());
				
				IRMIMarshaling marshaling;
				if (peerName != null) {
					marshaling = new JSONRMIMarshaling(RMIServer.getInstance(peerName).getModuleManager(host));
				} else {
					marshaling = new JSONRMIMarshaling(RMIServer.getInstance().getModuleManager(host));
				}
				
				// A reply carries either methodResponse with a top-level ID, or a fault object
				// whose ID sits inside the fault.
				if (jsonObject.has("methodResponse")) {
					Object response = jsonObject.get("methodResponse");
					int id = jsonObject.getInt("ID");
					
					FutureObject futureObject;
					// Lookup and removal share the sweep's lock, so a call taken out here is no
					// longer seen by a later disconnect.
					synchronized (futureObjects) {
						futureObject = (FutureObject)futureObjects.get(new Integer(id));
						futureObjects.remove(new Integer(id));
					}
					try {
						// If unmarshaling fails, the failure is the result, as a fault's exception
						// is.
						Object result = marshaling.unMarshallObject(response, futureObject.getResultType());
						futureObject.setResult(result);
						if (futureObject.getCallback() != null) {
							futureObject.getCallback().onSuccess(result);
						}
					} catch (RuntimeException e) {
						// A RemoteException is passed on as is; any other runtime error is
						// wrapped, e.g. a ClassCastException becomes a RemoteException reading
						// "Unmarshaling response: java.lang.ClassCastException...".
						RemoteException failure = (e instanceof RemoteException) ? (RemoteException) e : new RemoteException("Unmarshaling response: " + e);
						fail(futureObject, failure);
						logger.error("Unmarshaling response", e);
					}
				} else if (jsonObject.has("fault")) {
					JSONObject fault = (JSONObject)jsonObject.get("fault");
					RemoteException remoteException = marshaling.unMarshallException(fault);
					int id = fault.getInt("ID");
					FutureObject futureObject;
					synchronized (futureObjects) {
						futureObject = (FutureObject)futureObjects.get(new Integer(id));
						futureObjects.remove(new Integer(id));
					}
					
					fail(futureObject, remoteException);
				}
			} catch (JSONException e) {
				logger.error("Unmarshaling response", e);
			}
		}
	}

	/**
	 * The exception becomes the call's result, and its callback hears of the failure.
	 */
	private void fail(FutureObject futureObject, RemoteException exception) {
		// Shared by send failures, server faults and unmarshaling errors, so all three reach the
		// caller the same way.
		futureObject.setResult(exception);
		if (futureObject.getCallback() != null) {
			futureObject.getCallback().onFailure(exception);
		}
	}
}
