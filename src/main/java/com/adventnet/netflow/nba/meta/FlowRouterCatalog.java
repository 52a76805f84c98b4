/*
 * Reads all NetFlow_Router rows through NbaPersistenceRemote into a table keyed by ROUTER_ID, once
 * when getInstance first builds the instance and again whenever reinit is called.
 */
package com.adventnet.netflow.nba.meta;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nba.engine.NbaPersistenceRemote;
import com.adventnet.nba.meta.Catalog;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * The flow routers (NetFlow_Router rows) by router id, for the NBA engine.
 */
public class FlowRouterCatalog implements Catalog {

    private static FlowRouterCatalog frc = null;

    /**
     * Only ever replaced whole by reinit, so readers never see a half-filled table.
     */
    private Hashtable<Long, Row> routers = new Hashtable<Long, Row>();

    public static synchronized FlowRouterCatalog getInstance() {
        if (frc == null) {
            frc = new FlowRouterCatalog();
            // Loaded while getInstance holds its lock, so no caller gets the instance before the
            // first load ends.
            frc.reinit();
        }
        return frc;
    }

    /**
     * On a failed query the rows loaded before are kept.
     */
    public void reinit() {
        try {
            SelectQuery sqry = new SelectQueryImpl(new Table("NetFlow_Router"));
            sqry.addSelectColumn(new Column("NetFlow_Router", "*"));
            DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);
            Hashtable<Long, Row> loaded = new Hashtable<Long, Row>();
            Iterator i = sqrydo.getRows("NetFlow_Router");
            while (i.hasNext()) {
                Row row = (Row) i.next();
                // A duplicate ROUTER_ID leaves the later row, and a null id throws from
                // Hashtable.put, so the old table stays.
                loaded.put((Long) row.get("ROUTER_ID"), row);
            }
            routers = loaded;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
