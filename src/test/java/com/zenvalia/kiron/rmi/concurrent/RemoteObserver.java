package com.zenvalia.kiron.rmi.concurrent;

import com.zenvalia.kiron.rmi.RemoteObject;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The observer that RemoteObserverProxy calls on the observer's own host.
 */
public class RemoteObserver implements RemoteObject {

	public final LinkedBlockingQueue updates = new LinkedBlockingQueue();

	public void update(Object[] params, String ownerHost) {
		updates.add(ownerHost + " " + Arrays.asList(params));
	}
}
