/*
 * Base for apps run against one server host; startup fetches that host's RMIClient from the
 * default RMIServer, and getRMIClient returns null before startup.
 */
package com.zenvalia.kiron.rmi;

public abstract class ServerCentricApp {
	private RMIClient rmiClient;
	
	public void startup(String host) {
		this.rmiClient = RMIServer.getInstance().getRMIClient(host);
	}
	
	public RMIClient getRMIClient() {
		return this.rmiClient;
	}
	
	public abstract void run();
}
