/*
 * Numbers objects 1, 2, 3 and so on at first request, and returns the same number while the
 * WeakHashMap still holds the object as a key.
 */
package com.zenvalia;

import java.util.WeakHashMap;

public class IdentityMap
{
	private static long counter = 0;
	private static WeakHashMap objectIds = new WeakHashMap();
	
	public static synchronized long getId(Object object)
	{
		Long id = (Long)objectIds.get(object);
		if (id == null)
		{
			id = new Long(++counter);
			objectIds.put(object, id);
		} 
		return id.longValue();
	}
}
