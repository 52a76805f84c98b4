/*
 * Loads every NetFlow_Interface row through NbaPersistenceRemote into a table keyed by
 * INTERFACE_ID, first when getInstance creates the single instance and again on each reinit call.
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
 * The flow interfaces (NetFlow_Interface rows) by interface id, for the NBA engine.
 */
public class FlowInterfaceCatalog implements Catalog {

    private static FlowInterfaceCatalog fic = null;

    /**
     * Never changed in place: reinit swaps in a whole new table, so a reader sees either the old
     * set or the new one.
     */
    private Hashtable<Long, Row> interfaces = new Hashtable<Long, Row>();

    public static synchronized FlowInterfaceCatalog getInstance() {
        if (fic == null) {
            fic = new FlowInterfaceCatalog();
            // The load runs inside the synchronized getInstance, so concurrent first callers wait
            // for it to finish.
            fic.reinit();
        }
        return fic;
    }

    /**
     * On a failed query the rows loaded before are kept.
     */
    public void reinit() {
        try {
            SelectQuery sqry = new SelectQueryImpl(new Table("NetFlow_Interface"));
            sqry.addSelectColumn(new Column("NetFlow_Interface", "*"));
            DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);
            Hashtable<Long, Row> loaded = new Hashtable<Long, Row>();
            Iterator i = sqrydo.getRows("NetFlow_Interface");
            while (i.hasNext()) {
                Row row = (Row) i.next();
                // A repeated INTERFACE_ID keeps the last row, and a null id makes put throw, which
                // abandons this reload.
                loaded.put((Long) row.get("INTERFACE_ID"), row);
            }
            interfaces = loaded;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
