/*
 * Callback receiving a watched call's parameters and the caller's host.
 */
package com.zenvalia.kiron.rmi.concurrent;

public interface IMethodObserver {
	public void update(Object[] params,String ownerHost);
}
