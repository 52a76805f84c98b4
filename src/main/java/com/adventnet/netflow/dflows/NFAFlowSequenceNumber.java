/*
 * Keeps one table per device, named FlowSeq_ plus the device id, holding flow, packet and drop
 * counts for each collection time. A lazily made singleton makes such a table on demand, or one
 * for every router listed in NetFlow_Router. Every failure is logged and swallowed, so callers
 * never see an exception.
 */
package com.adventnet.netflow.dflows;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The per-device tables of the flow sequence numbers received, by ten-minute interval.
 */
public class NFAFlowSequenceNumber
{
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
    private static NFAFlowSequenceNumber flowSeq = null;

    public static synchronized NFAFlowSequenceNumber getInstance()
    {
        if (flowSeq == null) {
            flowSeq = new NFAFlowSequenceNumber();
        }
        return flowSeq;
    }

    /**
     * IF NOT EXISTS makes repeated calls harmless; device 12 gives FlowSeq_12. Each call opens and
     * closes its own connection.
     */
    public void createPacketTable(Long deviceID)
    {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS FlowSeq_" + deviceID + " (COLLECTION_TIME BIGINT NOT NULL, FLOW_COUNT BIGINT NOT NULL, PACKET_COUNT BIGINT NOT NULL, DROP_COUNT BIGINT NOT NULL)");
        } catch (Exception e) {
            nfLogger.log(Level.SEVERE, "Unable to create the flow sequence table of " + deviceID, e);
        }
    }

    /**
     * Makes the flow sequence table of each router that has none.
     */
    public void checkAndCreateMissingTables()
    {
        // The ids are gathered and the connection closed before any table is made. If reading
        // fails midway, the ids read so far still get their tables.
        java.util.ArrayList<Long> ids = new java.util.ArrayList<Long>();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); java.sql.ResultSet rs = st.executeQuery("select ROUTER_ID from NetFlow_Router")) {
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } catch (Exception e) {
            nfLogger.log(Level.SEVERE, "Unable to read the routers", e);
        }
        for (Long id : ids) {
            createPacketTable(id);
        }
    }
}
