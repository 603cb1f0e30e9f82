/*
 * Tests the lease manager's reaper against one shared server started once per class, with short
 * timeouts so lapses show within a test. Each test builds leased resources or a browser
 * connection, lets leases lapse, renew or get killed, and waits with await until disposal
 * callbacks and listener notifications arrive. The class-wide name ordering matters because
 * whenKilledEveryResourceIsDisposed kills the singleton lease manager, and any test running after
 * it would find no live reaper.
 */
package com.zenvalia.leasing;

import static com.zenvalia.kiron.TestNetwork.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvalia.kiron.Disposable;
import com.zenvalia.kiron.DisposableObjectListener;
import com.zenvalia.kiron.DisposableObjectManager;
import com.zenvalia.kiron.TestNetwork;
import com.zenvalia.kiron.krouter.BrowserKRouterConnection;
import com.zenvalia.kiron.krouter.ConnectionInformation;
import com.zenvalia.kiron.krouter.KRouter;
import com.zenvalia.kiron.kvn.KSocket;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The lease manager's reaper, every 50 ms, with the server peer and the KRouter it serves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LeaseTest {

	/**
	 * Runs once for the class, so all tests share one server and one lease manager.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		// A 100 ms browser connection timeout and a 50 ms reaper period let an unrenewed
		// connection lapse within a few reaper passes.
		Properties peers = new Properties();
		peers.put("browserKRouterConnection.timeout", "100");
		peers.put("leaserReaper.timeout", "50");
		TestNetwork.startServer(new Properties(), peers);
	}

	/**
	 * Each instance registers itself as its own listener, so disposed() counts the disposal and
	 * objectDisposed counts the notification sent to listeners.
	 */
	static class Resource extends LeasedResource implements DisposableObjectListener {
		volatile int disposals = 0;
		volatile int notifications = 0;

		Resource(long duration) {
			setDuration(duration);
			addListener(this);
		}
		public void disposed() {
			disposals++;
		}
		public void objectDisposed(Disposable object) {
			notifications++;
		}
	}

	@Test
	public void lapsedBrowserConnectionLeavesTheKRouterWithItsSockets() throws Exception {
		final String kip = "31";
		BrowserKRouterConnection browser = new BrowserKRouterConnection(new ConnectionInformation("10.0.0.5", kip, true, "en", "Linux", "Firefox", "http"));
		KRouter.getInstance().registerConnection("10.0.0.5", kip, browser);
		// a socket the server peer accepted from the browser
		KSocket socket = new KSocket(kip, "b1", true);
		// A one-element array lets the anonymous listener set a flag that the await condition can
		// read.
		final boolean[] socketDisposed = new boolean[1];
		DisposableObjectManager.getInstance().addListener(socket, new DisposableObjectListener() {
			public void objectDisposed(Disposable object) {
				socketDisposed[0] = true;
			}
		});
		// Nothing renews this connection, so after its timeout the reaper must remove it from the
		// KRouter and also dispose the socket opened under the same kip.
		assertTrue(KRouter.getInstance().connectionExists(kip));
		await(() -> !KRouter.getInstance().connectionExists(kip) && socketDisposed[0]);
	}

	@Test
	public void renewalCascadesToBoundObjects() throws Exception {
		Resource session = new Resource(300);
		Resource bound = new Resource(300);
		Resource boundToBound = new Resource(300);
		session.bindRenewLeaseObject(bound);
		bound.bindRenewLeaseObject(boundToBound);

		// Renewing only the session for 600 ms, twice the 300 ms lease, keeps the two bound levels
		// alive only if renewal reaches them through the bindings.
		TestNetwork.keepRenewing(session, 600);
		assertEquals(0, bound.notifications + boundToBound.notifications);
		// Once renewal stops, the deepest bound object lapses and is disposed and notified exactly
		// once.
		await(() -> boundToBound.disposals == 1 && boundToBound.notifications == 1);
	}

	@Test
	public void foreverIsNeverReaped() throws Exception {
		Resource forever = new Resource(LeasedResource.FOREVER);
		Resource lapsing = new Resource(10);
		await(() -> lapsing.disposals == 1);
		// 150 ms spans three 50 ms reaper passes after the lapsed lease was reaped.
		Thread.sleep(150);
		assertEquals(0, forever.disposals + forever.notifications);
		assertEquals(1, lapsing.disposals);
	}

	// runs last: the lease manager stays killed
	@Test
	public void whenKilledEveryResourceIsDisposed() {
		Resource forever = new Resource(LeasedResource.FOREVER);
		Resource lasting = new Resource(60000);
		// The assertions run right after kill returns, so kill must dispose every resource,
		// FOREVER and 60000 ms leases included, before it returns.
		SingletonLeaseManager.getInstance().kill();
		assertEquals(1, forever.disposals);
		assertEquals(1, forever.notifications);
		assertEquals(1, lasting.disposals);
		assertEquals(1, lasting.notifications);
	}
}
