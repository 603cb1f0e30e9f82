/*
 * Gives remote callers static access to JVM figures (processor count, free, max and total memory),
 * garbage collection, the RMI task queue, the JSON RMI thread pool and the on/off switches of the
 * HTTP and KRouter TCP connectors. Each method is a single delegating call, so no state is held
 * here; the task queue, pool and switches belong to RMIServer, JSONRMIRequestProcessor,
 * ServletAcceptor and TCPKrouterConnection.
 */
package com.zenvalia.kiron;

import com.zenvalia.kiron.krouter.ServletAcceptor;
import com.zenvalia.kiron.krouter.TCPKrouterConnection;
import com.zenvalia.kiron.rmi.RMIServer;
import com.zenvalia.kiron.rmi.RemoteObject;
import com.zenvalia.kiron.rmi.json.JSONRMIRequestProcessor;

/**
 * The runtime of the KRouter's peer, called remotely through KironRuntimeProxy (static methods,
 * instance -1, on KIP "0").
 */
public class KironRuntime implements RemoteObject
{
	public static void gc()
	{
		// Runtime.gc is only a request to the JVM, which may defer or skip the collection.
		Runtime.getRuntime().gc();
	}

	public static int availableProcessors()
	{
		return Runtime.getRuntime().availableProcessors();
	}

	public static long freeMemory()
	{
		return Runtime.getRuntime().freeMemory();
	}

	public static long maxMemory()
	{
		return Runtime.getRuntime().maxMemory();
	}

	public static long totalMemory()
	{
		return Runtime.getRuntime().totalMemory();
	}

	public static void waitForAllMultiThreadedTasks()
	{
		RMIServer.waitForAllTasks();
	}

	public static int currentTasksSize()
	{
		return RMIServer.currentTasksSize();
	}

	public static void clearAllTasks()
	{
		RMIServer.clearAllTasks();
	}

	public static void resetThreadPool()
	{
		JSONRMIRequestProcessor.resetThreadPool();
	}

	public static void enableHTTP(boolean enabled)
	{
		ServletAcceptor.setEnabled(enabled);
	}

	public static boolean isHTTPEnabled()
	{
		return ServletAcceptor.isEnabled();
	}

	public static void enableKRouterTCP(boolean enabled)
	{
		TCPKrouterConnection.setEnabled(enabled);
	}

	public static boolean isKRouterTCPEnabled()
	{
		return TCPKrouterConnection.isEnabled();
	}
}
