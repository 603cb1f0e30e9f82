/*
 * Checks HTTPHeaderParser, KironClock, TokenSynchronization and DisposableObjectManager. The
 * parser reads the first language tag, a platform and a browser with its major version from the
 * User-Agent. The clock can be given a base date that only the setting thread sees. Token locks
 * are reentrant per thread and block others. Disposal runs each registered listener in order,
 * once.
 */
package com.zenvalia.kiron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UtilitiesTest {

	private HTTPHeaderParser parse(String userAgent) {
		// The Accept-Language is fixed so every parsed header yields the first tag, "pt-BR".
		return new HTTPHeaderParser(userAgent, "pt-BR,pt;q=0.8");
	}

	@Test
	public void headerParserReadsLanguagePlatformAndTerminal() {
		HTTPHeaderParser ie = parse("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)");
		assertEquals("pt-BR", ie.getLanguage());
		assertEquals("Win XP", ie.getPlatform());
		assertEquals("IE 7", ie.getTerminal());
		// A header with one tag and no quality values gives that tag.
		assertEquals("en", new HTTPHeaderParser("", "en").getLanguage());

		HTTPHeaderParser safari = parse("Mozilla/5.0 (Macintosh; Intel Mac OS X) AppleWebKit/522 Version/3.0 Safari/522");
		assertEquals("Mac", safari.getPlatform());
		assertEquals("Safari 3", safari.getTerminal());
		// The Firefox version is cut to its major number, so "Firefox/120.0" gives "Firefox 120".
		assertEquals("Win NT", parse("Mozilla/5.0 (Windows NT 10.0; rv:120.0) Gecko Firefox/120.0").getPlatform());
		assertEquals("Firefox 120", parse("Mozilla/5.0 (Windows NT 10.0; rv:120.0) Gecko Firefox/120.0").getTerminal());
		// For Opera the version comes from "Version/9.5", not from "Opera/8.0", giving "Opera 9";
		// Safari likewise takes 3 from "Version/3.0".
		assertEquals("Opera 9", parse("Opera/8.0 (X11; Linux i686) Version/9.5").getTerminal());
		assertEquals("Linux", parse("Opera/8.0 (X11; Linux i686) Version/9.5").getPlatform());
		// a token at the very start does not count
		assertNull(parse("Linux").getPlatform());
		// A User-Agent naming no recognised browser gives a null terminal.
		assertNull(parse("curl/8.0").getTerminal());
	}

	@Test
	public void clockIsSetPerThread() throws Exception {
		KironClock clock = KironClock.getInstance();
		// With a base of 1000000 ms and a 20 ms sleep, the clock reads at least 1000020, so it
		// runs on from the base with real time; the 1100000 bound keeps it near the base.
		clock.setBaseDate(new Date(1000000));
		Thread.sleep(20);
		long faked = clock.currentDate().getTime();
		assertTrue("" + faked, faked >= 1000020 && faked < 1100000);

		final long[] elsewhere = new long[1];
		Thread other = new Thread() {
			public void run() {
				// The other thread reads real current time, far above 1100000, so the base date
				// set above applies only to the thread that set it.
				elsewhere[0] = KironClock.getInstance().currentDate().getTime();
			}
		};
		other.start();
		other.join();
		assertTrue(elsewhere[0] > 1100000);

		clock.reset();
		// After reset this thread reads real time again, within one second.
		assertTrue(Math.abs(clock.currentDate().getTime() - System.currentTimeMillis()) < 1000);
	}

	@Test
	public void tokenLockIsReentrantAndExclusive() throws Exception {
		final TokenSynchronization tokens = new TokenSynchronization();
		tokens.lock("t");
		// The same thread locks "t" twice without blocking, so the lock is reentrant and counts
		// its holds.
		tokens.lock("t");
		final CountDownLatch acquired = new CountDownLatch(1);
		Thread other = new Thread() {
			public void run() {
				tokens.lock("t");
				acquired.countDown();
				tokens.unlock("t");
			}
		};
		other.start();
		tokens.unlock("t");
		// After one of two unlocks the token is still held, so the other thread cannot get it
		// within 100 ms; the second unlock frees it.
		assertFalse(acquired.await(100, TimeUnit.MILLISECONDS));
		tokens.unlock("t");
		assertTrue(acquired.await(5, TimeUnit.SECONDS));
		// Unlocking a null token returns without throwing.
		tokens.unlock(null);
	}

	@Test
	public void disposalNotifiesListenersOnceInOrder() {
		Disposable resource = new Disposable() {
			public void disposed() {
			}
		};
		final List heard = new ArrayList();
		DisposableObjectListener first = new DisposableObjectListener() {
			public void objectDisposed(Disposable object) {
				heard.add("first");
			}
		};
		DisposableObjectManager manager = DisposableObjectManager.getInstance();
		manager.addListener(resource, first);
		manager.addListener(resource, new DisposableObjectListener() {
			public void objectDisposed(Disposable object) {
				heard.add("second");
			}
		});
		// The same listener added twice is called twice, and calls follow the order of adding.
		manager.addListener(resource, first);
		manager.disposeObject(resource);
		// A second dispose adds nothing, so each listener is told only once per object.
		manager.disposeObject(resource);
		assertEquals("[first, second, first]", heard.toString());
	}
}
