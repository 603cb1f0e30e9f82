package com.zenvalia.kiron.krouter.recorder;

/** 
 * Indicates the change from <code>oldKip</code> to <code>kip</code> on client
 * KRouter for this server.
 *
 */
public class ChangedKipAction extends RecordedAction {

	private String oldKip;
	private String kip;
	
	public ChangedKipAction() {
		super();
	}
	
	/**
	 * oldKip is the previous KIP and kIP the new one. The no-argument constructor leaves both null
	 * for the setters to fill.
	 */
	public ChangedKipAction(String oldKip, String kIP) {
		super();
		this.oldKip = oldKip;
		kip = kIP;		
	}
	
	public String getKip() {
		return kip;
	}

	public void setKip(String kip) {
		this.kip = kip;
	}
	
	public String getOldKip() {
		return oldKip;
	}

	public void setOldKip(String oldKip) {
		this.oldKip = oldKip;
	}
	
	
}
