package com.zenvalia.kiron;

import java.util.Date;
import java.util.Hashtable;

/**
 * Allow clock fake testing in zero time by creating clocks in threads with current times in the past.
 * 
 */
public class KironClock
{
	private static KironClock instance;
	
	/**
	 * Both maps are keyed by Thread. Entries stay until reset on that thread.
	 */
	private Hashtable threadBaseDate = new Hashtable();
	private Hashtable threadSetBaseDateStamp = new Hashtable();
	
	KironClock()
	{
	}
	
	public static synchronized KironClock getInstance()
	{
		if(instance == null)
		{
			instance = new KironClock();
		}
		
		return instance;
	}

	/**
	 * The real time elapsed since setBaseDate is added to the base. A base of 1,000,000 ms set
	 * 5,000 ms ago gives 1,005,000.
	 */
	public Date currentDate()
	{
		Date baseDate = (Date) threadBaseDate
				.get(Thread.currentThread());
		Long setBaseDateStamp = (Long) threadSetBaseDateStamp
				.get(Thread.currentThread());
		
		Date result;
		if (baseDate == null || setBaseDateStamp == null)
		{
			// no base date set, revert to normal system date
			result = new Date();
		}
		else
		{
			result = new Date(
					baseDate.getTime()
					+ (System.currentTimeMillis() - setBaseDateStamp
							.longValue()));
		}
		return result;
	}

	/**
	 * Affects only the calling thread. Others keep system time.
	 */
	public void setBaseDate(Date baseDate)
	{
		threadBaseDate.put(Thread.currentThread(), baseDate);
		threadSetBaseDateStamp.put(Thread.currentThread(), new Long(System
				.currentTimeMillis()));
	}
	
	/**
	 * Restores system time for the calling thread only.
	 */
	public void reset()
	{
		threadBaseDate.remove(Thread.currentThread());
		threadSetBaseDateStamp.remove(Thread.currentThread());
	}
}
