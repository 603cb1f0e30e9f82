/*
 * Checks three utilities of this package. ThreadPool tests cover waiting for queued jobs, FIFO
 * order on one worker, surviving a throwing job, clearing the queue and graceful versus plain
 * shutdown. The remaining tests cover the one-to-one pairing and read-only live views of
 * BidiHashtable, and the ids that IdentityMap hands out.
 */
package com.zenvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UtilTest {

	@Test
	public void waitForAllTasksReturnsOnlyWhenEveryJobHasRun() {
		ThreadPool pool = new ThreadPool(2);
		// Five hundred rounds make it likely that a waitForAllTasks returning before its job ran
		// would show up as a failed assertion.
		for (int i = 0; i < 500; i++) {
			final boolean[] ran = new boolean[1];
			pool.run(new Runnable() {
				public void run() {
					ran[0] = true;
				}
			});
			pool.waitForAllTasks();
			assertTrue("run " + i, ran[0]);
		}
		pool.shutdown();
	}

	@Test
	public void poolRunsJobsInOrderAndSurvivesFailingJobs() throws Exception {
		// With one worker the jobs run one at a time in queue order, so the order list shows both
		// FIFO order and whether the worker outlived the exception.
		ThreadPool pool = new ThreadPool(1);
		final List order = Collections.synchronizedList(new ArrayList());
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch gate = new CountDownLatch(1);
		pool.run(new Runnable() {
			public void run() {
				started.countDown();
				try {
					gate.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				throw new IllegalStateException("a failing job");
			}
		});
		// Waiting for started means the failing job has already left the queue, so the three jobs
		// added next are all still queued and currentTasksSize is exactly 3.
		started.await(5, TimeUnit.SECONDS);
		for (int i = 0; i < 3; i++) {
			final int job = i;
			pool.run(new Runnable() {
				public void run() {
					order.add(job);
				}
			});
		}
		assertEquals(3, pool.currentTasksSize());
		gate.countDown();
		pool.waitForAllTasks();
		// The jobs 0, 1 and 2 ran after the first job threw, so an exception in one job does not
		// stop the worker.
		assertEquals("[0, 1, 2]", order.toString());

		// clearAllTasks drops queued jobs only; a graceful shutdown still runs the queue
		final CountDownLatch busy = new CountDownLatch(1);
		final CountDownLatch hold = new CountDownLatch(1);
		pool.run(new Runnable() {
			public void run() {
				busy.countDown();
				try {
					hold.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				order.add("held");
			}
		});
		// Once busy is counted down the held job is running, so clearAllTasks can only drop the
		// job that adds "cleared", and the count drops to 0.
		busy.await(5, TimeUnit.SECONDS);
		pool.run(new Runnable() {
			public void run() {
				order.add("cleared");
			}
		});
		pool.clearAllTasks();
		assertEquals(0, pool.currentTasksSize());
		pool.run(new Runnable() {
			public void run() {
				order.add("queued");
			}
		});
		hold.countDown();
		// gracefulShutdown lets the held job finish and then runs the job queued after the clear,
		// giving "held" before "queued".
		pool.gracefulShutdown();
		assertEquals("[0, 1, 2, held, queued]", order.toString());
	}

	@Test
	public void shutdownLeavesQueuedJobsUnrun() {
		// A pool with zero workers never takes a job, so the job stays queued and shutdown leaves
		// it counted and unrun.
		ThreadPool idle = new ThreadPool(0);
		final boolean[] ran = new boolean[1];
		idle.run(new Runnable() {
			public void run() {
				ran[0] = true;
			}
		});
		idle.shutdown();
		assertEquals(1, idle.currentTasksSize());
		assertTrue(!ran[0]);
	}

	@Test
	public void bidiHashtableKeepsOnePairingPerValue() {
		BidiHashtable table = new BidiHashtable();
		// The view is taken before any put, yet its toString later shows [b], so it follows later
		// changes to the table.
		Collection lefts = table.getLeftValues();
		table.put("a", "x");
		// Putting "a" again drops the old pairing a-x, so "x" no longer maps back to anything.
		table.put("a", "y");
		assertNull(table.getLeftValue("x"));
		assertEquals("y", table.get("a"));
		// Pairing "b" with "y", which was paired with "a", unpairs "a", so each value keeps only
		// one partner.
		table.put("b", "y");
		assertNull(table.getRightValue("a"));
		assertEquals("b", table.getLeftValue("y"));
		assertEquals("[b]", lefts.toString());
		try {
			lefts.clear();
			fail("the view is writable");
		} catch (UnsupportedOperationException e) {
		}

		table.put("c", "z");
		// removeRightValue returns the left key that was paired with the removed value and drops
		// the pair from both directions.
		assertEquals("c", table.removeRightValue("z"));
		assertNull(table.get("c"));
		assertEquals("y", table.remove("b"));
		assertNull(table.getLeftValue("y"));
		assertNull(table.removeLeftValue("missing"));
		assertTrue(table.getRightValues().isEmpty());
	}

	@Test
	public void identityMapGivesEqualObjectsOneId() {
		Object first = new Object();
		long id = IdentityMap.getId(first);
		assertTrue(id >= 1);
		assertEquals(id, IdentityMap.getId(first));
		// Two distinct String objects with equal text get the same id, so ids follow equals, not
		// object identity.
		assertEquals(IdentityMap.getId(new String("same")), IdentityMap.getId(new String("same")));
		assertNotEquals(id, IdentityMap.getId(new Object()));
	}
}
