/*
 * A KRouter connection for tests: every packet the router hands to sendPacket is kept in sent, in
 * order, and a test injects packets by calling the listener that the router installed through
 * setConnectionListener.
 */
package com.zenvalia.kiron.krouter;

import com.zenvalia.kiron.kvn.KRouterConnection;
import com.zenvalia.kiron.kvn.KRouterConnectionListener;
import com.zenvalia.kiron.kvn.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection that records the packets the KRouter sends it; its listener injects packets.
 */
public class TestConnection implements KRouterConnection {
	public ConnectionInformation information;
	public KRouterConnectionListener listener;
	/**
	 * A raw list of Packet objects, so last() casts the newest one back.
	 */
	public List sent = new ArrayList();
	/**
	 * Every sendPacket returns this, so a test can make sends report non-delivery by setting it to
	 * false.
	 */
	public boolean delivers = true;
	public int closes = 0;

	public TestConnection(String kip) {
		information = new ConnectionInformation("10.0.0.1", kip, true, "en-US", "JVM", "", "test");
	}
	public ConnectionInformation getConnectionInformation() {
		return information;
	}
	public void setConnectionListener(KRouterConnectionListener connectionListener) {
		listener = connectionListener;
	}
	public boolean sendPacket(Packet packet) {
		sent.add(packet);
		return delivers;
	}
	public void close() {
		closes++;
	}
	/**
	 * With nothing sent the index is -1, and the ArrayList throws IndexOutOfBoundsException.
	 */
	public Packet last() {
		return (Packet) sent.get(sent.size() - 1);
	}
}
