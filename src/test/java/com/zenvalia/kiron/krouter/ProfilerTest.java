/*
 * Checks that the Profiler gives each ProfilerClient the logged packets whose source or
 * destination is the client's host. Packets that involve the client's own profiler host are
 * skipped, and getPackets drains the client's queue.
 */
package com.zenvalia.kiron.krouter;

import static org.junit.Assert.assertEquals;

import com.zenvalia.kiron.kvn.Packet;

import org.junit.Test;

public class ProfilerTest {

	@Test
	public void clientsGetThePacketsOfTheirHostButNotTheProfilersOwn() {
		Profiler profiler = new Profiler();
		ProfilerClient watchingA = new ProfilerClient("a");
		watchingA.setProfilerHost("console");
		ProfilerClient watchingB = new ProfilerClient("b");
		watchingB.setProfilerHost("console");
		profiler.addProfilerFrontend(watchingA);
		profiler.addProfilerFrontend(watchingB);

		Packet aToB = new Packet("a", "b", "c1", "hi");
		profiler.logPacket(aToB);
		profiler.logPacket(new Packet("c", "a", "c2", "yo"));
		// This packet goes to "console", the profiler host of both clients, so neither receives
		// it.
		profiler.logPacket(new Packet("a", "console", "c3", "report"));
		profiler.logPacket(new Packet("c", "d", "c4", "other"));

		Packet[] packets = watchingA.getPackets();
		assertEquals(2, packets.length);
		assertEquals(aToB, packets[0]);
		assertEquals("yo", packets[1].getMsg());
		// getPackets empties the queue, so a second call right away returns nothing.
		assertEquals(0, watchingA.getPackets().length);
		// b gets only aToB, where it is the destination; the packet from "c" to "d" reaches
		// neither client.
		assertEquals(1, watchingB.getPackets().length);
	}
}
