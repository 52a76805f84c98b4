/*
 * Calls a subclass's dump() every ten minutes on its own thread until stop() sets the flag.
 * setThreadRefernce must be given the thread that runs run() before stop() is called; otherwise
 * stop only sets the flag and neither wakes that thread nor waits for it.
 */
package com.adventnet.netflow.flow.util;

import java.util.logging.Logger;

/**
 * A thread that writes a cache to its file every ten minutes, and once more when it is stopped.
 */
public abstract class CacheDumper implements Runnable
{
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
    private static final long DUMP_INTERVAL = 600000L;

    /**
     * Volatile, so the running thread sees the value that stop() writes from another thread.
     */
    private volatile boolean isStopped = false;
    private Thread myThread = null;

    protected abstract void dump();

    public void setThreadRefernce(Thread thread)
    {
        myThread = thread;
        isStopped = false;
    }

    public void run()
    {
        // stop() interrupts the sleep, so the loop leaves it early, runs dump() one last time and
        // then finds the flag set; the flag is checked only after a dump, never before one.
        do {
            try {
                Thread.sleep(DUMP_INTERVAL);
            } catch (InterruptedException e) {
                nfLogger.info(getClass().getSimpleName() + " interrupted, stopped: " + isStopped);
            }
            dump();
        } while (!isStopped);
    }

    /**
     * Returns once the last write is done, so that a program ending right after keeps a whole
     * file.
     */
    public void stop()
    {
        isStopped = true;
        if (myThread != null) {
            myThread.interrupt();
            try {
                myThread.join();
            } catch (InterruptedException e) {
                // If the caller is itself interrupted while waiting, its interrupt status is
                // restored and stop returns without waiting for the last dump to finish.
                Thread.currentThread().interrupt();
            }
        }
    }
}
