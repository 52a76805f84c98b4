package com.adventnet.netflow.dynamictable;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data spaces the ten-minute tables are kept in, and which device and interface belongs to
 * which. A new device joins the default data space.
 */
public class DataSpaceHandler
{
    public static final String DEFAULT_DATASPACE = "1";
    private static DataSpaceHandler handler = null;
    private final ConcurrentHashMap<Long, String> ridVsDataSpace = new ConcurrentHashMap<Long, String>();
    private final ConcurrentHashMap<String, ArrayList<Long>> dataSpaceVsinfid = new ConcurrentHashMap<String, ArrayList<Long>>();
    private final ConcurrentHashMap<Long, Long> ifIDvsrID = new ConcurrentHashMap<Long, Long>();

    public static synchronized DataSpaceHandler getSingletonInstance()
    {
        if (handler == null) {
            handler = new DataSpaceHandler();
        }
        return handler;
    }

    /**
     * Null for a device without one.
     */
    public String getRIdDataSpace(Long rID)
    {
        return ridVsDataSpace.get(rID);
    }

    /**
     * Gives the device a data space and returns it.
     */
    public String ridvsdataSpace(Long rID)
    {
        return ridVsDataSpace.computeIfAbsent(rID, k -> DEFAULT_DATASPACE);
    }

    /**
     * Adds the interface to its device's data space.
     */
    public synchronized void ifidvsdataSpace(Long ifID, Long rID)
    {
        ArrayList<Long> ifIDs = dataSpaceVsinfid.computeIfAbsent(ridvsdataSpace(rID), k -> new ArrayList<Long>());
        if (!ifIDs.contains(ifID)) {
            ifIDs.add(ifID);
        }
    }

    public void addifIDvsrID(Long ifID, Long rID)
    {
        ifIDvsrID.put(ifID, rID);
    }
}
