/*
 * build keeps only the rows with no address set and puts them in a map of single keys and a list
 * of key spans. Both replace the old ones only when the read succeeds. lookupProtocolPort tries
 * exact ports first, then spans, then the protocol's default and the global default, so an exact
 * port entry always beats a span that also holds the port.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The applications of ApplicationNames that are defined by protocol and port alone: single ports
 * by their (protocol << 16) + port key, port spans as ranges of such keys.
 */
public class AppNamesProtoPort
{
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
    private Map<Long, Long> portApps = new HashMap<Long, Long>();
    private List<PortRangeApps> rangeApps = new ArrayList<PortRangeApps>();

    public AppNamesProtoPort(long type)
    {
    }

    public void build()
    {
        Map<Long, Long> ports = new HashMap<Long, Long>();
        List<PortRangeApps> ranges = new ArrayList<PortRangeApps>();
        SelectQuery query = new SelectQueryImpl(new Table("ApplicationNames"));
        query.addSelectColumn(new Column("ApplicationNames", "*"));
        try {
            DataObject dobj = NetFlowPersistenceRemote.getPersistence().get(query);
            Iterator it = dobj.getRows("ApplicationNames");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // A row whose address columns are anything other than "-1" belongs to the
                // address-based applications and is skipped; a null column also skips the row.
                if (!"-1".equals(row.get("IP_ADDRESS")) || !"-1".equals(row.get("IP_NETWORK")) || !"-1".equals(row.get("IP_START_ADDRESS"))) {
                    continue;
                }
                long prot = (Long) row.get("PROT_ID");
                long port = (Long) row.get("PORT");
                long endPort = (Long) row.get("END_PORT");
                if (port == endPort) {
                    // Key example: protocol 6 and port 80 give 6 × 65536 + 80 = 393296; a later
                    // row with the same key replaces the earlier one.
                    ports.put((prot << 16) + port, (Long) row.get("APP_ID"));
                } else {
                    // With the protocol in the high bits, one key-range check covers both protocol
                    // and port, as long as ports stay below 65536.
                    ranges.add(new PortRangeApps((prot << 16) + port, (prot << 16) + endPort, row.get("APP_ID"), (String) row.get("APP_NAME")));
                }
            }
            portApps = ports;
            rangeApps = ranges;
        } catch (Exception e) {
            nfLogger.log(Level.SEVERE, "Unable to load the port based applications", e);
        }
    }

    /**
     * The application of the lower port, then of the higher, then of a span holding either, then
     * the protocol's own (port -1), then the catch-all (protocol and port -1); -1 when none
     * matches.
     */
    public Long lookupProtocolPort(long prot, long sport, long dport)
    {
        // The lower port is tried first, e.g. sport 51000 and dport 80 look up 80 before 51000.
        long low = Math.min(sport, dport);
        long high = Math.max(sport, dport);
        Long app = portApps.get((prot << 16) + low);
        if (app == null) {
            app = portApps.get((prot << 16) + high);
        }
        // Spans are checked in load order, and the first span holding either port wins.
        for (int i = 0; app == null && i < rangeApps.size(); i++) {
            if (rangeApps.get(i).isPortInRange((prot << 16) + low) || rangeApps.get(i).isPortInRange((prot << 16) + high)) {
                app = (Long) rangeApps.get(i).getAppID();
            }
        }
        if (app == null) {
            // Port -1 gives the key (prot << 16) - 1, which is the protocol's own default entry.
            app = portApps.get((prot << 16) - 1);
        }
        if (app == null) {
            // -65537 is (-1 << 16) - 1, the key of a row with protocol -1 and port -1.
            app = portApps.get(-65537L);
        }
        // -1 is returned boxed instead of null, so callers always get a value.
        return app == null ? Long.valueOf(-1L) : app;
    }
}
