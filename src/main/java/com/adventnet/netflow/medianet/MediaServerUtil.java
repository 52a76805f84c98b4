/*
 * A singleton whose methods choose the store through VWServiceUtil.isVWDB on every call, so they
 * follow whichever store is in use. Reads go through DBQueryUtil.getResult with a column count and
 * return rows as Vectors. executeUpdate runs a statement on a connection it opens and closes
 * itself. getTableOrView uses executeUpdate to join several split tables under one view name.
 */
package com.adventnet.netflow.medianet;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.flow.collector.VWServiceUtil;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.netflow.vectorwise.VWEngine;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the SQL of the AVC and MediaNet reports on the store the flow tables are in: VW while it is
 * active, else the product database.
 */
public class MediaServerUtil
{
    private static final Logger NF_LOGGER = Logger.getLogger("com.adventnet.netflow");
    private static MediaServerUtil mediaServerUtil = null;

    public static synchronized MediaServerUtil getInstance()
    {
        if (mediaServerUtil == null) {
            mediaServerUtil = new MediaServerUtil();
        }
        return mediaServerUtil;
    }

    /**
     * The first column of the rows, as text.
     */
    public Vector executeQueryForSingleColumn(String query, LinkedList whereCri)
    {
        Vector values = new Vector();
        for (Object row : DBQueryUtil.getInstance().getResult(query, 1, VWServiceUtil.isVWDB(), whereCri)) {
            // Each row is a Vector; only its first cell is kept, in row order.
            values.add(((Vector) row).get(0));
        }
        return values;
    }

    /**
     * The tables a meta table query (LOOKUP_TABLENAME, DEVICE_ID) gives, in its order, each with its
     * device id.
     */
    public LinkedHashMap executeQueryForMetaTable(String query, LinkedList whereCri)
    {
        LinkedHashMap tables = new LinkedHashMap();
        for (Object row : DBQueryUtil.getInstance().getResult(query, 2, VWServiceUtil.isVWDB(), whereCri)) {
            // The device id arrives as text and is parsed, so a non-numeric value throws
            // NumberFormatException. A table name seen twice keeps its first position but takes
            // the last id.
            tables.put(((Vector) row).get(0), Long.valueOf((String) ((Vector) row).get(1)));
        }
        return tables;
    }

    public boolean executeUpdate(String query) throws SQLException
    {
        boolean isVW = VWServiceUtil.isVWDB();
        // try-with-resources closes the connection after the statement even when it fails; the
        // SQLException passes on to the caller.
        try (Connection conn = isVW ? VWEngine.getInstance().getVWConnection() : RelationalAPI.getInstance().getConnection()) {
            return DBQueryUtil.getInstance().executePreparedStmt(conn, null, query, null);
        }
    }

    /**
     * The one table of the map as it is; for several, a view named prefix + a unique suffix made
     * with the SQL createQuery gives for that name. Null when there is no table or the view fails.
     */
    public String getTableOrView(LinkedHashMap tables, String prefix, Function<String, String> createQuery)
    {
        if (tables == null || tables.isEmpty()) {
            return null;
        }
        if (tables.size() == 1) {
            // With a single table no view is needed, so the table's own name is returned and
            // nothing is created.
            return (String) tables.keySet().iterator().next();
        }
        // Nanosecond time plus a random number below 10000 keeps views made at the same moment
        // apart; for example, prefix "tmp_" gives "tmp_123456789_42".
        String name = prefix + System.nanoTime() + "_" + new Random().nextInt(10000);
        try {
            executeUpdate(createQuery.apply(name));
            return name;
        } catch (Exception e) {
            NF_LOGGER.log(Level.SEVERE, "Unable to create " + name, e);
            return null;
        }
    }
}
