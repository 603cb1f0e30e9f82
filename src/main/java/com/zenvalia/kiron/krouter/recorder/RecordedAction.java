package com.zenvalia.kiron.krouter.recorder;

import java.io.Serializable;
import java.util.Date;

/**
 * This class stores a <b>KRouter</b> event. This information will be used
 * to replay the actions of the <code>KRouter</code> 
 * 
 */
@SuppressWarnings("serial")
public abstract class RecordedAction implements Serializable {
	private Date timeStamp;
	
	/**
	 * The time stamp is set once, at creation. Serialization keeps it, so a replayed action still
	 * carries its original time.
	 */
	public RecordedAction() {
		timeStamp = new Date();
	}

	public Date getTimeStamp() {
		return timeStamp;
	}
}
