/*
 * Keeps bookkeeping for remote objects across the whole server: a reference count for each object,
 * observer subjects for each object keyed by method name, and the host that owns each lock. When
 * an object's count drops to zero, it loses its observers and is removed from the global
 * ModuleManager, and it is told so if it implements RemoteReferenceNotification. Every public
 * method synchronizes on the instance, so the three tables change together.
 */
package com.zenvalia.kiron.rmi.concurrent;

import com.zenvalia.kiron.rmi.RMIServer;
import com.zenvalia.kiron.rmi.RemoteReferenceNotification;
import com.zenvalia.logging.VLogger;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

public class ReferenceCounter {
	static VLogger logger = VLogger.getVLogger(ReferenceCounter.class);
	/**
	 * Maps each object to an Integer count; an object has an entry only while its count is at
	 * least one.
	 */
	private Hashtable referenceCounts = new Hashtable();
	private Hashtable objectSubjects = new Hashtable();
	/**
	 * Maps each locked object to the host that locked it.
	 */
	private Hashtable locks = new Hashtable();
		
	/**
	 * An unknown object starts at 0, so the first call stores 1; Hashtable rejects a null object
	 * with NullPointerException.
	 */
	public synchronized void addObjectReference(Object object) {
		Integer counts = (Integer)this.referenceCounts.get(object);

		if(counts == null)
			counts = new Integer(0);
		referenceCounts.put(object,new Integer(counts.intValue()+1));
		logger.debug(object+" with "+(counts.intValue()+1)+" refs");
	}

	/**
	 * Unknown objects are ignored. Example: a count of 2 becomes 1 and is stored back, while a
	 * count of 1 becomes 0 and triggers cleanup.
	 */
	public synchronized void removeObjectReference(Object object) {
		Integer countsObj = (Integer)this.referenceCounts.get(object);

		if(countsObj == null)
			return;

		logger.debug(object+" with "+countsObj+"refs");

		int counts = countsObj.intValue();
		counts--;

		if(counts==0) {
			referenceCounts.remove(object);
			objectSubjects.remove(object);
			RMIServer.getInstance().getGlobalModuleManager().removeInstance(object);
			logger.debug(object+"has no more refs. removed");
			// The callback runs only after the object is gone from both tables and from the global
			// manager.
			if(object instanceof RemoteReferenceNotification) {
				((RemoteReferenceNotification)object).noMoreRemoteReferences();
			}
			
		} else {
			referenceCounts.put(object,new Integer(counts));
			logger.debug(object+" refs decreased to:"+counts);
		}
	}

	/**
	 * Holds the instance lock for the whole batch, so no other counter method can run between two
	 * releases.
	 */
	public synchronized void removeObjectReferences(Collection objects) {

		Iterator it = objects.iterator();

		while(it.hasNext()) {
			removeObjectReference(it.next());
		}

	}

	/**
	 * Does nothing when no observer was ever added for the object; otherwise the method's subject
	 * is created on demand and may have no observers.
	 */
	public synchronized void notifyObservers(Object object,String methodName,Object[] params,String host) {
		RemoteObjectSubject subject = (RemoteObjectSubject)this.objectSubjects.get(object);

		if(subject!=null) {
			subject.getMethodSubject(methodName).notifyObservers(params,host);
		}
	}

	/**
	 * Null objects are ignored; the first observer added for an object creates its subject.
	 */
	public synchronized void addObserver(Object object,String methodName,RemoteObserverProxy observerProxy) {
		
		if(object == null)
			return;
		
		RemoteObjectSubject objectSubject = (RemoteObjectSubject)objectSubjects.get(object);
		if(objectSubject == null) {
			objectSubject = new RemoteObjectSubject();
			objectSubjects.put(object, objectSubject);
			logger.debug("ObjectSubject added for: "+object);
		}
		objectSubject.getMethodSubject(methodName).attach(observerProxy);
		logger.debug("Observer added for: "+object);

	}
		
	public synchronized boolean locked(String ownerhost,Object object) {
		// An unknown instance (null) is never locked; the caller then answers null.
		return object != null && this.locks.containsKey(object) && this.locks.get(object)!=ownerhost;
	}
	
	/**
	 * A host that already owns the lock just stores the same entry again; a lock held by another
	 * host is left unchanged, and no error is raised.
	 */
	public synchronized void lock(String ownerhost,Object object) {
		if(!locked(ownerhost,object)) {
			this.locks.put(object,ownerhost);
			logger.debug(object+" locked");
		}
	}
	
	public synchronized void unlock(Object object) {
		this.locks.remove(object);
		logger.debug(object+" unlocked");	
	}

}
