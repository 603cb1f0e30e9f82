/*
 * Keeps, for each disposable object, the list of listeners to tell when that object is disposed;
 * disposeObject calls them in order of registration and then forgets the object.
 */
package com.zenvalia.kiron;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Singleton used for managing disposable objects and
 * notify the registered listeners when an object's
 * disposed notification is received.
 * 
 */
public class DisposableObjectManager
{
	private static DisposableObjectManager instance;
	
	private Hashtable listeners = new Hashtable();

	private DisposableObjectManager()
	{
		
	}
	
	public static DisposableObjectManager getInstance()
	{
		if(instance == null)
		{
			instance = new DisposableObjectManager();
		}
		return instance;
	}

	public void addListener(Disposable object,
			DisposableObjectListener listener)
	{
		ArrayList listenersList;
		
		if(listeners.get(object) == null)
		{
			listenersList = new ArrayList();
			listeners.put(object, listenersList);
		}
		else
		{
			listenersList = (ArrayList) listeners.get(object);
		}
		
		// The same listener added twice is called twice.
		listenersList.add(listener);
	}
	
	public void disposeObject(Disposable object)
	{
		ArrayList listenersList = (ArrayList) listeners.get(object);
		if(listenersList != null)
		{
			Iterator it = listenersList.iterator();
			while(it.hasNext())
			{
				DisposableObjectListener listener = (DisposableObjectListener) it.next();
				listener.objectDisposed(object);
			}
		}
		
		// Removed after notifying, so disposing the same object again calls no one until listeners
		// are added anew.
		listeners.remove(object);
	}
}
