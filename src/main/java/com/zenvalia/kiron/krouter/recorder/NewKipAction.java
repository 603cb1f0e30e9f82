package com.zenvalia.kiron.krouter.recorder;

/**
 * Represents the assignment of a new KIP to the client KRouter 
 * that received this action. 
 *
 */
public class NewKipAction extends RecordedAction {

	private String kip;
	
	public NewKipAction() {
		super();
	}
	
	/**
	 * Stores the KIP assigned. The no-argument constructor leaves it null.
	 */
	public NewKipAction(String kIP) {
		super();
		kip = kIP;
	}

	public String getKip() {
		return kip;
	}

	public void setKip(String kip) {
		this.kip = kip;
	}
	
	
}
