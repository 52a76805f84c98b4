package com.adventnet.netflow.flow.util;

import java.util.logging.Logger;

/**
 * The thread that writes the NBAR2 application caches back to their XML file every ten minutes,
 * and once more when it is stopped.
 */
public class NBAR2AppDumper implements Runnable
{
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
    private static NBAR2AppDumper nbar2AppDumper = null;
    private static final long DUMP_INTERVAL = 600000L;

    private volatile boolean isStopped = false;
    private Thread myThread = null;

    public static synchronized NBAR2AppDumper getInstance()
    {
        if (nbar2AppDumper == null) {
            nbar2AppDumper = new NBAR2AppDumper();
        }
        return nbar2AppDumper;
    }

    public void setThreadRefernce(Thread thread)
    {
        myThread = thread;
        isStopped = false;
    }

    public void run()
    {
        do {
            try {
                Thread.sleep(DUMP_INTERVAL);
            } catch (InterruptedException e) {
                nfLogger.info("NBAR2AppDumper interrupted, stopped: " + isStopped);
            }
            NetFlowCacheMgr.getSingletonInstance().dumpNBAR2ApptoXML();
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
                Thread.currentThread().interrupt();
            }
        }
    }
}
