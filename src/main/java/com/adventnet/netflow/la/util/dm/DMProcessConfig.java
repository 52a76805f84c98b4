/*
 * Keeps one read-write lock per table name, made on first use. Callers pair writeLock and
 * writeUnlock on the same thread around a table write.
 */
package com.adventnet.netflow.la.util.dm;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The write locks that keep data maintenance off a table while it is written, by table name.
 */
public class DMProcessConfig
{
    private static final ConcurrentHashMap<String, ReentrantReadWriteLock> LOCKS = new ConcurrentHashMap<String, ReentrantReadWriteLock>();

    public static void writeLock(String table)
    {
        // Lower-casing makes "Flow" and "FLOW" share one lock. The call blocks until the write
        // lock is held, and the same thread may take it again.
        LOCKS.computeIfAbsent(table.toLowerCase(), k -> new ReentrantReadWriteLock()).writeLock().lock();
    }

    public static void writeUnlock(String table)
    {
        ReentrantReadWriteLock lock = LOCKS.get(table.toLowerCase());
        // Does nothing when no lock exists or this thread does not hold it, so an unmatched unlock
        // does not throw.
        if (lock != null && lock.isWriteLockedByCurrentThread()) {
            lock.writeLock().unlock();
        }
    }
}
