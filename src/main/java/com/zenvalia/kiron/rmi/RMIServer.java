/*
 * Listens on port 1099 for incoming calls, runs them, and keeps the per-host state that both
 * directions of remoting use. There is one default server plus one per peer name, each created on
 * first request and bound to its own server socket. For each host it holds a ModuleManager, all
 * sharing one ReferenceCounter, and RMIClient marshals through these too; it also caches one
 * RMIClient per host. An accepted socket is registered for data and for disposal. Data is parsed
 * and executed by a JSON request processor and the reply sent back, while disposal drops the
 * host's manager, its object references and its cached client.
 */
package com.zenvalia.kiron.rmi;

import com.zenvalia.kiron.Disposable;
import com.zenvalia.kiron.DisposableObjectListener;
import com.zenvalia.kiron.DisposableObjectManager;
import com.zenvalia.kiron.Peer;
import com.zenvalia.kiron.kvn.IConnectionListener;
import com.zenvalia.kiron.kvn.ISocketListener;
import com.zenvalia.kiron.kvn.KRouterConnection;
import com.zenvalia.kiron.kvn.KServerSocket;
import com.zenvalia.kiron.kvn.KSocket;
import com.zenvalia.kiron.kvn.SocketManager;
import com.zenvalia.kiron.rmi.concurrent.ReferenceCounter;
import com.zenvalia.kiron.rmi.exceptions.RemoteException;
import com.zenvalia.kiron.rmi.json.JSONRMIMarshaling;
import com.zenvalia.kiron.rmi.json.JSONRMIRequestProcessor;
import com.zenvalia.logging.VLogger;

import java.util.Collection;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class RMIServer implements IConnectionListener, ISocketListener, DisposableObjectListener {
	static VLogger logger = VLogger.getVLogger(RMIServer.class);
	
	private static RMIServer instance;
	/**
	 * Servers per peer name, filled by getInstance(String); the unnamed default lives in instance
	 * instead.
	 */
	private static Hashtable peerInstances = new Hashtable();
	
	private String peerName;
	
	private ReferenceCounter referenceCounter = new ReferenceCounter();
	/**
	 * Manager for the local peer's own address from Peer.getKip(), kept apart from the per-host
	 * managers in moduleManagers.
	 */
	private ModuleManager globalModuleManager = new ModuleManager(Peer.getKip());
	private Hashtable moduleManagers = new Hashtable();
	private Hashtable rmiClients = new Hashtable();
	/**
	 * When false, dataReceived drops incoming requests without any answer.
	 */
	private boolean processingRequests = true;
	
	
	private RMIServer() {
		KServerSocket socket = new KServerSocket("1099");
		socket.setConnectionListenner(this);
		logger.debug("RMIServer created and KServerSocket binded");
	}
	
	private RMIServer(String peerName) {
		this.peerName = peerName;
		KServerSocket socket = new KServerSocket(peerName, "1099");
		socket.setConnectionListenner(this);
		logger.debug("RMIServer created and KServerSocket binded");
	}
	
	public static RMIServer getInstance() {
		if (instance == null) {
			instance = new RMIServer();
		}
		
		return instance;
	}
	
	public static RMIServer getInstance(String peerName) {
		RMIServer peerInstance = (RMIServer)peerInstances.get(peerName);
		if (peerInstance == null) {
			peerInstance = new RMIServer(peerName);
			peerInstances.put(peerName, peerInstance);
		}
		
		return peerInstance;
	}
	
	public boolean isProcessingRequests() {
		return processingRequests;
	}

	public void setProcessingRequests(boolean processingRequests) {
		this.processingRequests = processingRequests;
	}

	public ModuleManager getGlobalModuleManager() {
		return globalModuleManager;
	}
	
	/**
	 * Creates a manager on first use for a host, so callers never get null here; every manager
	 * made here shares referenceCounter.
	 */
	public ModuleManager getModuleManager(String host) {
		ModuleManager moduleManager = (ModuleManager)this.moduleManagers.get(host);
		if (moduleManager == null) {
			moduleManager = new ModuleManager(host, referenceCounter);
			moduleManagers.put(host, moduleManager);
		}
		
		return moduleManager;
	}
	
	public ReferenceCounter getReferenceCounter() {
		return referenceCounter;
	}
	
	public RMIClient getRMIClient(String host) {
		KRouterConnection connection;
		if (peerName == null) {
			connection = SocketManager.getInstance().getKRouterConnection();
		} else {
			connection = SocketManager.getInstance(peerName).getKRouterConnection();
		}
		// Over http a fresh client is created for every request instead of a cached one
		if (connection.getConnectionInformation().getType().equals("http")) {
			if (peerName == null) {
				return new RMIClient(host);
			} else {
				return new RMIClient(peerName, host);
			}
		}
		
		// Otherwise one client per host is cached until that host's socket is accepted anew or
		// disposed.
		RMIClient rmiClient = (RMIClient)rmiClients.get(host);
	
		if (rmiClient == null) {
			if (peerName == null) {
				rmiClient = new RMIClient(host);
			} else {
				rmiClient = new RMIClient(peerName, host);
			}
			rmiClients.put(host, rmiClient);
		}
		
		logger.debug("Retrieving RMIClient for host:" + host);
		
		return rmiClient;
	}

	public void accept(KSocket socket) {
		logger.debug("New connection:" + socket);
		moduleManagers.put(socket.getDestinationHost(), getModuleManager(socket.getDestinationHost()));
		// A cached client for this host is dropped, so the next getRMIClient builds a fresh one.
		rmiClients.remove(socket.getDestinationHost());
	    socket.addSocketListener(this);
	    // Registering with DisposableObjectManager makes objectDisposed run once this socket is
	    // disposed.
	    DisposableObjectManager.getInstance().addListener(socket, this);
	}
	
	public void dataReceived(KSocket socket) {
		if (!processingRequests) {
			logger.debug("RMIServer is not processing requests");
			return;
		}
		
		logger.debug("Data received from: " + socket);
		
		String message = socket.getReceivedMessage();
		// Requests use the manager stored for the sender's host when its socket was accepted.
		IRMIMarshaling marshaling = new JSONRMIMarshaling((ModuleManager)moduleManagers.get(socket.getDestinationHost()));
		IRMIRequestProcessor requestProcessor = 
			new JSONRMIRequestProcessor((ModuleManager)moduleManagers.get(socket.getDestinationHost()), marshaling);
    	
    	try	{
			String response = requestProcessor.parseAndExecute(message);
			
			// A null response means there is nothing to send back, and a closed socket gets no
			// reply.
			if (response != null && ! socket.isClosed()) {
				socket.send(response);
			}
		} catch (RemoteException e)	{
			try {
				// The request is reparsed only to recover its ID so the fault can be tied to the
				// call; if that fails the error is only logged.
				JSONObject jsonObject = new JSONObject(message);
				socket.send(marshaling.exception(e, jsonObject.getInt("ID")));
			} catch (JSONException e1) {
				logger.error(e1);
			}
		}
	}
	
	/**
	 * These delegate to static task state in JSONRMIRequestProcessor, shared by every server
	 * instance.
	 */
	public static void waitForAllTasks() {
		JSONRMIRequestProcessor.waitForAllTasks();
	}
	
	public static int currentTasksSize() {
		return JSONRMIRequestProcessor.currentTasksSize();
	}
	
	public static void clearAllTasks() {
		JSONRMIRequestProcessor.clearAllTasks();
	}
	
	public Collection getModuleManagers() {
		return moduleManagers.values();
	}
	
	/**
	 * Returns the current thread's name, which gives the invoker's host only on threads named
	 * after it.
	 */
	public static String getInvokerHost() {
		return Thread.currentThread().getName();
	}

	public void objectDisposed(Disposable object) {
		logger.debug("KSocket disposed:" + object);
		KSocket socket = (KSocket)object;
		
		ModuleManager moduleManager = (ModuleManager)moduleManagers.remove(socket.getDestinationHost());
		if (moduleManager != null) {
			// Releases the references held by that host's instances from the shared counter before
			// the manager is forgotten.
			referenceCounter.removeObjectReferences(moduleManager.getInstances());
		}
		
		rmiClients.remove(socket.getDestinationHost());
	}
	
}
