/*
 * Binds integer IDs to objects for one client host, with -1 (STATIC) bound to a placeholder from
 * construction. When a ReferenceCounter is supplied, each add and remove is reported to it.
 * Methods that read or change the table lock the manager, so lookups and changes do not
 * interleave.
 */
package com.zenvalia.kiron.rmi;

import com.zenvalia.kiron.Utils;
import com.zenvalia.kiron.rmi.concurrent.ReferenceCounter;
import com.zenvalia.logging.VLogger;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * This class manages Remote reference from clients.
 * 
 */
public class ModuleManager
{

	static VLogger logger = VLogger.getVLogger(ModuleManager.class);

	public static final int NOT_REFERENCED = 0;

	public static final int STATIC = -1;

	private static Object staticDummy = new Object();

	private String host;

	private ReferenceCounter referenceCounter;

	private Hashtable instances = new Hashtable();

	public ModuleManager(String clientHost, ReferenceCounter referenceCounter)
	{
		this.host = clientHost;
		this.referenceCounter = referenceCounter;
		this.instances.put(new Integer(STATIC), staticDummy);
	}

	public ModuleManager(String clientHost)
	{
		this.host = clientHost;
		this.referenceCounter = null;
		this.instances.put(new Integer(STATIC), staticDummy);
	}

	public String getClientHost()
	{
		return host;
	}

	/**
	 * Draws an ID from Utils.positiveRandom and calls itself again on a clash, so the ID returned
	 * was unbound.
	 */
	public synchronized int addInstance(Object instance)
	{
		int ID = Utils.positiveRandom();

		logger.debug("Adding remote reference: " + ID + " to: " + instance);

		// Generate a new one if exists...
		if (haveInstance(ID))
		{
			logger.debug("Reference: " + ID + " already exists, generating new one...");
			return addInstance(instance);
		}

		instances.put(new Integer(ID), instance);
		if (referenceCounter != null)
		{
			referenceCounter.addObjectReference(instance);
		}
		return ID;
	}

	/**
	 * Binds the given ID only if free: binding 5 twice returns 5, then -1, and the first object
	 * stays.
	 */
	public synchronized int addInstance(Object instance, int ID)
	{
		// We do nothing if the ID already is bound to someObject
		if (!haveInstance(ID))
		{
			logger.debug("Adding remote reference: " + ID + " to: " + instance);
			instances.put(new Integer(ID), instance);
			if (referenceCounter != null)
			{
				referenceCounter.addObjectReference(instance);
			}
			return ID;
		}
		return -1;
	}

	public synchronized void removeInstance(Object instance)
	{
		// An object not stored gives NOT_REFERENCED (0), so the call then removes key 0.
		removeInstance(getReference(instance));
	}

	public synchronized void removeInstance(int reference)
	{
		logger.debug("removing remote reference: " + reference);
		Object object = instances.remove(new Integer(reference));
		if (referenceCounter != null)
		{
			referenceCounter.removeObjectReference(object);
		}
	}

	public synchronized boolean haveInstance(Object instance)
	{
		// Matches by equals, while getReference matches only the same object with ==, so the two
		// can disagree for equal but distinct objects.
		return instances.containsValue(instance);
	}

	public synchronized boolean haveInstance(int reference)
	{
		return instances.containsKey(new Integer(reference));
	}

	public synchronized int getReference(Object instance)
	{
		Set keys = instances.keySet();
		Iterator it = keys.iterator();
		Integer ID;
		while (it.hasNext())
		{
			ID = (Integer) it.next();
			if (instances.get(ID) == instance)
			{
				return ID.intValue();
			}
		}
		return NOT_REFERENCED;
	}

	public synchronized Object getInstance(int ID)
	{
		return instances.get(new Integer(ID));
	}

	public synchronized Collection getInstances()
	{
		// A live view of the table, including the STATIC placeholder.
		return instances.values();
	}
}
