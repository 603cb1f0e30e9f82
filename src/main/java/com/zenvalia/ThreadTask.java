/*
 * Worker thread that repeatedly takes a job from its ThreadPool and runs it, marking itself busy
 * while the job runs so the pool can wait for idle workers and avoid interrupting busy ones.
 */
package com.zenvalia;

import com.zenvalia.logging.VLogger;

/**
 * Internal thread pool thread
 * 
 */
class ThreadTask extends Thread
{
	static VLogger logger = VLogger.getVLogger(ThreadTask.class);

    private final ThreadPool pool;
    private boolean running = true;
    boolean runningTask = false;

    public ThreadTask(ThreadPool thePool)
    {
        pool = thePool;
        setDaemon(true);
    }
    
    /**
     * Exits only after running is cleared. Job exceptions and errors are logged so that one failing
     * job does not end the worker.
     */
    public void run()
    {
        while (running)
        {
            Runnable job = this.pool.getNext();
            if (job != null)
            {
                try
                {
                    runningTask = true;
                    job.run();
                }
                catch (Throwable e)
                {
                	logger.error("Job exception", e);
                }
                // Cleared under the pool's own monitor, which waitForAllTasks waits on, so
                // notifyAll is legal and wakes it to recheck runningTask.
                synchronized (pool)
                {
                    runningTask = false;
                    pool.notifyAll();
                }
            }
        }
    }

    public boolean isRunningTask()
    {
        return runningTask;
    }

    public void shutdown()
    {
        this.running = false;
        interrupt();
    }

    public void gracefulShutdown()
    {
        this.running = false;
        // A busy worker is not interrupted; it finishes its job and then leaves the loop.
        if (!runningTask)
        {
            interrupt();
        }
    }

}
