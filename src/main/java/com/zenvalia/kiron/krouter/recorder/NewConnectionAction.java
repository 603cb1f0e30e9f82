/*
 * Records a client KRouter connecting, as a RecordedKRouterConnection; the no-argument constructor
 * leaves the connection null until setKRouterConnection sets it.
 */
package com.zenvalia.kiron.krouter.recorder;

/**
 * Represents a new client KRouter connecting to this server.
 *
 */
public class NewConnectionAction extends RecordedAction {

	/**
	 * Serialized with the action; when read back, its readResolve builds a fresh connection whose
	 * lease starts at that moment.
	 */
	private RecordedKRouterConnection kRouterConnection;
	
	public NewConnectionAction() {
		super();
	}
	
	public NewConnectionAction(RecordedKRouterConnection krouterConn) {
		super();
		kRouterConnection = krouterConn;
	}

	public RecordedKRouterConnection getKRouterConnection() {
		return kRouterConnection;
	}

	public void setKRouterConnection(RecordedKRouterConnection routerConnection) {
		kRouterConnection = routerConnection;
	}
	
	
}
