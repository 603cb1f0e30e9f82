/*
 * Keeps a peer's TCP link to a KRouter. It opens the socket and trades a one-line KIP handshake,
 * then reads JSON packets line by line and hands each to the connection listener on a thread pool.
 * The constructor and the receiver's closeConnection both retry reConnect by the KVN attempts and
 * timeout properties. reConnect waits on connectionInformation until the receiver's first line
 * completes the handshake. Packets whose msg names newInstance, methodCall or connect run one at a
 * time per thread-and-source key; the rest run at once.
 */
package com.zenvalia.kiron.kvn;

import com.zenvalia.IdentityMap;
import com.zenvalia.ThreadPool;
import com.zenvalia.kiron.PeerProperties;
import com.zenvalia.kiron.krouter.ConnectionInformation;
import com.zenvalia.kiron.kvn.exceptions.RuntimeKSocketException;
import com.zenvalia.logging.VLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

public class TCPPeerConnection extends TCPConnection
{

	static VLogger logger = VLogger.getVLogger(TCPPeerConnection.class);

	/**
	 * Maps thread id plus source KIP to a LinkedList of ordered jobs; the head is the job running
	 * or about to run. Lookup and insertion lock the table.
	 */
	private final Hashtable threadQueues = new Hashtable();

	private int krouterPort;

	public TCPPeerConnection(final String krouterIP, final int krouterPort, final String kip)
	{
		connectionInformation = new ConnectionInformation(krouterIP, kip, true, "en-US", "JVM", "", "tcp");

		this.krouterPort = krouterPort;

		// Tries total attempts + 1: with 2, reConnect runs up to three times, sleeping one KVN
		// timeout after each failure; -1 retries without end, and 0 or any other negative stops
		// after the first failure.
		int atempts = PeerProperties.getKVNAttempts();
		// Connect...
		while (reConnect() == false)
		{
			// If we are trying...
			if (receiver == null || !receiver.isAlive())
			{
				// If AutoReconnect is disabled, close the KVN as it could not connect
				if (!PeerProperties.isTCPAutoReconnect())
					throw new RuntimeKSocketException("TCP Peer connection failed");

				// Wait for :timeout
				try
				{
					Thread.sleep(PeerProperties.getKVNTimeout());
				}
				catch (InterruptedException e)
				{
					logger.error(e);
				}
				// If we should try to reconnect (0 = 0 atempts, -1 = endless)
				if (atempts > 0)
				{
					atempts--;
					continue;
				}
				else if (atempts == -1)
				{
					continue;
				}
				else
				{
					break;
				}
			}
			// else, we are reconnected
			else
			{
				// reConnect also returns false while a receiver thread is alive, which is taken as
				// connected.
				break;
			}
		}
	}

	public String getThreadId()
	{
		return "" + IdentityMap.getId(Thread.currentThread());
	}

	/**
	 * Returns false on connect errors, on no handshake reply within one KVN timeout, or while a
	 * receiver is still alive; true otherwise.
	 */
	protected boolean reConnect()
	{
		// If connected...
		if (receiver != null && receiver.isAlive())
			return false;

		// Create socket, according data provided
		String krouterIP = connectionInformation.getIP();
		String kip = connectionInformation.getKIP();
		try
		{
			logger.debug("Connecting to KRouter:" + krouterIP + " KIP:" + kip);
			connectionSocket = new Socket(krouterIP, krouterPort);
			connectionSocket.setTcpNoDelay(true);
			connectionSocket.setKeepAlive(true);

			logger.debug("Connected to KRouter");

			handShaking = new HandShaking(this)
			{
				public void handShake(String message)
				{
					logger.debug("Handshaking msg received:" + message);
					// Takes the second colon-separated field as the KIP: 'KIP:abc' gives 'abc'; a
					// reply with no colon throws, which Receiver.run catches.
					String newKIP = message.split(":")[1];
					// Updates under the monitor reConnect waits on, so notifyAll wakes it with the
					// flag already set.
					synchronized (connectionInformation)
					{
						connectionInformation.setKIP(newKIP);
						connectionInformation.setConnected(true);
						connectionInformation.notifyAll();
					}
				}
			};

			receiver = new Receiver(this, connectionSocket.getInputStream());
			// Send/Receive Handshaking information.
			try
			{
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(connectionSocket.getOutputStream(), "UTF-8"));
				writer.println("KIP:" + kip);
				writer.flush();
				logger.debug("Handshaking msg sent: 'KIP:" + kip + "'");
				synchronized (connectionInformation)
				{
					// Interrupts are only logged. The reply is awaited for one KVN timeout; without it
					// this attempt fails, and the receiver ends with its socket.
					long deadline = System.currentTimeMillis() + PeerProperties.getKVNTimeout();
					// Testing the flag first catches a reply that came before this block; looping
					// to the deadline covers wakeups before connected is set.
					while (!connectionInformation.isConnected() && System.currentTimeMillis() < deadline)
					{
						try
						{
							connectionInformation.wait(PeerProperties.getKVNTimeout());
						}
						catch (InterruptedException e)
						{
							logger.error("Connecting to KRouter", e);
						}
					}
					if (!connectionInformation.isConnected())
					{
						// Drops the unanswered receiver, so the retry loops see no live receiver
						// and try again.
						receiver.running = false;
						receiver = null;
						connectionSocket.close();
						return false;
					}
				}
			}
			catch (IOException e)
			{
				logger.error("Sending handshaking msg");
			}
		}
		catch (ConnectException e)
		{
			logger.error("\n=============================================\n|     Could not connect - Server is down    |\n=============================================");
			return false;
		}
		catch (UnknownHostException e)
		{
			logger.error("Creating TCPKrouter connection", e);
			return false;
		}
		catch (IOException e)
		{
			logger.error("Creating TCPKrouter connection", e);
			return false;
		}
		return true;
	}

	/**
	 * Receiver class. This class receives data from the connected host.
	 */
	private class Receiver extends AbstractReceiver
	{

		/**
		 * Sized by the thread pool property; shut down when reading ends or the connection closes.
		 */
		private ThreadPool threadPool = new ThreadPool(PeerProperties.getThreadPoolSize());

		/**
		 * Constructor
		 * 
		 * @param tcpConnection
		 *            TCPConnection reference.
		 * @param inputStream
		 *            Stream to read.
		 */
		public Receiver(TCPPeerConnection tcpConnection, InputStream inputStream)
		{
			super(tcpConnection, inputStream);
		}

		/**
		 * Thread executor.
		 */
		public void run()
		{
			// handshaking...
			try
			{
				// The first line is always the handshake reply; packets are parsed only after it.
				String shakingMsg = reader.readLine();
				if (handShaking != null)
					handShaking.handShake(shakingMsg);
			}
			catch (Exception e)
			{
				// No reply, or one without a KIP: reConnect's wait runs out and fails this attempt,
				// so the connection is not closed and reconnected from here as well.
				logger.error("Handshaking", e);
				running = false;
			}

			// Read packets while running
			while (running)
			{
				try
				{
					String data = reader.readLine();
					if (data != null)
					{
						JSONObject packetJSON = new JSONObject(data);
						logger.debug("Packet received");

						// src, dst, CID and msg are required: getString throws JSONException when
						// one is absent, which closes the connection below.
						final Packet packet = new Packet(packetJSON.getString("src"), packetJSON.getString("dst"), packetJSON.getString("CID"), packetJSON.getString("msg"));

						String t;
						try
						{
							t = packetJSON.getString("thread");
						}
						catch (JSONException e1)
						{
							t = "";
						}

						LinkedList threadQueue;
						synchronized (threadQueues)
						{
							// The key joins thread and source: thread '7' from 'k1' gives '7k1';
							// packets without a thread share their source's key.
							if ((threadQueue = (LinkedList) threadQueues.get(t + packetJSON.getString("src"))) == null)
							{
								threadQueue = new LinkedList();
								threadQueues.put(t + packetJSON.getString("src"), threadQueue);
							}
						}

						Runnable job = new Runnable()
						{

							private Packet packet;

							private LinkedList threadQueue;

							public void run()
							{
								try
								{
									if (connectionListener != null)
									{
										connectionListener.packetReceived(packet);
									}
								}
								finally
								{
									// Whether the listener returns or throws, a queued job removes
									// itself and starts the next one in its list, so jobs of one
									// key run in arrival order; a job never queued finds nothing
									// to remove and starts nothing.
									synchronized (threadQueue)
									{
										if (threadQueue.remove(this))
											try
											{
												Runnable toExecute = (Runnable) threadQueue.getFirst();
												threadPool.run(toExecute);
											}
											catch (NoSuchElementException e)
											{
												logger.debug("No more jobs to execute: " + threadQueue.size());
											}
									}
								}
							}

							public Runnable init(LinkedList threadQueue, Packet packet)
							{
								this.threadQueue = threadQueue;
								this.packet = packet;
								return this;
							}

						}.init(threadQueue, packet);

						String msg = packetJSON.getString("msg");

						// Instance creation, method calls and connects run in order per thread and source
						if (msg == null || msg.indexOf("newInstance") != -1 || msg.indexOf("methodCall") != -1 || msg.indexOf("connect") != -1)
						{
							// Only a job added to an empty queue starts here; later ones are
							// started by the job before them. Deciding under the queue lock means
							// a finishing job and a new arrival never both start the new job, and
							// never both skip it.
							boolean start = false;
							synchronized (threadQueue)
							{
								if (threadQueue.isEmpty())
								{
									start = true;
									threadQueue.add(job);
								}
								else
								{
									threadQueue.add(job);
								}
							}

							if (start)
								threadPool.run(job);
						}
						else
						{
							threadPool.run(job);
						}
					}
					else
					{
						closeConnection();
						break;
					}
				}
				catch (SocketException e)
				{
					closeConnection();
					logger.debug("Socket closed");
				}
				catch (IOException e)
				{
					logger.error("Receiver", e);
					closeConnection();
				}
				catch (JSONException e)
				{
					logger.error("Receiver", e);
					closeConnection();
				}
			}
			threadPool.shutdown();
		}

		protected void closeConnection()
		{
			super.closeConnection();
			threadPool.shutdown();
			connectionInformation.setConnected(false);
			// After close() the peer stays disconnected, and close() still finds its receiver.
			if (closed)
				return;
			// Clears the outer receiver field, whose live value would make reConnect return false.
			receiver.interrupt();
			receiver = null;

			if (!PeerProperties.isTCPAutoReconnect())
				throw new RuntimeKSocketException("TCP Peer connection closed");
			// Counted as in the constructor: attempts + 1 tries, -1 for endless; when they run out
			// the method just returns.
			int attempts = PeerProperties.getKVNAttempts();
			// Try to reconnect...
			while (tcpkRouterConnection.reConnect() == false)
			{
				// If we are trying...
				if (receiver == null || !receiver.isAlive())
				{
					// Wait for :timeout
					try
					{
						Thread.sleep(PeerProperties.getKVNTimeout());
					}
					catch (InterruptedException e)
					{
						logger.error(e);
					}
					// If we should try to reconnect (0 = 0 atempts, -1 = endless)
					if (attempts > 0)
					{
						attempts--;
						continue;
					}
					else if (attempts == -1)
					{
						continue;
					}
					else
					{
						break;
					}
				}
				// else, we are reconnected
				else
				{
					break;
				}

			}
		}

	}
}
