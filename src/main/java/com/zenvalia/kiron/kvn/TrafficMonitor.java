/*
 * Singleton that fans packets out to monitoring sockets. It listens on its own KServerSocket and
 * keeps each accepted KSocket in monitors until DisposableObjectManager reports it disposed;
 * sendToAll writes each packet's string form to them.
 */
package com.zenvalia.kiron.kvn;

import com.zenvalia.kiron.Disposable;
import com.zenvalia.kiron.DisposableObjectListener;
import com.zenvalia.kiron.DisposableObjectManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * TODO : mudar as strings para KConstants
 * 
 */
public class TrafficMonitor implements IConnectionListener, ISocketListener, DisposableObjectListener
{

	private static TrafficMonitor instance;

	private ArrayList monitors = new ArrayList();

	private TrafficMonitor()
	{
		KServerSocket server = new KServerSocket("5764");
		server.setConnectionListenner(this);
	}

	public static TrafficMonitor getInstance()
	{
		if (instance == null)
		{
			instance = new TrafficMonitor();
		}
		return instance;
	}

	public void accept(KSocket socket)
	{
		monitors.add(socket);
		socket.addSocketListener(this);
		DisposableObjectManager.getInstance().addListener(socket, this);
	}

	public void dataReceived(KSocket s)
	{

	}

	public void sendToAll(Packet packet)
	{
		Iterator it = monitors.iterator();
		while (it.hasNext())
		{
			KSocket monitor = (KSocket) it.next();
			// Skips packets with an empty msg, and skips the monitor whose communication ID
			// matches the packet's, so that monitor does not receive its own packet.
			if (packet.getMsg().length() != 0 && !monitor.getCommunicationID().equals(packet.getCommunicationID()))
				monitor.send(packet.toString());
		}
	}

	public void objectDisposed(Disposable resource)
	{
		monitors.remove(resource);
	}

}
