package com.zenvalia.kiron.rmi.concurrent;

import com.zenvalia.kiron.rmi.RMIClient;
import com.zenvalia.kiron.rmi.RemoteObjectProxy;

/**
 * Observer living on another host. Each update calls the method "update" of the remote
 * com.zenvalia.kiron.rmi.concurrent.RemoteObserver and waits for no reply.
 */
public class RemoteObserverProxy extends RemoteObjectProxy implements IMethodObserver {

	public RemoteObserverProxy(RMIClient rmiClient, int reference) {
		super(rmiClient, reference);
	}

	public void update(Object[] params, String ownerHost) {
		rmiClient.remoteMethod("com.zenvalia.kiron.rmi.concurrent.RemoteObserver", reference, "update", new Object[] { params, ownerHost }, null);
	}
}
