/*
 * Gives out reentrant locks per token string, with waiting threads blocking on this object's
 * monitor. The tokens table records which thread holds each token and the states table counts its
 * nested locks; both methods are synchronized so the two tables change together.
 */
package com.zenvalia.kiron;

import com.zenvalia.logging.VLogger;

import java.util.Hashtable;

/**
 * Makes sure only one thread at a time holds the lock on a token.
 */

public class TokenSynchronization 
{
	static VLogger logger = VLogger.getVLogger(TokenSynchronization.class);
	
    private Hashtable tokens = new Hashtable();
    private Hashtable states = new Hashtable();
        
    public synchronized void lock(String token) 
    {
        // The current owner skips the wait, so it can lock again; an interrupt is printed and the
        // wait resumes.
        while (tokens.containsKey(token) && tokens.get(token) != Thread.currentThread())
        {
            try 
            {
               wait();
            }
            catch(InterruptedException e) 
            {
            	e.printStackTrace();
            }
        }
        tokens.put(token, Thread.currentThread());
        
        Integer state = (Integer) states.get(token);
        if(state == null)
        {
        	states.put(token, new Integer(1));
        }
        else
        {
        	states.put(token, new Integer(state.intValue() + 1));
        }
    }

    public synchronized void unlock(String token) 
    {
    	if(token == null)
    	{
            logger.debug("unlock: token is null");
    		return;
    	}
    	else
    	{
            Integer state = (Integer) states.get(token);
            // For example, two locks give a count of 2: the first unlock leaves 1, and the second
            // frees the token and wakes every waiter to recheck the loop in lock.
            if ( state == null	|| state.intValue() == 1 )
            {
                states.remove(token);
                tokens.remove(token);
                notifyAll();
            }
            else
            {
            	states.put(token, new Integer(state.intValue() - 1));
            }
    	}
    }    
}
