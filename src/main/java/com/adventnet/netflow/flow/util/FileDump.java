package com.adventnet.netflow.flow.util;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The queue of raw data writers whose buffers are full and wait to be written to their temp
 * files, with the lock and condition the writers signal it by.
 */
public class FileDump
{
    private static FileDump fileDump = null;

    public final Lock fileLock = new ReentrantLock();
    public final Condition fileCond = fileLock.newCondition();
    public final ConcurrentLinkedQueue<NFRawDataWriter> dataqueue = new ConcurrentLinkedQueue<NFRawDataWriter>();

    public static synchronized FileDump getInstance()
    {
        if (fileDump == null) {
            fileDump = new FileDump();
        }
        return fileDump;
    }
}
