package com.zenvalia;

import com.zenvalia.logging.VLogger;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Similar to the interface of Executors.ThreadPool, it maintains jobs (Runnables) to be run when next available thread in the pool is available.
 * 
 */
public class ThreadPool
{
	static VLogger logger = VLogger.getVLogger(ThreadPool.class);
    
	private final LinkedList tasks =  new LinkedList();
    
	private ArrayList threadTasks = new ArrayList();

    private boolean running = true;

    /**
     * Every worker is a daemon ThreadTask started at once. With size 0, queued tasks never run.
     */
    public ThreadPool(int size)
    {
        for (int i = 0; i < size; i++)
        {
            Thread thread = new ThreadTask(this);
            // list used for graceful shutdown
            threadTasks.add(thread);
            
            // start
            thread.start();
        }
    }

    /**
     * Wakes the idle workers blocked in getNext.
     */
    public void run(Runnable task)
    {
        synchronized (this.tasks)
        {
            this.tasks.addLast(task); // arrange as FIFO
            this.tasks.notifyAll();
        }
    }

    /**
     * Blocks until a task is queued or running is false. An interrupt only loops back to the
     * check, so null comes back only on shutdown with an empty queue.
     */
    public Runnable getNext()
    {
        synchronized (this.tasks)
        {
            while (this.tasks.isEmpty() && running)
            {
                try
                {
                    this.tasks.wait();
                }
                catch (InterruptedException ex)
                {
                    if (running)
                    {
                    	logger.error("Interrupted", ex);
                    }
                    else
                    {
                    	logger.debug("Interrupted");
                    }
                }
            }
            
            if (!this.tasks.isEmpty())
            {
            	Runnable returnVal = (Runnable)this.tasks.removeFirst();
            	// The worker counts as busy before the queue's lock is released, so waitForAllTasks
            	// never sees an empty queue with the job taken but not yet running.
            	if (Thread.currentThread() instanceof ThreadTask)
            		((ThreadTask)Thread.currentThread()).runningTask = true;
				
            	// notify all threads in case somebody else is waiting for the pool to be empty.
				this.tasks.notifyAll();
            	
            	return returnVal;
            }
            else
            {
            	// Also notify. Why? Because someone may be waiting for all jobs to be
            	// completed. The operation is idempotent anyway.
            	this.tasks.notifyAll();
            	
            	return null;
            }
        }
    }
    
	public int currentTasksSize()
	{
        synchronized (this.tasks)
        {
        	return this.tasks.size();
        }
	}
	
    /**
     * Drops queued tasks only. Tasks already taken by workers keep running.
     */
    public void clearAllTasks()
    {
        synchronized (this.tasks)
        {
            this.tasks.clear();
        }
    }
    
    /**
     * Two phases: first the queue empties (monitor on tasks), then no worker is mid-job (monitor
     * on the pool, which each ThreadTask notifies after a job). Both return early once running is
     * false.
     */
    public void waitForAllTasks()
    {
        // Wait for all tasks to be completed
        synchronized (this.tasks)
        {
            // not under shutdown
            while (!this.tasks.isEmpty() && running)
            {
                try
                {
                    this.tasks.wait();
                }
                catch (InterruptedException ex)
                {
                    if (running)
                    {
                    	logger.error("Interrupted", ex);
                    }
                    else
                    {
                    	logger.debug("Interrupted");
                    }
                }
            }
        }
        
        synchronized (this)
        {
            // wait for the running tasks to finish
            
            boolean runningTasks = true;
        	// Recomputed on every pass, since any worker may start or finish a job between
        	// wakeups.
        	while (runningTasks && running)
        	{
        		runningTasks = false;
        		for (int i = 0; i < threadTasks.size(); i++)
        		{
        			runningTasks = ((ThreadTask)threadTasks.get(i)).isRunningTask()
        					|| runningTasks;
        		}
        		
        		if (runningTasks)
        		{
        			try
        			{
						wait();
					}
        			catch (InterruptedException e)
					{
						logger.error(e);
					}
        		}
        	}
        }
    }
    
    /**
     * running is cleared only after the queue drains, so queued tasks still run. Busy workers are
     * not interrupted and are joined one by one.
     */
    public void gracefulShutdown()
    {
        // Wait for all tasks to be completed
        synchronized (this.tasks)
        {
            while (!this.tasks.isEmpty() && running)
            {
                try
                {
                    this.tasks.wait();
                }
                catch (InterruptedException ex)
                {
                    if (running)
                    {
                    	logger.error("Interrupted", ex);
                    }
                    else
                    {
                    	logger.debug("Interrupted");
                    }
                }
            }
        }
        
        // shutdown threads
        running = false;
        for (int i = 0; i < threadTasks.size(); i++)
        {
            ThreadTask threadTask = (ThreadTask)threadTasks.get(i);
            // Under the queue's lock a worker is either waiting in getNext or already marked busy
            synchronized (this.tasks)
            {
                threadTask.gracefulShutdown();
            }
            try
			{
				threadTask.join();
			}
            catch (InterruptedException e)
			{
				logger.error(e);
			}
        }
        
    }
    
    /**
     * make pool threads exit, maybe interrupt if already running
     */
    public void shutdown()
    {
    	// Queued tasks are left unrun. Every worker is interrupted and joined in turn.
    	running = false;
        for (int i = 0; i < threadTasks.size(); i++)
        {
        	ThreadTask threadTask = (ThreadTask)threadTasks.get(i);
            threadTask.shutdown();
            try
			{
				threadTask.join();
			}
            catch (InterruptedException e)
			{
				logger.error(e);
			}
        }
    }

}
