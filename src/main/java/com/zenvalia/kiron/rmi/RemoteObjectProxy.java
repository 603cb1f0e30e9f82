/*
 * Client-side handle to an object on another host, pairing that host's RMIClient with an integer
 * reference for the instance there.
 */
package com.zenvalia.kiron.rmi;

import com.zenvalia.kiron.Utils;

public abstract class RemoteObjectProxy {
	protected RMIClient rmiClient;
	protected int reference;
	
	public RemoteObjectProxy(RMIClient rmiClient, int reference) {
		this.rmiClient = rmiClient;
		this.reference = reference;
	}
	
	public RemoteObjectProxy(ServerCentricApp app) {
		this.rmiClient = app.getRMIClient();
		// Constructors without a given reference draw a random positive integer for it.
		this.reference = Utils.positiveRandom();
	}
	
	public RemoteObjectProxy(RMIClient rmiClient) {
		this.rmiClient = rmiClient;
		this.reference = Utils.positiveRandom();
	}
	
	public RemoteObjectProxy(String host) {
		this.rmiClient = RMIServer.getInstance().getRMIClient(host);
		this.reference = Utils.positiveRandom();
	}
	
	public String getOwnerHost() {
		return rmiClient.getHost();
	}
	
	public int getReference() {
		return this.reference;
	}
	
	/**
	 * Sends a delete for this reference through the client; exceptions from it reach the caller.
	 */
	public void delete() {
		rmiClient.delete(this.reference);
	}
}
