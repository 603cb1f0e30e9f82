/*
 * An immutable routed message: source host, destination host, the communication ID that
 * SocketManager uses to pick the receiving socket, and a text payload. It implements both the
 * project's rmi Serializable and java.io.Serializable.
 */
package com.zenvalia.kiron.kvn;

import com.zenvalia.kiron.rmi.Serializable;

public class Packet implements Serializable, java.io.Serializable {

	private String sourceHost;
	private String destinationHost;
	private String communicationID;
	private String msg;

	public Packet(String sourceHost, String destinationHost,
			String communicationID, String msg) {
		this.sourceHost = sourceHost;
		this.destinationHost = destinationHost;
		this.communicationID = communicationID;
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

	public String getCommunicationID() {
		return communicationID;
	}

	public String getDestinationHost() {
		return destinationHost;
	}

	public String getSourceHost() {
		return sourceHost;
	}
	
	/**
	 * Starts with a newline and puts each field on its own line, so log output shows the packet as
	 * a block.
	 */
	public String toString() {
		return "\n" + "Source: " + sourceHost + "\n" + "Destination: " + destinationHost + "\n"
		     + "communicationID: " + communicationID + "\n" + "Data: " + getMsg();
	}
}
