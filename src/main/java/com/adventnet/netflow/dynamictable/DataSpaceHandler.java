/*
 * Maps devices to data spaces, data spaces to interfaces, and interfaces to devices, all in memory
 * in one lazily made singleton. A device's data space is fixed on first use. Adding an interface
 * first resolves its device's data space; when that data space has no interface list yet,
 * DynamicTable is asked to make the DataSpace task's tables for it before the list is recorded.
 * addDynamicMetaTable seeds DynamicTable from NFA_MetaTable, so tables already present are known.
 */
package com.adventnet.netflow.dynamictable;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.scalability.DynamicTable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data spaces the ten-minute tables are kept in, and which device and interface belongs to
 * which. A new device joins the default data space. A data space's first interface has its tables
 * (the task group DataSpace of the dynamic table definition) made.
 */
public class DataSpaceHandler
{
    public static final String DEFAULT_DATASPACE = "NFA1";
    private static DataSpaceHandler handler = null;
    /**
     * Device id to data space name. Entries are only ever added through computeIfAbsent and are
     * never replaced.
     */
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
        // computeIfAbsent makes the check and the insert one atomic step, so two threads asking
        // for a new device both get NFA1 from the same entry.
        return ridVsDataSpace.computeIfAbsent(rID, k -> DEFAULT_DATASPACE);
    }

    /**
     * Adds the interface to its device's data space.
     */
    public synchronized void ifidvsdataSpace(Long ifID, Long rID)
    {
        String dataSpace = ridvsdataSpace(rID);
        ArrayList<Long> ifIDs = dataSpaceVsinfid.get(dataSpace);
        // Because the method is synchronized, the null check, the table creation and the put
        // happen as one step, so a data space's tables are requested once. The list is stored only
        // after createNewTable returns, so if that call throws, the data space is tried again with
        // the next interface.
        if (ifIDs == null) {
            DynamicTable.getInstance().createNewTable(DATASPACE_TASK, new String[]{dataSpace});
            ifIDs = new ArrayList<Long>();
            dataSpaceVsinfid.put(dataSpace, ifIDs);
        }
        // contains is a linear scan; it keeps an interface listed once however often it is added.
        if (!ifIDs.contains(ifID)) {
            ifIDs.add(ifID);
        }
    }

    public void addifIDvsrID(Long ifID, Long rID)
    {
        ifIDvsrID.put(ifID, rID);
    }

    public static final String DATASPACE_TASK = "DataSpace";
    private final ConcurrentHashMap<String, ArrayList<Long>> dataSpaceVsapmac = new ConcurrentHashMap<String, ArrayList<Long>>();

    /**
     * Data space name to its interface ids.
     */
    public ConcurrentHashMap<String, ArrayList<Long>> getdataSpaceVsinfidMap()
    {
        // Returns the map itself, not a copy; its lists are the ones ifidvsdataSpace adds to.
        return dataSpaceVsinfid;
    }

    /**
     * Data space name to its access point ids.
     */
    public ConcurrentHashMap<String, ArrayList<Long>> getdataSpaceVsapmacMap()
    {
        return dataSpaceVsapmac;
    }

    /**
     * The device of the interface, -1 when not known.
     */
    public long getifIDvsrID(Long ifID)
    {
        Long rID = ifIDvsrID.get(ifID);
        // The null check is needed because unboxing a null Long into the long result would throw
        // for an unmapped interface.
        return rID == null ? -1 : rID;
    }

    /**
     * Tells the dynamic tables which tables and meta rows NFA_MetaTable already holds, so that
     * they are not made again.
     */
    public void addDynamicMetaTable()
    {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select LOOKUP_TABLENAME from NFA_MetaTable")) {
            while (rs.next()) {
                // Each name goes to both the table list and the meta-entry list. An error stops
                // the loop but keeps the names added before it.
                DynamicTable.getInstance().addToTblList(rs.getString(1));
                DynamicTable.getInstance().addToMetaTblEntryList(rs.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
