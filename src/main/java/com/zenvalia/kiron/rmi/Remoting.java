/*
 * Holds one process-wide RMIClient chosen by bind, taken from the default server or a named peer's
 * server; binding again replaces it, and it is null before any bind.
 */
package com.zenvalia.kiron.rmi;

public class Remoting {
	private static RMIClient bindedRMIClient;
	
	public static RMIClient getBindedRMIClient() {
		return bindedRMIClient;
	}
	
	public static void bind(String kip) {
		bindedRMIClient = RMIServer.getInstance().getRMIClient(kip);
	}
	
	public static void bind(String peerName, String kip) {
		bindedRMIClient = RMIServer.getInstance(peerName).getRMIClient(kip);
	}
}
