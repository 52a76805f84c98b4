/*
 * Hands full raw-data writers from the threads that fill them to one thread that writes them out.
 * Producers put a writer in dataqueue and signal fileCond while holding fileLock. run() waits on
 * that condition, takes writers one at a time and calls writeToFile outside the lock, so producers
 * are never held up by file I/O.
 */
package com.adventnet.netflow.flow.util;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The queue of raw data writers whose buffers are full, with the lock and condition the writers
 * signal it by; its thread ("file-Dumper") writes each queued writer's buffer to its temp file.
 */
public class FileDump implements Runnable
{
    private static FileDump fileDump = null;

    /**
     * Producers must signal fileCond while holding this lock; the condition belongs to it.
     */
    public final Lock fileLock = new ReentrantLock();
    public final Condition fileCond = fileLock.newCondition();
    public final ConcurrentLinkedQueue<NFRawDataWriter> dataqueue = new ConcurrentLinkedQueue<NFRawDataWriter>();

    private Thread thread = null;

    public static synchronized FileDump getInstance()
    {
        if (fileDump == null) {
            fileDump = new FileDump();
        }
        return fileDump;
    }

    public void setThreadReference(Thread thread)
    {
        this.thread = thread;
    }

    public void run()
    {
        while (true) {
            NFRawDataWriter writer;
            fileLock.lock();
            try {
                // The queue is polled under the lock and rechecked after every wake-up. A writer
                // added before the wait began is therefore taken at once, and a spurious wake-up
                // just waits again.
                while ((writer = dataqueue.poll()) == null) {
                    fileCond.await();
                }
            } catch (InterruptedException e) {
                // An interrupt ends the thread; writers still queued are left unwritten.
                return;
            } finally {
                fileLock.unlock();
            }
            try {
                // Written outside the lock so producers can keep queuing meanwhile. One writer's
                // exception is printed and the loop goes on to the next.
                writer.writeToFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
