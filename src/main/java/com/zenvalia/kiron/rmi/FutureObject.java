package com.zenvalia.kiron.rmi;

import com.zenvalia.kiron.PeerProperties;
import com.zenvalia.kiron.Utils;
import com.zenvalia.kiron.rmi.exceptions.RemoteException;
import com.zenvalia.kiron.rmi.exceptions.RuntimeRemoteException;
import com.zenvalia.logging.VLogger;

/**
 * Object that represents the future result of an
 * RMI request.
 * 
 */
public class FutureObject
{

	static VLogger logger = VLogger.getVLogger(FutureObject.class);

	private int ID;

	private Class resultType;

	private Object result;

	private boolean resultSetted = false;

	private AsyncCallback callback;

	private Thread invokerThread;

	private boolean canceled = false;

	public FutureObject()
	{
		// A random positive ID. Uniqueness is not checked here.
		this.ID = Utils.positiveRandom();
		// The no-argument form means the call has no result value.
		this.resultType = void.class;
	}

	public FutureObject(Class resultType)
	{
		this.ID = Utils.positiveRandom();
		this.resultType = resultType;
	}

	public FutureObject(Class resultType, AsyncCallback callback)
	{
		this.ID = Utils.positiveRandom();
		this.resultType = resultType;
		this.callback = callback;
	}

	public int getID()
	{
		return ID;
	}

	/**
	 * Wakes any thread blocked in getResult. A RemoteException stored here is later thrown by
	 * getResult instead of returned.
	 */
	public synchronized void setResult(Object result)
	{
		this.result = result;
		resultSetted = true;
		// wakeUp client thread
		notifyAll();
	}

	/**
	 * After this, getResult fails at once. A thread already waiting in it is interrupted and
	 * fails.
	 */
	public synchronized void cancel()
	{
		canceled = true;
		if (invokerThread != null)
		{
			invokerThread.interrupt();
		}
	}

	public synchronized Object getResult() throws RemoteException
	{
		try
		{
			if (canceled)
			{
				throw new RuntimeRemoteException("RMI failed");
			}
			invokerThread = Thread.currentThread();
			// In normal circustances we wouldn't have to test this before!? ;)
			if (resultSetted)
			{
				return result;
			}
			// Here we lock until we have some result
			long lockTime = System.currentTimeMillis();
			// A remoting timeout of -1 waits without limit. Otherwise the call fails once the time
			// since lockTime reaches the timeout. With 5000, the first wait ends after about 5000
			// ms, and the next check fails.
			while (!resultSetted)
			{
				if (PeerProperties.getRemotingTimeout() == -1)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						logger.debug("RMI invocation interrupted");
						throw new RuntimeRemoteException("RMI failed");
					}
					continue;
				}
						
				// to avoid clients waiting for resposes that might never arrive (kRouter fails)
				if (System.currentTimeMillis() - lockTime >= PeerProperties.getRemotingTimeout())
				{
					logger.debug("RMI timeout");
					throw new RuntimeRemoteException("RMI failed");
				}
				try
				{
					// to avoid clients waiting for resposes that might never arrive (kRouter fails)
					wait(PeerProperties.getRemotingTimeout());
				}
				catch (InterruptedException e)
				{
					logger.debug("RMI invocation interrupted");
					throw new RuntimeRemoteException("RMI failed");
				}
			}
			return result;
		}
		finally
		{
			// A later cancel no longer reaches this thread.
			invokerThread = null;
			// This runs after the try block as well, so a stored RemoteException replaces its
			// return value or exception.
			if (result instanceof RemoteException)
			{
				throw (RemoteException) result;
			}
		}
	}

	public Class getResultType()
	{
		return resultType;
	}

	public AsyncCallback getCallback()
	{
		return callback;
	}
}
