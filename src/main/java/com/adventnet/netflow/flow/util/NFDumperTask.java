/*
 * Runs one meta table's upload loop on whatever thread executes run: it calls the writer's
 * updateDB and then sleeps for the interval, until stop sets the flag and interrupts the sleep.
 * The writer must be set before the task starts. The task number is only stored and returned here.
 */
package com.adventnet.netflow.flow.util;

import java.util.logging.Logger;

/**
 * The dumper of one meta table: every interval (the system property NFA_RawDumpInterval, in ms;
 * THREE_MIN when unset) its writer creates the tables due and hands the files written to the
 * loader. Task 0 marks the meta table of the raw flows.
 */
public class NFDumperTask implements Runnable
{
    public static final long THREE_MIN = 180000L;

    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow.RawWriter");

    private long task = -1;
    private NFDataWriter writer = null;
    private volatile boolean stopped = false;
    private Thread thread = null;

    public long getTask()
    {
        return task;
    }

    public void setTask(long task)
    {
        this.task = task;
    }

    public void setNFDataWriter(NFDataWriter writer)
    {
        this.writer = writer;
    }

    /**
     * Casts the writer, so it throws ClassCastException unless the writer set is an
     * NFRawDataWriter.
     */
    public NFRawDataWriter getSingleWriterInsance()
    {
        return (NFRawDataWriter) writer;
    }

    public void run()
    {
        // The running thread is recorded so that stop can interrupt it out of its sleep.
        thread = Thread.currentThread();
        // The interval is read once per run, so changing NFA_RawDumpInterval later has no effect
        // until the task is restarted.
        long interval = Long.getLong("NFA_RawDumpInterval", THREE_MIN);
        while (!stopped) {
            try {
                // updateDB runs before the first sleep, so the first upload happens as soon as the
                // task starts. If updateDB throws, that round's sleep is skipped and the next
                // attempt follows at once.
                writer.updateDB();
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // An interrupt only logs; the loop then rechecks stopped, so an interrupt that
                // does not come from stop simply starts the next round early.
                nfLogger.info("Raw dumper interrupted: " + thread.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stop()
    {
        // stopped is volatile, so the loop sees it at its next check even when the interrupt
        // arrives before run has recorded its thread.
        stopped = true;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
