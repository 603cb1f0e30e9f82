/*
 * Gives a resource a lease, which is an expiration time in milliseconds. renewLease moves that
 * time forward by the duration and also renews every bound resource. Adding a listener registers
 * the resource with the shared SingletonLeaseManager, whose reaper notifies the listeners and
 * calls disposed once the expiration has passed, unless the duration is FOREVER.
 */
package com.zenvalia.leasing;

import com.zenvalia.kiron.Disposable;
import com.zenvalia.kiron.DisposableObjectListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class LeasedResource implements Disposable {

	public static final int FOREVER = -1;
	public static final int DEFAULT_TIME = 10000;
	public static final int EXPIRE = 0;
	
	/**
	 * Stays 0 until the first renewal, so a resource registered without one already counts as
	 * expired at the reaper's next pass.
	 */
	private long expiration;
	private long duration = DEFAULT_TIME;
	private Set listeners = Collections.synchronizedSet(new HashSet());
	private ArrayList renewLeaseObjects = new ArrayList();

	public LeasedResource() {	
	}
	
	public void addListener(DisposableObjectListener source) {
		SingletonLeaseManager.getInstance().register(this);
		listeners.add(source);
	}
	
	public void bindRenewLeaseObject(LeasedResource obj) {
		renewLeaseObjects.add(obj);		
	}
	
	public Collection getLeaseListeners() {
		return listeners;
	}
	
	public long getExpiration() {
		return expiration;
	}
	
	/**
	 * 
	 * @param duration new lease duration; the lease is renewed unless it is FOREVER
	 */
	public void setDuration(long duration) {
		this.duration = duration;
		if (this.duration != FOREVER)
			renewLease();
	}
	
	public long getDuration() {
		return duration;
	}
	
	public void renewLease() {
		expiration = System.currentTimeMillis() + duration;
		for (int i = 0; i < renewLeaseObjects.size(); i++) {
			((LeasedResource)renewLeaseObjects.get(i)).renewLease();
		}
	}

	public void disposed() {
	}
	
}
