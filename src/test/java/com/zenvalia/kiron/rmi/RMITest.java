/*
 * Runs remote method calls between this JVM and a server peer in a child Java process that
 * startPeers launches and waits on until it prints "ready". This JVM is a TCP peer whose KIP comes
 * from VDHCP. The nested RemoteObject classes are the modules called on either side, and each
 * XProxy extends CallingProxy, which derives the module name from its own class name. Serializable
 * classes such as Holder and Shape check copying by value, while RemoteObject arguments and
 * results travel as proxies. The static client and peers are shared by all tests, and a test that
 * lowers the timeout restores it in finally.
 */
package com.zenvalia.kiron.rmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvalia.kiron.KironRuntimeProxy;
import com.zenvalia.kiron.Peer;
import com.zenvalia.kiron.TestNetwork;
import com.zenvalia.kiron.Utils;
import com.zenvalia.kiron.exceptions.RuntimeKironException;
import com.zenvalia.kiron.rmi.concurrent.IMethodObserver;
import com.zenvalia.kiron.rmi.concurrent.RemoteObserver;
import com.zenvalia.kiron.rmi.exceptions.RemoteException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A client peer in this JVM calls the server peer of a server in its own process. The remote
 * classes and their proxies below are on both sides.
 */
public class RMITest {

	public static class Widget implements RemoteObject {
		private String name;

		public Widget(String name) {
			this.name = name;
		}
		public String name() {
			return name;
		}
		public static int twice(int value) {
			return 2 * value;
		}
		public static short smaller(short a, short b) {
			return (short) Math.min(a, b);
		}
		public static char next(char c) {
			return (char) (c + 1);
		}
		public static String nameOf(Widget widget) {
			return widget.name;
		}
		public static Holder echo(Holder holder) {
			return holder;
		}
		public static int sizeOf(Map map, String second, String third) {
			return ((List) map.get("a")).size();
		}
		/**
		 * This compares identity, not equality, so it is true only if the server rebuilt both keys
		 * as one Map object.
		 */
		public static boolean sameValues(Map map) {
			return map.get("a") == map.get("b") && map.get("a") instanceof Map;
		}
		public static void fail(String message) {
			throw new IllegalStateException(message);
		}
		/**
		 * QuotaException extends RemoteException, and the test expects it back on the client with
		 * its own type and message.
		 */
		public static void overQuota() {
			throw new QuotaException("quota reached");
		}
	}

	/**
	 * A fault of this type comes back to the caller as a QuotaException with its message intact,
	 * not as a generic invocation error.
	 */
	public static class QuotaException extends RemoteException {
		public QuotaException(String message) {
			super(message);
		}
	}

	/** Shared by every host, so it travels by reference. */
	public static class Board implements RemoteObject {
		/**
		 * There is one instance per JVM, so every host that calls shared() on the server reaches
		 * the same board.
		 */
		private static Board shared = new Board();
		private String text = "";

		public static Board shared() {
			return shared;
		}
		public void write(String text) {
			this.text = text;
		}
		public String read() {
			return text;
		}
		/**
		 * This method does nothing; only the observer test watches calls to it.
		 */
		public void ring(String who) {
		}
		/**
		 * The listener argument is a proxy back to the client, and send calls hear there without
		 * waiting for an answer.
		 */
		public void tell(NoteListenerProxy listener, String note) {
			listener.send("hear", note);
		}
	}

	/** Lives on the client; the server calls it back. */
	public static class NoteListener implements RemoteObject {
		/**
		 * A queue lets the test wait, with a timeout, for a callback that arrives asynchronously.
		 */
		LinkedBlockingQueue notes = new LinkedBlockingQueue();

		public void hear(String note) {
			notes.add(note);
		}
	}

	public static class Mill implements MultiThreadedServiceRemoteObject {
		/**
		 * The latch is static and counted down only once, so after the first release every later
		 * grind in this JVM returns at once.
		 */
		private static CountDownLatch released = new CountDownLatch(1);
		private static int ground = 0;

		public void grind() throws InterruptedException {
			released.await(5, TimeUnit.SECONDS);
			synchronized (Mill.class) {
				// Several grinds can finish together, so the count is updated under the class lock
				// that ground() also reads through.
				ground++;
			}
		}
		public static void release() {
			released.countDown();
		}
		public static synchronized int ground() {
			return ground;
		}
	}

	public static class Studio extends ServerCentricApp implements RemoteObject {
		public void run() {
		}
		/**
		 * This returns the host of the RMI client the app was started with; the test expects the
		 * calling peer's KIP.
		 */
		public String audience() {
			return getRMIClient().getHost();
		}
	}

	/**
	 * Shape is a TypedSerializable, so a Circle stored in a Shape field comes back as a Circle.
	 */
	public static class Shape implements TypedSerializable {
		private String label;

		public String getLabel() {
			return label;
		}
		public void setLabel(String label) {
			this.label = label;
		}
	}

	public static class Circle extends Shape {
		private double radius;

		public double getRadius() {
			return radius;
		}
		public void setRadius(double radius) {
			this.radius = radius;
		}
	}

	public static class Unreadable implements Serializable {
		/**
		 * The getter throws, so writing this object as a parameter fails on the client with a
		 * serialization fault before the call goes out.
		 */
		public String getValue() {
			throw new IllegalStateException("unreadable");
		}
	}

	/**
	 * Holder covers the value kinds checked in valuesTravelByValue: primitives, short, Date, List,
	 * Map, int[], a subclass behind a Shape field, and a cycle through partner.
	 */
	public static class Holder implements Serializable {
		private String name;
		private int count;
		private short small;
		private boolean flag;
		private Date when;
		private List items;
		private Map table;
		private int[] numbers;
		private Shape shape;
		private Holder partner;

		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public int getCount() {
			return count;
		}
		public void setCount(int count) {
			this.count = count;
		}
		public short getSmall() {
			return small;
		}
		public void setSmall(short small) {
			this.small = small;
		}
		public boolean isFlag() {
			return flag;
		}
		public void setFlag(boolean flag) {
			this.flag = flag;
		}
		public Date getWhen() {
			return when;
		}
		public void setWhen(Date when) {
			this.when = when;
		}
		public List getItems() {
			return items;
		}
		public void setItems(List items) {
			this.items = items;
		}
		public Map getTable() {
			return table;
		}
		public void setTable(Map table) {
			this.table = table;
		}
		public int[] getNumbers() {
			return numbers;
		}
		public void setNumbers(int[] numbers) {
			this.numbers = numbers;
		}
		public Shape getShape() {
			return shape;
		}
		public void setShape(Shape shape) {
			this.shape = shape;
		}
		public Holder getPartner() {
			return partner;
		}
		public void setPartner(Holder partner) {
			this.partner = partner;
		}
	}

	/** Calls the module named by the proxy's class, less "Proxy". */
	public abstract static class CallingProxy extends RemoteObjectProxy {
		public CallingProxy(RMIClient rmiClient, int reference) {
			super(rmiClient, reference);
		}
		/**
		 * For example, com.zenvalia.kiron.rmi.RMITest$WidgetProxy yields
		 * com.zenvalia.kiron.rmi.RMITest$Widget, the nested class's binary name.
		 */
		private String module() {
			return getClass().getName().substring(0, getClass().getName().length() - "Proxy".length());
		}
		/**
		 * This blocks in getResult until the answer arrives and converts it to resultType. Faults
		 * surface as exceptions thrown from getResult.
		 */
		Object call(String method, Class resultType, Object... params) {
			FutureObject result = new FutureObject(resultType);
			rmiClient.remoteMethod(module(), reference, method, params, result);
			return result.getResult();
		}
		/**
		 * Without a FutureObject, nothing waits for or receives an answer.
		 */
		void send(String method, Object... params) {
			rmiClient.remoteMethod(module(), reference, method, params, null);
		}
	}

	public static class WidgetProxy extends CallingProxy {
		public WidgetProxy(RMIClient rmiClient, int reference) {
			super(rmiClient, reference);
		}
	}

	public static class BoardProxy extends CallingProxy {
		public BoardProxy(RMIClient rmiClient, int reference) {
			super(rmiClient, reference);
		}
	}

	public static class NoteListenerProxy extends CallingProxy {
		public NoteListenerProxy(RMIClient rmiClient, int reference) {
			super(rmiClient, reference);
		}
	}

	public static class MillProxy extends CallingProxy {
		public MillProxy(RMIClient rmiClient, int reference) {
			super(rmiClient, reference);
		}
	}

	public static class StudioProxy extends CallingProxy {
		public StudioProxy(RMIClient rmiClient, int reference) {
			super(rmiClient, reference);
		}
	}

	private static Process server;
	private static Properties peers = new Properties();
	private static RMIClient client;
	/**
	 * ModuleManager.STATIC as the reference targets Widget's static methods instead of an
	 * instance.
	 */
	private static WidgetProxy widgetStatics;

	@BeforeClass
	public static void startPeers() throws Exception {
		// The child gets a free port as its argument. Reading its first line blocks until the
		// server reports that it is ready.
		String port = "" + TestNetwork.freePort();
		server = TestNetwork.java(TestNetwork.class.getName(), new String[] { port });
		assertEquals("ready", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());

		peers.put("connectionType", "tcp");
		peers.put("KIP", "VDHCP");
		peers.put("KRouter.IP", "localhost");
		peers.put("KRouter.port", port);
		// This bounds each wait for an answer; anUnansweredCallFailsAfterOneTimeout lowers it
		// temporarily.
		peers.put("remoting.timeout", "5000");
		Peer.initialize(peers);
		// This client talks to the server peer, KIP "0".
		client = RMIServer.getInstance().getRMIClient("0");
		widgetStatics = new WidgetProxy(client, ModuleManager.STATIC);
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	private WidgetProxy newWidget(Object[] params) {
		// The client picks the reference that names the new remote instance; every later call
		// through the proxy uses it.
		int reference = Utils.positiveRandom();
		client.newRemoteInstance(Widget.class.getName(), reference, params);
		return new WidgetProxy(client, reference);
	}

	/**
	 * This returns the RemoteException the call raises. A call that succeeds fails the test with
	 * an AssertionError.
	 */
	private RemoteException fault(CallingProxy proxy, String method, Object... params) {
		try {
			proxy.call(method, Object.class, params);
		} catch (RemoteException e) {
			return e;
		}
		throw new AssertionError("no fault");
	}

	@Test
	public void remoteInstanceStaticCallCallbackAndDelete() throws Exception {
		WidgetProxy widget = newWidget(new Object[] { "w1" });
		assertEquals("w1", widget.call("name", String.class));
		assertEquals(42, widgetStatics.call("twice", int.class, 21));

		final LinkedBlockingQueue outcomes = new LinkedBlockingQueue();
		AsyncCallback callback = new AsyncCallback() {
			public void onSuccess(Object result) {
				outcomes.add(result);
			}
			public void onFailure(Throwable caught) {
				outcomes.add(caught);
			}
		};
		// With a callback attached, the outcome goes to onSuccess or onFailure, and both feed the
		// outcomes queue.
		client.remoteMethod(Widget.class.getName(), -1, "twice", new Object[] { 5 }, new FutureObject(int.class, callback));
		assertEquals(10, outcomes.poll(5, TimeUnit.SECONDS));
		client.remoteMethod(Widget.class.getName(), -1, "fail", new Object[] { "late" }, new FutureObject(void.class, callback));
		assertTrue(outcomes.poll(5, TimeUnit.SECONDS) instanceof RemoteException);

		// A deleted instance, or one never made, answers null
		widget.delete();
		// The deleted instance and the never-created reference 12345 both answer null rather than
		// a fault.
		assertNull(widget.call("name", String.class));
		assertNull(new WidgetProxy(client, 12345).call("name", String.class));

		// After bind("0"), the bound RMI client is the very object already held in client.
		Remoting.bind("0");
		assertSame(client, Remoting.getBindedRMIClient());
	}

	@Test
	public void faultsComeBackAsRemoteExceptions() {
		assertTrue(fault(widgetStatics, "fail", "broken").getMessage().startsWith("Error invoking method: fail"));
		RemoteException quota = fault(widgetStatics, "overQuota");
		assertTrue(quota instanceof QuotaException);
		assertEquals("quota reached", quota.getMessage());
		assertTrue(fault(widgetStatics, "nosuch").getMessage().startsWith("Method: nosuch - do not exists"));
		// A wrong argument count gets the same message as a missing method, so the lookup matches
		// on the number of parameters as well as the name.
		assertTrue(fault(widgetStatics, "twice", 1, 2).getMessage().startsWith("Method: twice - do not exists"));

		// A call that cannot be written, or whose answer cannot be read, fails at once
		assertTrue(fault(widgetStatics, "twice", new Unreadable()).getMessage().startsWith("ValueType Serialization"));
		try {
			// The server returns a String, which cannot be read as an int, so the fault is raised
			// while the client unmarshals the response.
			newWidget(new Object[] { "w4" }).call("name", int.class);
			fail("a name was read as a number");
		} catch (RemoteException e) {
			assertTrue(e.getMessage().startsWith("Unmarshaling response"));
		}

		FutureObject denied = new FutureObject(long.class);
		// java.lang.System is no RemoteObject, so the server refuses the module by name.
		client.remoteMethod("java.lang.System", -1, "currentTimeMillis", new Object[0], denied);
		try {
			denied.getResult();
			fail("a class that is not a RemoteObject was called");
		} catch (RemoteException e) {
			assertEquals("Module: java.lang.System - permission denied", e.getMessage());
		}
	}

	@Test
	public void newInstanceWithAWrongArgumentCountMakesNoInstance() {
		// Widget has only a one-argument constructor. Three arguments create no instance, so later
		// calls answer null.
		WidgetProxy widget = newWidget(new Object[] { "w2", "extra", "more" });
		assertNull(widget.call("name", String.class));
	}

	@Test
	public void valuesTravelByValue() {
		Holder holder = new Holder();
		holder.setName("h");
		holder.setCount(3);
		holder.setSmall((short) 7);
		holder.setFlag(true);
		holder.setWhen(new Date(1234567890L));
		Circle circle = new Circle();
		circle.setLabel("c");
		circle.setRadius(1.5);
		List items = new ArrayList();
		items.add(circle);
		// The same circle is added twice; assertSame below checks that the copy keeps it as one
		// object.
		items.add(circle);
		items.add("text");
		items.add(new Date(5));
		holder.setItems(items);
		Map table = new HashMap();
		table.put("one", 1);
		table.put("day", new Date(6));
		table.put("ratio", 2.5);
		holder.setTable(table);
		holder.setNumbers(new int[] { 4, 5 });
		holder.setShape(circle);
		// The holder refers to itself, and the copy must keep that cycle.
		holder.setPartner(holder);

		Holder copy = (Holder) widgetStatics.call("echo", Holder.class, holder);
		assertEquals("h", copy.getName());
		assertEquals(3, copy.getCount());
		assertEquals(7, copy.getSmall());
		assertTrue(copy.isFlag());
		assertEquals(new Date(1234567890L), copy.getWhen());
		assertEquals(4, copy.getItems().size());
		assertSame(copy.getItems().get(0), copy.getItems().get(1));
		assertEquals("text", copy.getItems().get(2));
		assertEquals(new Date(5), copy.getItems().get(3));
		assertEquals(table, copy.getTable());
		assertArrayEquals(new int[] { 4, 5 }, copy.getNumbers());
		assertEquals(1.5, ((Circle) copy.getShape()).getRadius(), 0);
		assertEquals("c", copy.getShape().getLabel());
		assertSame(copy, copy.getPartner());

		// The short and char results check that narrow primitives come back with their own types.
		assertEquals((short) 3, widgetStatics.call("smaller", short.class, (short) 3, (short) 9));
		assertEquals('b', widgetStatics.call("next", char.class, 'a'));
	}

	@Test
	public void forwardReferencesResolveOnce() {
		// Sent in this order, "a" refers forward to "b" once the server reads the keys as org.json orders them
		Map inner = new HashMap();
		// inner is reachable twice, under "b" and inside the list under "a", so only one
		// occurrence can carry the map and the other must be a reference to it.
		inner.put("k", "v");
		Map map = new LinkedHashMap();
		map.put("b", inner);
		List list = new ArrayList();
		list.add(inner);
		map.put("a", list);
		assertEquals(1, widgetStatics.call("sizeOf", int.class, map, "second", "third"));

		Map twice = new LinkedHashMap();
		twice.put("b", inner);
		twice.put("a", inner);
		// Both keys hold the same inner map, so sameValues is true only if the server resolved
		// them to one object.
		assertEquals(Boolean.TRUE, widgetStatics.call("sameValues", boolean.class, twice));
	}

	@Test
	public void objectsTravelByReference() throws Exception {
		// A proxy of the client's own remote instance goes back as that instance
		WidgetProxy widget = newWidget(new Object[] { "w3" });
		// nameOf receives the real Widget on the server, which is why it can read the private name
		// field.
		assertEquals("w3", widgetStatics.call("nameOf", String.class, widget));

		// The server's shared board comes as a proxy; the client's listener goes as one and is called back
		BoardProxy board = (BoardProxy) new BoardProxy(client, ModuleManager.STATIC).call("shared", Object.class);
		NoteListener listener = new NoteListener();
		// listener is a plain local object. Passed as an argument, it becomes callable from the
		// server, and tell reaches hear on the client.
		board.call("tell", void.class, listener, "hello");
		assertEquals("hello", listener.notes.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void aLockRefusesOtherHostsAndObserversHearCalls() throws Exception {
		// beta is a second TCP peer in this JVM on the same router port, so it calls as a
		// different host.
		TestNetwork.startTCPPeer(peers, "beta", Integer.parseInt(peers.getProperty("KRouter.port")));

		BoardProxy board = (BoardProxy) new BoardProxy(client, ModuleManager.STATIC).call("shared", Object.class);
		// The same reference through beta's client reaches the same shared board from the other
		// host.
		BoardProxy betaBoard = new BoardProxy(RMIServer.getInstance("beta").getRMIClient("0"), board.getReference());
		// Board declares no lock, unlock or addObserver method, yet the server handles these
		// calls. While board holds the lock, beta's write is refused.
		board.call("lock", void.class);
		assertTrue(fault(betaBoard, "write", "beta").getMessage().endsWith("is locked!"));
		board.call("write", void.class, "mine");
		board.call("unlock", void.class);
		betaBoard.call("write", void.class, "beta");
		assertEquals("beta", board.call("read", String.class));

		final LinkedBlockingQueue updates = new LinkedBlockingQueue();
		// The observer is told of ring calls from any host, with the parameters and the caller's
		// KIP.
		board.call("addObserver", void.class, "ring", new RemoteObserver(new IMethodObserver() {
			public void update(Object[] params, String ownerHost) {
				updates.add(ownerHost + " " + Arrays.asList(params));
			}
		}));
		betaBoard.call("ring", void.class, "bell");
		assertEquals(Peer.getKip("beta") + " [bell]", updates.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void multiThreadedVoidMethodsRunInThePool() throws Exception {
		int reference = Utils.positiveRandom();
		client.newRemoteInstance(Mill.class.getName(), reference, new Object[0]);
		MillProxy mill = new MillProxy(client, reference);
		// Each grind waits for the release: run inline, the next call could not arrive
		for (int i = 0; i < 3; i++)
			mill.call("grind", void.class);
		new MillProxy(client, ModuleManager.STATIC).call("release", void.class);
		// This waits for the pool's grinds to finish before counting, so ground reads 3 rather
		// than a partial count.
		new KironRuntimeProxy(client, ModuleManager.STATIC).waitForAllMultiThreadedTasks();
		assertEquals(3, new MillProxy(client, ModuleManager.STATIC).call("ground", int.class));
	}

	@Test
	public void serverCentricAppStartsUpWithItsClient() {
		int reference = Utils.positiveRandom();
		client.newRemoteInstance(Studio.class.getName(), reference, new Object[0]);
		assertEquals(Peer.getKip(), new StudioProxy(client, reference).call("audience", String.class));
	}

	@Test
	public void anUnansweredCallFailsAfterOneTimeout() {
		// The FutureObject below is never sent, so no answer can come, and the shorter timeout
		// keeps each wait brief.
		peers.put("remoting.timeout", "200");
		try {
			for (int i = 0; i < 3; i++) {
				long start = System.currentTimeMillis();
				try {
					new FutureObject(int.class).getResult();
					fail("answered");
				} catch (RuntimeKironException e) {
					assertEquals("RMI failed", e.getMessage());
				}
				long elapsed = System.currentTimeMillis() - start;
				// A window of 200 to 380 ms means each getResult waits out one timeout, not
				// several.
				assertTrue("" + elapsed, elapsed >= 200 && elapsed < 380);
			}
		} finally {
			peers.put("remoting.timeout", "5000");
		}
	}
}
