/*
 * Starts, drops and closes peers attached to one KRouter in this JVM: the local server peer with
 * KIP "0" and TCP peers named alpha to epsilon. The tests check that KIPs are assigned by VDHCP,
 * and that a dropped peer reconnects under the same KIP. They also check that a peer closed on
 * purpose stays away, that the connected flag clears when a fake KRouter hangs up, and how an
 * unreachable KRouter is handled with and without auto reconnect. All peers share one properties
 * object, so tests that add keys remove them in finally.
 */
package com.zenvalia.kiron;

import static com.zenvalia.kiron.TestNetwork.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvalia.kiron.krouter.KRouter;
import com.zenvalia.kiron.krouter.KRouterListener;
import com.zenvalia.kiron.kvn.KRouterConnection;
import com.zenvalia.kiron.kvn.exceptions.RuntimeKSocketException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server peer (local, KIP "0") and named TCP peers joined to one KRouter.
 */
public class PeerTest {

	private static Properties peers;

	@BeforeClass
	public static void startPeers() throws Exception {
		// The server peer and alpha are started once for the whole class; later tests add beta to
		// epsilon to the same shared properties.
		peers = TestNetwork.startServer();
		TestNetwork.startTCPPeer(peers, "alpha");
	}

	private static boolean connected(String peerName) {
		return Peer.getKRouterConnection(peerName).getConnectionInformation().isConnected();
	}

	@Test
	public void localServerPeerIsConnectedWithKipZero() {
		assertEquals("0", Peer.getKip());
		assertTrue(Peer.isConnected());
		assertTrue(KRouter.getInstance().connectionExists("0"));
	}

	@Test
	public void tcpPeerGetsAKipAndReconnectsWhenDropped() throws Exception {
		final String kip = Peer.getKip("alpha");
		assertNotEquals("VDHCP", kip);
		// The "VDHCP" placeholder is replaced by a numeric KIP greater than zero.
		assertTrue(Integer.parseInt(kip) > 0);
		assertTrue(connected("alpha"));
		final KRouterConnection dropped = KRouter.getInstance().getConnection(kip);
		assertEquals("tcp", dropped.getConnectionInformation().getType());

		final int[] closed = new int[1];
		KRouter.getInstance().addKRouterListener(new KRouterListener() {
			public void newUser(String kIP) {
			}
			public void userKipChanged(String oldKip, String kIP) {
			}
			public void newConnection(KRouterConnection krouterConnection) {
			}
			public void connectionClosed(KRouterConnection krouterConnection) {
				closed[0]++;
			}
		});
		// Removing the connection on the router side acts as a drop that alpha did not ask for, so
		// it is expected to reconnect.
		KRouter.getInstance().removeConnection(dropped);

		// The peer comes back under its own KIP, and the removal was told once
		await(() -> KRouter.getInstance().getConnection(kip) != null && KRouter.getInstance().getConnection(kip) != dropped);
		// The new connection under the same KIP is a different object, so alpha reconnected and
		// kept its KIP rather than getting a new one.
		assertEquals(kip, Peer.getKip("alpha"));
		// The listener stays registered after this test; the count is read here, right after the
		// one removal.
		assertEquals(1, closed[0]);
	}

	@Test
	public void closedTcpPeerStaysDisconnected() throws Exception {
		TestNetwork.startTCPPeer(peers, "beta");
		final String kip = Peer.getKip("beta");
		assertTrue(KRouter.getInstance().connectionExists(kip));

		// Closing from the peer's side must end the connection for good, unlike the router-side
		// drop above.
		Peer.close("beta");
		assertFalse(connected("beta"));
		await(() -> !KRouter.getInstance().connectionExists(kip));
		// longer than kvn.timeout, the pause between reconnect attempts
		Thread.sleep(300);
		// Still absent after a pause longer than the reconnect interval, so the closed peer made
		// no reconnect attempt.
		assertFalse(KRouter.getInstance().connectionExists(kip));
		assertFalse(connected("beta"));
	}

	@Test
	public void connectedFlagClearsWhileTheKRouterIsAway() throws Exception {
		// A KRouter that answers the handshake, then goes away
		final ServerSocket krouter = new ServerSocket(0);
		// Acts as a KRouter for one client: it reads the handshake line, answers "KIP:4242",
		// closes the listening socket so nothing can connect again, and drops the connection after
		// 100 ms.
		Thread thread = new Thread() {
			public void run() {
				try {
					Socket socket = krouter.accept();
					new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
					PrintWriter writer = new PrintWriter(socket.getOutputStream());
					writer.println("KIP:4242");
					writer.flush();
					krouter.close();
					Thread.sleep(100);
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
		// This key is set only for gamma's start and removed in finally, so other peers started
		// from the shared properties do not see it.
		peers.put("kvn.attempts", "0");
		try {
			TestNetwork.startTCPPeer(peers, "gamma", krouter.getLocalPort());
			assertEquals("4242", Peer.getKip("gamma"));
			assertTrue(connected("gamma"));
			// After the fake KRouter hangs up, the connected flag must turn false even though the
			// peer keeps its KIP.
			await(() -> !connected("gamma"));
		} finally {
			peers.remove("kvn.attempts");
		}
	}

	@Test
	public void unreachableKRouterEndsTheAttemptsOrFailsWithoutAutoReconnect() throws Exception {
		// The port was free a moment ago and its socket is closed, so nothing is expected to
		// listen there.
		int nobody = TestNetwork.freePort();
		peers.put("kvn.attempts", "1");
		try {
			TestNetwork.startTCPPeer(peers, "delta", nobody);
			// With one attempt and the default reconnect setting, starting against no listener
			// returns without throwing and leaves the peer disconnected.
			assertFalse(connected("delta"));

			peers.put("tcp.autoReconnect", "false");
			try {
				// With tcp.autoReconnect set to false the same failure throws
				// RuntimeKSocketException instead.
				TestNetwork.startTCPPeer(peers, "epsilon", nobody);
				fail("connected to nobody");
			} catch (RuntimeKSocketException e) {
				assertEquals("TCP Peer connection failed", e.getMessage());
			}
		} finally {
			peers.remove("kvn.attempts");
			peers.remove("tcp.autoReconnect");
		}
	}
}
