/*
 * A daemon thread binds the KRouter port and wraps each accepted socket in a TCPKrouterConnection.
 * It tracks these connections so kill can close them all, and each connection removes itself
 * through remove when it closes.
 */
package com.zenvalia.kiron.krouter;

import com.zenvalia.kiron.kvn.TCPConnection;
import com.zenvalia.logging.VLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TCPAcceptor extends Thread{
	
	static VLogger logger = VLogger.getVLogger(TCPAcceptor.class);

	private ServerSocket serverSocket;
	
	/**
	 * Appended by the accept thread and shrunk by connection threads, so it is a synchronized
	 * list.
	 */
	private final List tcpKrouterConnections=Collections.synchronizedList(new ArrayList());

	/**
	 * Set only after a successful bind, so a failed bind makes run return at once.
	 */
	private boolean running;
	
	public TCPAcceptor(){
		setDaemon(true);
		try {
			serverSocket=new ServerSocket();
			// Reuse-address must be set before bind to take effect.
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(KRouterProperties.getKRouterPort()));
			logger.debug("ServerSocket created");
			running=true;
		} catch (IOException e) {
			logger.error("Creating ServerSocket", e);
		}
	}
	
	public void run(){
		while(running){
			try{
				Socket socket;
				logger.debug("Waiting for new connections");
				try {
					// kill closes the server socket, which makes accept throw SocketException and
					// ends the thread.
					socket=serverSocket.accept();
				} catch (SocketException e) {
					logger.debug("ServerSocket closed");
					return;
				}
				tcpKrouterConnections.add(new TCPKrouterConnection(this,socket));
				logger.debug("New TCPKRouterConnection created");
			} catch (IOException e) {
				logger.error("On TCPAcceptor livecycle", e);
			}
		}
	}
	
	public void kill(){
		running=false;
		try {
			serverSocket.close();
			logger.debug("Server socket closed. Closing TCP connections");
			// The list is copied under its lock and closed outside it, so connections removing
			// themselves don't disturb the loop.
			ArrayList tcpKrouterConnectionsCopy;
			synchronized(tcpKrouterConnections){
				tcpKrouterConnectionsCopy=new ArrayList(tcpKrouterConnections);
			}
			for(Iterator i=tcpKrouterConnectionsCopy.iterator();i.hasNext();){
				TCPConnection tcpkRouterConnection=(TCPConnection)i.next();
				tcpkRouterConnection.close();
			}
			logger.debug("All connections closed");
		} catch (Exception e) {
			logger.error("Killing TCPAcceptor", e);
		}
	}
	
	public void remove(TCPConnection tcpConnection){
		tcpKrouterConnections.remove(tcpConnection);
		logger.debug("TCPKRouterConnection removed from TCP Acceptor");
	}
}
