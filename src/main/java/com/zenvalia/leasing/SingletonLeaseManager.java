/*
 * Tracks leased resources in one shared set and expires them from a daemon reaper thread that
 * wakes every LEASEMANAGER_TIME milliseconds. Resources enter through register. On each pass the
 * reaper holds the manager's lock, notifies each listener of every resource whose expiration has
 * passed, then calls disposed and drops that resource. dispose removes a single resource on
 * demand, and kill stops the reaper, waits for it to finish, then disposes everything still
 * tracked.
 */
package com.zenvalia.leasing;

import com.zenvalia.kiron.DisposableObjectListener;
import com.zenvalia.kiron.PeerProperties;
import com.zenvalia.logging.VLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SingletonLeaseManager implements ILeaseManager {

	static VLogger logger = VLogger.getVLogger(SingletonLeaseManager.class);
	
	private static SingletonLeaseManager instance;

	private Set resources = Collections.synchronizedSet(new HashSet());
	/**
	 * Read once at class load from the leaserReaper.timeout property, with a default of 5*60*1000
	 * = 300000 ms, which is five minutes. A non-numeric value throws NumberFormatException during
	 * class initialization.
	 */
	private static long LEASEMANAGER_TIME = Long.parseLong(PeerProperties.getProperty("leaserReaper.timeout", ""+(5*60*1000)));
	private LeaseReaper reaper;
	
	/**
	 * Creating the manager starts the reaper at once, so the first getInstance call begins the
	 * sweep cycle.
	 */
	private SingletonLeaseManager() {
		logger.info("Creating SingletonLeaseManager");
		reaper = new LeaseReaper();
		reaper.start();
		logger.info("Starting SingletonLeaseManager");
	}
	public static synchronized SingletonLeaseManager getInstance() {
		if (instance == null)
			instance = new SingletonLeaseManager();
		return instance;
	}

	public synchronized void register(LeasedResource resource) {
		resources.add(resource);
	}
	/**
	 * Unlike a reaper pass, this notifies the listeners and removes the resource but does not call
	 * its disposed method.
	 */
	public synchronized void dispose(LeasedResource resource) {
		for (Iterator it2 = resource.getLeaseListeners().iterator(); it2.hasNext();) {
			DisposableObjectListener leaseListener = (DisposableObjectListener) it2.next();
			logger.debug("Notifying listener: " + leaseListener);
			leaseListener.objectDisposed(resource);
		}
		logger.debug("Resource disposed and removed");
		resources.remove(resource);
	}
	public void kill() {
		logger.info("Killing lease reaper");
		reaper.kill();
		try {
			logger.debug("Waiting for lease reaper to die");
			// Joining first means no reaper pass is still walking the resources when the loop
			// below iterates and clears the set.
			reaper.join();
		} catch (InterruptedException e) {
			logger.error("Killing lease repear", e);
		}
		logger.info("Disposing all resources");
		for (Iterator it = resources.iterator(); it.hasNext();) {
			LeasedResource leasedResource = (LeasedResource) it.next();
			for (Iterator it2 = leasedResource.getLeaseListeners().iterator(); it2.hasNext();) {
				DisposableObjectListener leaseListener = (DisposableObjectListener) it2.next();
				leaseListener.objectDisposed(leasedResource);
			}
			leasedResource.disposed();
		}
		resources.clear();
		logger.info("All resources disposed");
		logger.info("Lease reaper killed");
	}
	
	class LeaseReaper extends Thread {
		private boolean running = true;
		public LeaseReaper() {
			this.setDaemon(true);
		}
		public void run() {
			while (running) {
				try {
					try {
						Thread.sleep(LEASEMANAGER_TIME);
					} catch (InterruptedException e) {
						logger.error("LeaseReaper interrupted");
						return;
					}
					logger.info("LeaseReaper awake");
					synchronized (SingletonLeaseManager.getInstance()) {
						// Expired resources are collected first and removed after the scan,
						// because removing from the set while its iterator is open would throw
						// ConcurrentModificationException.
						ArrayList disposedResources = new ArrayList();
						for (Iterator it = resources.iterator(); it.hasNext();) {
							LeasedResource resource = (LeasedResource)it.next();
							if (resource.getDuration() == LeasedResource.FOREVER) {
								logger.debug("FOREVER resource: " + resource);
								continue;
							}
							logger.debug("Resource expiration time: " + new Date(resource.getExpiration()));
							// For example, a resource renewed at time 1000 with the default 10000
							// ms duration expires at 11000, and the first pass after that reaps
							// it.
							if (resource.getExpiration() < System.currentTimeMillis()) {
								logger.debug("Resource: " + resource + " has disposed");
								for (Iterator it2 = resource.getLeaseListeners().iterator(); it2.hasNext();) {
									DisposableObjectListener leaseListener = (DisposableObjectListener) it2.next();
									logger.debug("Notifying listener: " + leaseListener);
									leaseListener.objectDisposed(resource);
								}
								disposedResources.add(resource);
								logger.debug("Resource disposed and removed");
							}
						}
						for (int i = 0; i < disposedResources.size(); i++) {
							LeasedResource resource = (LeasedResource)disposedResources.get(i);
							resource.disposed();
							resources.remove(resource);
						}
					}
				}
				catch (Exception e){
					logger.error("Error running lease reaper", e);
				}
			}
		}
		/**
		 * Clearing running ends the loop, and interrupt wakes the sleep so the thread returns
		 * without waiting out the interval.
		 */
		public void kill() {
			running = false;
			this.interrupt();
		}
	}

}
