/*
 * Client-side stub for a remote runtime: each method packs its arguments into an Object array,
 * calls rmiClient.remoteMethod with the runtime class and method name, and, except for gc, reads
 * the reply from a FutureObject typed with the expected return class. rmiClient is inherited from
 * RemoteObjectProxy.
 */
package com.zenvalia.kiron;

import com.zenvalia.kiron.rmi.FutureObject;
import com.zenvalia.kiron.rmi.RMIClient;
import com.zenvalia.kiron.rmi.RemoteObjectProxy;

/**
 * Each method calls the remote method named by its string on com.zenvalia.kiron.KironRuntime. Renaming
 * a Java method does not change that string.
 */
public class KironRuntimeProxy extends RemoteObjectProxy
{
	/**
	 * ConsoleClient passes -1 here; every method below also passes -1 to remoteMethod.
	 */
	public KironRuntimeProxy(RMIClient rmiClient, int reference)
	{
		super(rmiClient, reference);
	}
	
	/**
	 * The only method that hands remoteMethod a null FutureObject and reads no reply; the others
	 * create one even for void results.
	 */
	public void gc()
	{
		// no return value
		FutureObject futureObject = null;
		
		// parameters
		Object[] params = new Object[] { };
		
		// execute
		rmiClient.remoteMethod("com.zenvalia.kiron.KironRuntime", -1, "gc", params, futureObject);
	}

	/**
	 * The FutureObject is typed with int.class, yet the reply is read back boxed as an Integer.
	 */
	public int availableProcessors()
	{
		// return value
		FutureObject futureObject = new FutureObject(int.class);
		
		// parameters
		Object[] params = new Object[] { };
		
		// execute
		rmiClient.remoteMethod("com.zenvalia.kiron.KironRuntime", -1, "availableProcessors", params, futureObject);
		
		// Unboxing throws NullPointerException if the result is null and ClassCastException if it
		// is not an Integer.
		return ((Integer)futureObject.getResult()).intValue();
	}
	
	public long freeMemory()
	{
		// return value
		FutureObject futureObject = new FutureObject(long.class);
		
		// parameters
		Object[] params = new Object[] { };
		
		// execute
		rmiClient.remoteMethod("com.zenvalia.kiron.KironRuntime", -1, "freeMemory", params, futureObject);
		
		// Same pattern with long.class and a Long reply; ConsoleClient subtracts this from
		// totalMemory.
		return ((Long)futureObject.getResult()).longValue();
	}
	
	public long maxMemory()
	{
		// return value
		FutureObject futureObject = new FutureObject(long.class);
		
		// parameters
		Object[] params = new Object[] { };
		
		// execute
		rmiClient.remoteMethod("com.zenvalia.kiron.KironRuntime", -1, "maxMemory", params, futureObject);
		
		return ((Long)futureObject.getResult()).longValue();
	}

	public long totalMemory()
	{
		// return value
		FutureObject futureObject = new FutureObject(long.class);
		
		// parameters
		Object[] params = new Object[] { };
		
		// execute
		rmiClient.remoteMethod("com.zenvalia.kiron.KironRuntime", -1, "totalMemory", params, futureObject);
		
		// Read separately from freeMemory, so the two values behind used memory come from two
		// replies.
		return ((Long)futureObject.getResult()).longValue();
	}
	
	public void waitForAllMultiThreadedTasks()
	{
		// return value
		FutureObject futureObject = new FutureObject(void.class);
		
		// parameters
		Object[] params = new Object[] { };
		
		// execute
		rmiClient.remoteMethod("com.zenvalia.kiron.KironRuntime", -1, "waitForAllMultiThreadedTasks", params, futureObject);
		
		// The void result is read and discarded; unlike gc, this method does not return before
		// getResult does.
		futureObject.getResult();
	}

	public int currentTasksSize()
	{
		// return value
		FutureObject futureObject = new FutureObject(int.class);
		
		// parameters
		Object[] params = new Object[] { };
		
		// execute
		rmiClient.remoteMethod("com.zenvalia.kiron.KironRuntime", -1, "currentTasksSize", params, futureObject);
		
		// Backs the "Tasks Queue" line of ConsoleClient's status output.
		return ((Integer)futureObject.getResult()).intValue();
	}
	
	public void clearAllTasks()
	{
		// return value
		FutureObject futureObject = new FutureObject(void.class);
		
		// parameters
		Object[] params = new Object[] { };
		
		// execute
		rmiClient.remoteMethod("com.zenvalia.kiron.KironRuntime", -1, "clearAllTasks", params, futureObject);
		
		futureObject.getResult();
	}
	
	public void resetThreadPool()
	{
		// return value
		FutureObject futureObject = new FutureObject(void.class);
		
		// parameters
		Object[] params = new Object[] { };
		
		// execute
		rmiClient.remoteMethod("com.zenvalia.kiron.KironRuntime", -1, "resetThreadPool", params, futureObject);
		
		// ConsoleClient's resetPool command calls this and then prints status.
		futureObject.getResult();
	}

	/**
	 * The flag is boxed with Boolean.valueOf because params is an Object array; it is the only
	 * argument sent.
	 */
	public void enableHTTP(boolean enabled)
	{
		// return value
		FutureObject futureObject = new FutureObject(void.class);
		
		// parameters
		Object[] params = new Object[] { Boolean.valueOf(enabled) };
		
		// execute
		rmiClient.remoteMethod("com.zenvalia.kiron.KironRuntime", -1, "enableHTTP", params, futureObject);
		
		futureObject.getResult();
	}
	
	public boolean isHTTPEnabled()
	{
		// return value
		FutureObject futureObject = new FutureObject(boolean.class);

		// parameters
		Object[] params = new Object[] { };
		
		// execute
		rmiClient.remoteMethod("com.zenvalia.kiron.KironRuntime", -1, "isHTTPEnabled", params, futureObject);

		// Unboxes the Boolean reply; a null reply throws NullPointerException.
		return ((Boolean)futureObject.getResult()).booleanValue();
	}

	/**
	 * Same shape as enableHTTP, with a different remote method name.
	 */
	public void enableKRouterTCP(boolean enabled)
	{
		// return value
		FutureObject futureObject = new FutureObject(void.class);
		
		// parameters
		Object[] params = new Object[] { Boolean.valueOf(enabled) };
		
		// execute
		rmiClient.remoteMethod("com.zenvalia.kiron.KironRuntime", -1, "enableKRouterTCP", params, futureObject);
		
		futureObject.getResult();
	}
	
	public boolean isKRouterTCPEnabled()
	{
		// return value
		FutureObject futureObject = new FutureObject(boolean.class);

		// parameters
		Object[] params = new Object[] { };
		
		// execute
		rmiClient.remoteMethod("com.zenvalia.kiron.KironRuntime", -1, "isKRouterTCPEnabled", params, futureObject);

		return ((Boolean)futureObject.getResult()).booleanValue();
	}
}
