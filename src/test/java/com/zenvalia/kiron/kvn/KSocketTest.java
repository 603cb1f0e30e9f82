/*
 * Tests KVN sockets from end to end in one JVM. startPeers starts the server and a TCP peer
 * "alpha" once, then registers an echo service on port "7000" of KIP "0" that answers each message
 * with "echo:" plus the message. Each test opens client KSockets toward that service and collects
 * the replies through listen. It waits with bounded polls or TestNetwork.await. The static
 * accepted list is filled by the service's accept callback and shared across tests, so a test
 * reads its last element as the server side of the connection it just opened.
 */
package com.zenvalia.kiron.kvn;

import static com.zenvalia.kiron.TestNetwork.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zenvalia.kiron.Peer;
import com.zenvalia.kiron.TestNetwork;
import com.zenvalia.kiron.krouter.KRouter;
import com.zenvalia.kiron.krouter.TestConnection;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * KVN sockets between the server peer (KIP "0") and a TCP peer, through the KRouter.
 */
public class KSocketTest {

	/**
	 * It is written by the accept callback and read by the tests, hence the synchronized wrapper.
	 * It only grows, so its size taken before a reconnect works as a counter of new connections.
	 */
	private static final List accepted = Collections.synchronizedList(new ArrayList());
	/**
	 * This is the configuration returned by startServer. Tests put keys into it to change how
	 * peers and connections made later behave, and the attempts test removes its key again in
	 * finally.
	 */
	private static Properties peers;

	@BeforeClass
	public static void startPeers() throws Exception {
		peers = TestNetwork.startServer();
		TestNetwork.startTCPPeer(peers, "alpha");

		// An echo service on the server peer
		KServerSocket server = new KServerSocket("7000");
		server.setConnectionListenner(new IConnectionListener() {
			public void accept(KSocket socket) {
				accepted.add(socket);
				socket.addSocketListener(new ISocketListener() {
					public void dataReceived(KSocket receiver) {
						// The reply goes out on the accepted socket itself, so it returns to
						// whichever peer opened that socket.
						receiver.send("echo:" + receiver.getReceivedMessage());
					}
				});
			}
		});
	}

	/**
	 * The listener queues every received message, so a test can wait for a reply with a timed poll
	 * instead of sleeping.
	 */
	private static LinkedBlockingQueue listen(KSocket socket) {
		final LinkedBlockingQueue received = new LinkedBlockingQueue();
		socket.addSocketListener(new ISocketListener() {
			public void dataReceived(KSocket receiver) {
				received.add(receiver.getReceivedMessage());
			}
		});
		return received;
	}

	@Test
	public void tcpPeerConnectsSendsAndReceives() throws Exception {
		KSocket client = new KSocket("alpha", "0", "7000");
		LinkedBlockingQueue received = listen(client);
		client.send("hello");
		assertEquals("echo:hello", received.poll(5, TimeUnit.SECONDS));
		// The server-side socket's destination is alpha's KIP, which shows that the connection
		// reached the service from that peer.
		assertEquals(Peer.getKip("alpha"), ((KSocket) accepted.get(accepted.size() - 1)).getDestinationHost());
	}

	@Test
	public void clientSocketsFromTheServerSideConstructorsConnect() throws Exception {
		KSocket own = new KSocket("0", "7000", false);
		LinkedBlockingQueue received = listen(own);
		own.send("self");
		assertEquals("echo:self", received.poll(5, TimeUnit.SECONDS));

		KSocket named = new KSocket("alpha", "0", "7000", false);
		received = listen(named);
		named.send("named");
		assertEquals("echo:named", received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void aNamedLocalPeerGetsItsOwnPackets() throws Exception {
		// Declaring gamma local with KIP 77 makes this client use the local connection type
		// instead of TCP. The echo shows that packets still reach the service and come back.
		peers.put("gamma.connectionType", "local");
		peers.put("gamma.KIP", "77");
		KSocket client = new KSocket("gamma", "0", "7000");
		LinkedBlockingQueue received = listen(client);
		client.send("local");
		assertEquals("echo:local", received.poll(5, TimeUnit.SECONDS));
	}

	@Test(timeout = 10000)
	public void aRouterThatNeverGivesAKipFailsEachAttempt() throws Exception {
		// Port 0 takes any free port. Nothing ever accepts or writes on this socket, so the VDHCP
		// request for a KIP gets no answer.
		ServerSocket silent = new ServerSocket(0);
		// A single attempt keeps the failing connect inside the 10 second test timeout.
		peers.put("kvn.attempts", "1");
		try {
			TCPPeerConnection connection = new TCPPeerConnection("localhost", silent.getLocalPort(), "VDHCP");
			assertFalse(connection.getConnectionInformation().isConnected());
			connection.close();
		} finally {
			peers.remove("kvn.attempts");
			silent.close();
		}
	}

	@Test
	public void selfConnectionStaysInThePeer() throws Exception {
		KSocket client = new KSocket("0", "7000");
		LinkedBlockingQueue received = listen(client);
		KSocket serverSide = (KSocket) accepted.get(accepted.size() - 1);
		// The server side's ID is the client's ID prefixed with "_", which keeps the two ends of a
		// self-connection apart within the one peer.
		assertEquals("_" + client.getCommunicationID(), serverSide.getCommunicationID());
		client.send("hi");
		assertEquals("echo:hi", received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void unknownSocketIsClosedAndTheClientReconnects() throws Exception {
		final KSocket client = new KSocket("alpha", "0", "7000");
		LinkedBlockingQueue received = listen(client);
		client.send("a");
		assertEquals("echo:a", received.poll(5, TimeUnit.SECONDS));
		final String firstCID = client.getCommunicationID();
		int connections = accepted.size();

		// The server forgets the peer's sockets: the next packet is answered "socket closed"
		SocketManager.getInstance().removeKSockets(Peer.getKip("alpha"));
		client.send("b");
		// On "socket closed" the client reconnects. The echo service accepts exactly one more
		// socket, and the client ends up open under a new communication ID.
		await(() -> accepted.size() == connections + 1 && !client.isClosed());
		assertNotEquals(firstCID, client.getCommunicationID());
		client.send("c");
		assertEquals("echo:c", received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void unknownKipClosesTheSocket() throws Exception {
		final KSocket client = new KSocket("alpha", "123", "7000");
		// With auto-reconnect off, the close caused by KIP "123" having no connection stays
		// observable.
		client.setAutoReconnect(false);
		client.send("anyone?");
		await(() -> client.isClosed());
	}

	@Test
	public void socketClosedIsNotAnswered() throws Exception {
		// A peer at KIP "x" that only records what reaches it
		TestConnection peer = new TestConnection("x");
		KRouter.getInstance().registerConnection("test", "x", peer);

		// Calling the installed listener delivers the packet as if x had sent it. The unknown
		// socket "nobody" gets one "socket closed" reply that carries that ID.
		peer.listener.packetReceived(new Packet("x", "0", "nobody", "data"));
		assertEquals(1, peer.sent.size());
		assertEquals("socket closed", peer.last().getMsg());
		assertEquals("nobody", peer.last().getCommunicationID());

		// Neither "socket closed" nor "connection closed" is answered, whether it arrives through
		// the listener or through dispatchPackets. This keeps two ends from answering each other's
		// close notices endlessly.
		peer.listener.packetReceived(new Packet("x", "0", "nobody", "socket closed"));
		peer.listener.packetReceived(new Packet("x", "0", "nobody", "connection closed"));
		SocketManager.getInstance().dispatchPackets(Arrays.asList(new Packet[] {
				new Packet("x", "0", "nobody", "socket closed"), new Packet("x", "0", "nobody", "connection closed") }));
		assertEquals(1, peer.sent.size());
	}
}
