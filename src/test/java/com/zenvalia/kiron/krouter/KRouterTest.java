/*
 * Drives the shared KRouter directly, without network peers, using TestConnection objects that
 * record the packets they are sent and how often they are closed. It covers KIP assignment by
 * VDHCP, routing by destination KIP, the "connection closed" reply for undeliverable packets and
 * its loop guard, and dropping a TCP client whose first line is not a KIP line. It also covers the
 * order of router and connection-state events, and the different effects of registering again
 * versus replacing a connection. Registrations pile up across tests, so each test works with fresh
 * KIPs from VDHCP.
 */
package com.zenvalia.kiron.krouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenvalia.kiron.TestNetwork;
import com.zenvalia.kiron.kvn.KRouterConnection;
import com.zenvalia.kiron.kvn.LocalKRouterConnection;
import com.zenvalia.kiron.kvn.Packet;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Registration, routing and events of the KRouter, with connections that record what reaches them.
 */
public class KRouterTest {

	/**
	 * The router is a singleton shared by all tests of this class, so state left by one test is
	 * visible to the next.
	 */
	private static KRouter router;

	@BeforeClass
	public static void startKRouter() throws Exception {
		TestNetwork.startKRouter(new Properties());
		router = KRouter.getInstance();
	}

	/**
	 * Records every router event and every connection-state event as one string, in arrival order,
	 * so a test can compare the whole sequence at once.
	 */
	static class EventCounter implements KRouterListener, KRouterConnectionStateListener {
		List events = new ArrayList();
		public void newUser(String kIP) {
			events.add("newUser " + kIP);
		}
		public void userKipChanged(String oldKip, String kIP) {
			events.add("changed " + oldKip + " " + kIP);
		}
		public void newConnection(KRouterConnection krouterConnection) {
			events.add("new " + krouterConnection.getConnectionInformation().getKIP());
		}
		public void connectionClosed(KRouterConnection krouterConnection) {
			events.add("closed " + krouterConnection.getConnectionInformation().getKIP());
		}
	}

	/**
	 * VDHCP picks a free KIP for the IP, and registering the recording connection under it makes
	 * that KIP routable.
	 */
	private TestConnection register() {
		String kip = router.VDHCP("10.0.0.1");
		TestConnection connection = new TestConnection(kip);
		router.registerConnection("10.0.0.1", kip, connection);
		return connection;
	}

	@Test
	public void vdhcpGivesFreeKipsAndPacketsAreRouted() {
		String kip = router.VDHCP("10.0.0.1");
		assertTrue(Integer.parseInt(kip) > 0);
		// VDHCP only picks a KIP; nothing is registered under it until registerConnection.
		assertFalse(router.connectionExists(kip));

		TestConnection a = register();
		TestConnection b = register();
		assertNotEquals(a.information.getKIP(), b.information.getKIP());
		assertTrue(router.getAllConnectionInformation().contains(a.information));
		assertTrue(router.getAllConnectionInformation().contains(b.information));
		assertSame(b.information, KRouter.getConnectionInformation(b.information.getKIP()));

		// A packet arriving on a's listener is delivered to the connection whose KIP is its
		// destination, with a's KIP kept as its source.
		a.listener.packetReceived(new Packet(a.information.getKIP(), b.information.getKIP(), "c1", "hi"));
		assertEquals("hi", b.last().getMsg());
		assertEquals(a.information.getKIP(), b.last().getSourceHost());
	}

	@Test
	public void undeliverablePacketsAreAnsweredConnectionClosed() {
		TestConnection a = register();
		TestConnection b = register();
		String kipA = a.information.getKIP();

		// No connection has KIP "404", so the router replies to the sender with "connection
		// closed", using the missing KIP as source and the same communication ID.
		a.listener.packetReceived(new Packet(kipA, "404", "c2", "hi"));
		assertEquals("connection closed", a.last().getMsg());
		assertEquals("404", a.last().getSourceHost());
		assertEquals("c2", a.last().getCommunicationID());

		// b is registered but refuses delivery, which gets the same "connection closed" reply,
		// sourced from b's KIP.
		b.delivers = false;
		a.listener.packetReceived(new Packet(kipA, b.information.getKIP(), "c3", "hi"));
		assertEquals("connection closed", a.last().getMsg());
		assertEquals(b.information.getKIP(), a.last().getSourceHost());
	}

	@Test
	public void aTcpClientThatSendsNoKipLineIsDropped() throws Exception {
		// The router's TCP listener expects a KIP line first; "hello" is not one, so the router
		// closes the socket and read returns -1. The 5 s timeout fails the test instead of hanging
		// if the router keeps the socket open.
		Socket client = new Socket("localhost", Integer.parseInt(KRouterProperties.getProperty("KRouter.port", null)));
		client.setSoTimeout(5000);
		client.getOutputStream().write("hello\n".getBytes("UTF-8"));
		assertEquals(-1, client.getInputStream().read());
		client.close();
	}

	@Test
	public void connectionClosedIsNeverAnswered() {
		TestConnection a = register();
		int sent = a.sent.size();
		// A "connection closed" message to a missing KIP gets no reply, so two closed ends cannot
		// send replies back and forth forever.
		a.listener.packetReceived(new Packet(a.information.getKIP(), "404", "c4", "connection closed"));
		// neither end registered: no answer may go round between them
		a.listener.packetReceived(new Packet("405", "406", "c5", "hi"));
		assertEquals(sent, a.sent.size());
	}

	@Test
	public void listenersHearEachEventOnce() {
		EventCounter counter = new EventCounter();
		router.addKRouterListener(counter);
		try {
			router.notifyNewKip("11");
			router.notifyKipChanged("11", "12");
			TestConnection a = register();
			String kipA = a.information.getKIP();
			router.addKrouterConnectionStateListener(kipA, counter);
			// The counter listens both to the router and to kipA's state, and two "closed kipA"
			// entries are expected while a.closes stays 1, so the second removal does not close a
			// again.
			router.removeConnection(a);
			router.removeConnection(a);
			assertFalse(router.connectionExists(kipA));

			// a browser whose lease lapsed, as the lease reaper reports it
			BrowserKRouterConnection browser = new BrowserKRouterConnection(new ConnectionInformation("10.0.0.2", "21", true, "en", "Linux", "Firefox", "http"));
			router.registerConnection("10.0.0.2", "21", browser);
			// objectDisposed removes the browser connection as a lapsed lease would, giving
			// "closed 21" after "new 21".
			router.objectDisposed(browser);

			// a local peer closing itself
			LocalKRouterConnection local = new LocalKRouterConnection("22", null);
			// Creating the local connection is enough to register KIP "22", and its own close
			// removes it.
			assertTrue(router.connectionExists("22"));
			local.close();
			assertFalse(router.connectionExists("22"));

			// The KIPs "11" and "12" only appear in the notify events, since no connection is
			// registered under them.
			List expected = new ArrayList();
			expected.add("newUser 11");
			expected.add("changed 11 12");
			expected.add("new " + kipA);
			expected.add("closed " + kipA);
			expected.add("closed " + kipA);
			expected.add("new 21");
			expected.add("closed 21");
			expected.add("new 22");
			expected.add("closed 22");
			assertEquals(expected, counter.events);
			assertEquals(1, a.closes);
		} finally {
			// The listener is removed in finally because the router outlives this test.
			router.removeKRouterListener(counter);
		}
	}

	@Test
	public void registeringAKipAgainClosesTheOldConnectionAndReplaceTellsNoListener() {
		TestConnection a = register();
		String kip = a.information.getKIP();
		TestConnection again = new TestConnection(kip);
		// Registering a second connection under a KIP already in use closes the old connection and
		// puts the new one in its place.
		router.registerConnection("10.0.0.1", kip, again);
		assertEquals(1, a.closes);
		assertSame(again, router.getConnection(kip));

		EventCounter counter = new EventCounter();
		router.addKRouterListener(counter);
		BrowserKRouterConnection browser = new BrowserKRouterConnection(again.information);
		// replaceConnection also closes the previous connection, but unlike registerConnection it
		// sends no event to router listeners.
		router.replaceConnection("10.0.0.1", kip, browser);
		router.removeKRouterListener(counter);
		assertEquals(1, again.closes);
		assertSame(browser, router.getConnection(kip));
		assertTrue(counter.events.isEmpty());
	}
}
