/*
 * Runs one worker that drains a queue of RawDataFileInfo entries and loads each one through
 * RawDataLoadQuery. Producers call addRawFileQueue, which counts the file against its router and
 * wakes the worker through rawFileQueueCond; the worker waits on that condition whenever the queue
 * is empty. After each load, whether it succeeds or fails, the router's count is decremented and
 * the temporary file is deleted, so isLoadingRaw tells whether a router still has work pending.
 * setShutDownFlag ends the loop.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.netflow.vectorwise.RawUnloadedFilesHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/***
 * Each RawDataLoader runs in separate Thread and loads file in RawTables.
 */
public class RawDataLoader implements Runnable {
    private final static Logger RAWLOADERLOGGER   = Logger
                                                          .getLogger("com.adventnet.netflow.RawLoader");
    private String              rawDataLoderName = null;                                         
    /**
     * Volatile so that the worker sees a flag set by another thread even outside the lock.
     */
    private volatile boolean    isShutdown       = false;

    /**
     * A lock-free queue, so producers offer files without the lock; rawFileQueueLock only guards
     * waiting on and signalling rawFileQueueCond.
     */
    private final ConcurrentLinkedQueue<RawDataFileInfo>  rawFileQueue   = new ConcurrentLinkedQueue<RawDataFileInfo>();
    public final Lock                   rawFileQueueLock = new ReentrantLock();
    public final Condition              rawFileQueueCond = rawFileQueueLock.newCondition();

    /**
     * HashMap which maps routerIDs to respective file count.
     */
    private final Map<Long, Long>       routerVsFileCntMap        = new HashMap<Long, Long>();
    /**
     * Held around count updates and isLoadingRaw reads, because the map is a plain HashMap shared
     * by producer and worker threads.
     */
    private final Lock                  routerVsFileCntLock       = new ReentrantLock();
            
   
    public RawDataLoader(String rawDataLoderName) {
        this.rawDataLoderName = rawDataLoderName;
    }

    @Override
    public void run() {
        RawDataFileInfo rawDataFileInfo = null;
        // Start of the current busy span; it is logged when the queue runs empty and reset after
        // each wake-up.
        long stTime = System.currentTimeMillis();
        // The flag is checked once per pass; setShutDownFlag wakes a worker parked in await.
        while (!isShutdown) {
            try {
                if(rawFileQueue.isEmpty()) {
                    RAWLOADERLOGGER.info(Thread.currentThread().getName()+" All files are loaded. Total timespan ms "+(System.currentTimeMillis()-stTime));
                    rawFileQueueLock.lock();   
                    try {
                        // Sleeps until addRawFileQueue signals, then loops back to re-check the
                        // queue and the flag. The queue is checked again under the lock, so a file
                        // offered since the check above is not left waiting for the next one.
                        if (rawFileQueue.isEmpty() && !isShutdown) {
                            rawFileQueueCond.await();
                        }
                        stTime = System.currentTimeMillis();
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }finally {
                        rawFileQueueLock.unlock();
                    }
                    continue;
                }

                if ((rawDataFileInfo = rawFileQueue.poll()) != null) {
                    loadRawFile(rawDataFileInfo);
                } 
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The caller must hold routerVsFileCntLock. A router with no entry starts at 1; otherwise the
     * count goes up by one, e.g. from 2 to 3.
     */
    private void incrementFileCnt(Long rID) {
        Long cnt = routerVsFileCntMap.get(rID);
        cnt = cnt == null ? 1L : ++cnt;
        RAWLOADERLOGGER.log(Level.FINE, "FileCount incrementing {0}:{1}", new Object[] { rID.toString(), cnt});// NO I18N
        routerVsFileCntMap.put(rID, cnt);
    }

    /**
     * The caller must hold routerVsFileCntLock. A missing entry is only logged, and entries are
     * not removed here, so a router whose files are all done stays in the map with a count of 0.
     */
    private void decrementFileCnt(Long rID) {
        Long cnt = routerVsFileCntMap.get(rID);
        if (cnt == null) {
            RAWLOADERLOGGER.log(Level.SEVERE, "FileCount is missing for {0}, can't decrement", rID.toString());// NO I18N
        } else {
            --cnt;
            RAWLOADERLOGGER.log(Level.FINE, "FileCount decrementing {0}:{1}", new Object[] { rID.toString(), cnt});// NO I18N
            routerVsFileCntMap.put(rID, cnt);
        }
    }

    private void lockAndIncrementFileCnt(Long rID) {
        routerVsFileCntLock.lock();
        try {
            incrementFileCnt(rID);
        } finally {
            routerVsFileCntLock.unlock();
        }
    }

    private void lockAndDecrementFileCnt(Long rID) {
        routerVsFileCntLock.lock();
        try {
            decrementFileCnt(rID);
        } finally {
            routerVsFileCntLock.unlock();
        }
    }

    /**
     * The count is raised before the offer, so the worker cannot load and decrement first. In that
     * order the decrement would find no entry, and the later increment would leave the router
     * counted as loading.
     */
    public void addRawFileQueue(RawDataFileInfo rawDataFileInfo) {
        lockAndIncrementFileCnt(rawDataFileInfo.getRouterID());
        rawFileQueue.offer(rawDataFileInfo);
        rawFileQueueLock.lock();
        try {
            rawFileQueueCond.signalAll(); 
        } finally {
            rawFileQueueLock.unlock();
        }
    }

    /**
     * Returns true while at least one of the router's added files has not finished in loadRawFile;
     * a missing entry or a count below 1 gives false.
     */
    public boolean isLoadingRaw(Long rID) {
        routerVsFileCntLock.lock();
        try {
            Long cnt = routerVsFileCntMap.get(rID);
            if (cnt == null || cnt < 1) {
                return false;
            }
        } finally {
            routerVsFileCntLock.unlock();
        }
        return true;
    }

    /**
     * The finally block runs after success or failure, so each polled file lowers its router's
     * count and its temporary file is deleted; on failure, the file is first passed to
     * RawUnloadedFilesHandler.moveFile.
     */
    private void loadRawFile(RawDataFileInfo rawDataFileInfo) {
        try {
            RAWLOADERLOGGER.log(Level.FINE, "Loading {0}-{1} from {2}", new Object[] { rawDataFileInfo.getRouterIP(), rawDataFileInfo.getTableName(), rawDataFileInfo.getTmpFile()});// NO I18N
            RawDataLoadQuery.getInstance().loadTable(rawDataFileInfo.getTmpFile(), rawDataFileInfo.getTableName(), rawDataFileInfo.getRouterIP(),
                    rawDataFileInfo.getIndexQryArr(), rawDataFileInfo.getErrorLog(), rawDataFileInfo.isVWDB());
        } catch (Exception e) {
        	RawUnloadedFilesHandler.getInstance().moveFile(rawDataFileInfo.getTmpFile());
            e.printStackTrace();
        } finally {
            lockAndDecrementFileCnt(rawDataFileInfo.getRouterID());
            deleteFile(rawDataFileInfo.getTmpFile());
        }
    }
    

    /**
     * Returns true when there is nothing to delete (a null or missing file); otherwise it returns
     * the result of File.delete, and an exception prints and gives false.
     */
    public boolean deleteFile(File delFile) {
        if (delFile != null && delFile.exists()) {
            try {
                boolean deleted = delFile.delete();
                RAWLOADERLOGGER.log(Level.FINE,"Deleting {0}-{1}",new Object[] { delFile.getPath(),deleted });// NO I18N
                return deleted;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
    
    /**
     * Clears the pending files and all router counts without taking either lock, so a file loading
     * at that moment finds no count entry when it finishes and logs SEVERE.
     */
    public void clearRawFileQueue() {
        RAWLOADERLOGGER.log(Level.INFO, "Clearing {0} raw file queue", this.rawDataLoderName);// NO I18N
        this.rawFileQueue.clear();
        this.routerVsFileCntMap.clear();
    }

    /**
     * The flag is set under rawFileQueueLock and all waiters are signalled, so a worker blocked in
     * await wakes, sees the flag and leaves run, and files still queued are not loaded.
     */
    public void setShutDownFlag(boolean flag) {
        RAWLOADERLOGGER.log(Level.INFO, "Setting shutdown flag for {0}:{1}", new Object[] { this.rawDataLoderName, flag });// NO I18N
        rawFileQueueLock.lock();
        try {
            this.isShutdown = flag;
            rawFileQueueCond.signalAll();
        } finally {
            rawFileQueueLock.unlock();
        }
    }
    
    public void logRawDataLoaderQueueInfo() {
        RAWLOADERLOGGER.log(Level.INFO, "{0}", this.toString());// NO I18N
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RawDataLoader [rawDataLoderName=").append(rawDataLoderName);
        builder.append(", routerVsFileCntMap=").append(routerVsFileCntMap).append("]");
        return builder.toString();
    }

}
