/*
 * Base for KRouter connections that send packets over TCP as one JSON object per UTF-8 line.
 * sendPacket converts a packet to JSON and adds it to the shared packetQueue. A daemon
 * PacketConsumer thread takes packets oldest first, asks the subclass to reConnect when no
 * receiver exists, and writes each packet to connectionSocket. Subclasses supply getThreadId,
 * reConnect, the receiver thread and the handshake, and set connectionSocket and receiver. close
 * stops the receiver first and the consumer after it.
 */
package com.zenvalia.kiron.kvn;

import com.zenvalia.kiron.PeerProperties;
import com.zenvalia.kiron.krouter.ConnectionInformation;
import com.zenvalia.logging.VLogger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connect through TCP to the KRouter
 * 
 */
public abstract class TCPConnection implements KRouterConnection {

	static VLogger logger = VLogger.getVLogger(TCPConnection.class);

	protected ConnectionInformation connectionInformation;

	protected Socket connectionSocket;

	protected AbstractReceiver receiver;

	protected HandShaking handShaking;

	protected KRouterConnectionListener connectionListener;

	protected boolean closed = false;

	protected PacketConsumer packetConsumer;

	/**
	 * New packets go in at the head and the consumer takes from the tail, giving FIFO order. The
	 * list is also the monitor that senders and the consumer wait and notify on.
	 */
	protected final LinkedList packetQueue = new LinkedList();

	/**
	 * When true, sendPacket waits for room in a full queue; when false, it drops the packet and
	 * returns false.
	 */
	boolean queueBlock = false;

	int queueSize;

	protected class PacketConsumer extends Thread {

		public boolean running = true;

		public void run() {
			while (running) {
				try {
					JSONObject jsonPacket;
					synchronized (packetQueue) {
						// The loop re-checks after every wakeup. An interrupt is only logged, so
						// the wait ends only on a packet or on running being false, which close
						// sets before interrupting.
						while (packetQueue.size() == 0 && running) {
							try {
								logger.debug("Packet Consumer waiting");
								packetQueue.wait();
							} catch (InterruptedException e) {
								logger.error(e);
							}
						}
						if (!running)
							return;
						jsonPacket = (JSONObject) packetQueue.removeLast();
						// Wakes senders that block on a full queue now that one slot is free.
						packetQueue.notifyAll();
					}

					// The return value of reConnect is not used; only whether connectionSocket is
					// now set decides if the packet can go out.
					if (receiver == null)
						reConnect();
					if (connectionSocket == null) {
						logger.debug("Could not connect to KRouter. Discarting packet");
						// Without a socket the packet taken from the queue is dropped, not put
						// back.
						continue;
					}
					try {
						// The writer is built per packet over the same socket stream; flush pushes
						// the line out at once.
						PrintWriter writer = new PrintWriter(new OutputStreamWriter(connectionSocket.getOutputStream(),
								"UTF-8"));
						writer.println(jsonPacket.toString());
						writer.flush();
						logger.debug("Packet sent");
					} catch (IOException e) {
						// On a write failure the socket is closed through the receiver and this
						// packet is lost.
						logger.debug("Socket closed");
						if (receiver != null)
							receiver.closeConnection();
					}
				} catch (RuntimeException e) {
					logger.error(e);
				}
			}
		}
	}

	public TCPConnection() {
		packetConsumer = new PacketConsumer();
		packetConsumer.setDaemon(true);
		packetConsumer.running = true;
		packetConsumer.start();
		// The limits are read only after the consumer has started; the consumer does not use them,
		// only sendPacket does.
		queueBlock = Boolean.parseBoolean(PeerProperties.getProperty("kvn.queue.block", "false"));
		queueSize = Integer.parseInt(PeerProperties.getProperty("kvn.queue.size", "10000"));
	}

	/**
	 * Set the listener for receiving packets from reading the socket
	 */
	public void setConnectionListener(KRouterConnectionListener connectorListener) {
		connectionListener = connectorListener;
	}

	public abstract String getThreadId();

	public boolean sendPacket(Packet packet) {
		synchronized (packetQueue) {
			if (queueBlock)
				while (packetQueue.size() == queueSize) {
					try {
						logger.debug("Packet sending thread waiting");
						packetQueue.wait();
					} catch (InterruptedException e) {
						logger.error(e);
					}
				}
			else if (packetQueue.size() >= queueSize) {
				logger.error("Packet queue full, ignoring packet!");
				return false;
			}
			// Logs only the highest threshold passed. For example, 6000 queued out of 10000 is
			// 60%, which logs the over-50% message.
			if ((100.0 * packetQueue.size() / queueSize) > 75)
				logger.info("More than 75% packets in queue: " + packetQueue.size());
			else if ((100.0 * packetQueue.size() / queueSize) > 50)
				logger.info("More than 50% packets in queue: " + packetQueue.size());
			else if ((100.0 * packetQueue.size() / queueSize) > 25)
				logger.info("More than 25% packets in queue: " + packetQueue.size());

			// If a put fails, the error is logged and the object is still queued with whatever
			// fields it already holds.
			JSONObject jsonPacket = new JSONObject();
			try {
				jsonPacket.put("src", packet.getSourceHost());
				jsonPacket.put("dst", packet.getDestinationHost());
				jsonPacket.put("CID", packet.getCommunicationID());
				jsonPacket.put("msg", packet.getMsg());
				// Tags each packet with the subclass's thread ID alongside the routing fields.
				jsonPacket.put("thread", getThreadId());
			} catch (JSONException e) {
				logger.error(e);
			}
			packetQueue.addFirst(jsonPacket);
			packetQueue.notifyAll();
		}
		return true;
	}

	protected abstract boolean reConnect();

	/**
	 * Close De socket and wait for the receiver thread to finish
	 */
	public void close() {
		if (!closed) {
			try {
				closed = true;
				// The flag is cleared before the socket closes, so the receiver stops once its
				// blocked read fails. A connection that never connected has no receiver.
				if (receiver != null)
					receiver.running = false;
				if (connectionSocket != null)
					connectionSocket.close();
				if (receiver != null) {
					receiver.interrupt();
					receiver.join();
				}
				packetConsumer.running = false;
				packetConsumer.interrupt();
				packetConsumer.join();
			} catch (IOException e) {
				logger.error("Closing connection", e);
				// An IOException resets the flag so close can be tried again; an interrupted join
				// leaves it set.
				closed = false;
			} catch (InterruptedException e) {
				logger.info("Connection already interupted");
			}
		}
	}

	public ConnectionInformation getConnectionInformation() {
		return connectionInformation;
	}

	/**
	 * Each receiver starts its own daemon thread in its constructor. It wraps the socket stream
	 * both as a UTF-8 reader and as a DataInputStream, and a subclass reads through one of them.
	 */
	protected abstract class AbstractReceiver extends Thread {

		protected VLogger logger = VLogger.getVLogger(AbstractReceiver.class);

		protected TCPConnection tcpkRouterConnection;

		protected BufferedReader reader;

		protected DataInputStream dataInputStream;

		protected boolean running;

		public AbstractReceiver(TCPConnection tcpkRouterConnection, InputStream stream) {
			this.tcpkRouterConnection = tcpkRouterConnection;
			try {
				reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				logger.error(e);
			}
			dataInputStream = new DataInputStream(stream);
			running = true;
			setDaemon(true);
			start();
		}

		protected void closeConnection() {
			logger.debug("Connection closed");
			// Clears running on the connection's current receiver field and then closes the shared
			// socket, which ends any blocked read.
			receiver.running = false;
			try {
				connectionSocket.close();
			} catch (IOException e) {
				logger.error("Closing socket", e);
			}
		}
	}

	/**
	 * Subclasses implement handShake to process handshake data received from the KRouter for this
	 * connection.
	 */
	protected abstract class HandShaking {

		protected TCPConnection tcpkRouterConnection;

		public HandShaking(TCPConnection tcpkRouterConnection) {
			this.tcpkRouterConnection = tcpkRouterConnection;
		}

		public abstract void handShake(String data);
	}
}
