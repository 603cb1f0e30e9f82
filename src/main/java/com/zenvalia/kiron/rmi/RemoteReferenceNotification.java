/*
 * Callback run when an object has no remote references left.
 */
package com.zenvalia.kiron.rmi;

public interface RemoteReferenceNotification {
	public void noMoreRemoteReferences();
}
