package com.zenvalia.kiron.rmi.concurrent;

import com.zenvalia.kiron.rmi.RemoteObject;

/**
 * Observer handed to addObserver of a remote object. The other side gets a RemoteObserverProxy,
 * whose updates come back here and go on to the local observer.
 */
public class RemoteObserver implements RemoteObject, IMethodObserver {

	private IMethodObserver observer;

	public RemoteObserver(IMethodObserver observer) {
		this.observer = observer;
	}

	public void update(Object[] params, String ownerHost) {
		observer.update(params, ownerHost);
	}
}
