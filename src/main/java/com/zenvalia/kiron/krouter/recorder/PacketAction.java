/*
 * Records one Packet that the KRouter routed as a serializable RecordedAction, returning it
 * unchanged through getPacket.
 */
package com.zenvalia.kiron.krouter.recorder;

import com.zenvalia.kiron.kvn.Packet;

/**
 * Represents a <code>Packet</code> routed by the KRouter.
 *
 */
@SuppressWarnings("serial")
public class PacketAction extends RecordedAction {

	private Packet packet;
	
	public PacketAction(Packet packet) {
		super();
		// The packet is kept by reference, not copied.
		this.packet = packet;
	}

	public Packet getPacket() {
		return packet;
	}
}
