/*
 * Keeps a list of observers and calls each of them, in the order they were attached, with one
 * call's parameters and host.
 */
package com.zenvalia.kiron.rmi.concurrent;

import java.util.ArrayList;
import java.util.Iterator;

public class MethodSubject {

	private ArrayList observers = new ArrayList();
	
	public void attach(IMethodObserver observer) {
		observers.add(observer);
	}
	
	public void detach(IMethodObserver observer) {
		// Removes only the first matching entry, so an observer attached twice is still notified
		// once.
		observers.remove(observer);
	}
	
	public void notifyObservers(Object[] params,String host) {
		Iterator it = observers.iterator();
		while(it.hasNext()) {
			IMethodObserver observer = (IMethodObserver)it.next();
			observer.update(params,host);
		}
	}
}
