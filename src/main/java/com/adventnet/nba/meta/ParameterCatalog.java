/*
 * Reads all EngineParameter rows into a name-to-Parameter map; getInstance loads it on first use,
 * and NbaEngine.build calls reinit again when given this class name.
 */
package com.adventnet.nba.meta;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nba.engine.NbaPersistenceRemote;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The engine parameters (isNBAShutdown, ALLOWED_USER_ROLES, ...) by name, as the EngineParameter
 * table holds them when the catalog is loaded.
 */
public class ParameterCatalog implements Catalog {

    private static ParameterCatalog pc = null;

    private HashMap<String, Parameter> params = new HashMap<String, Parameter>();

    public static synchronized ParameterCatalog getInstance() {
        if (pc == null) {
            pc = new ParameterCatalog();
            pc.reinit();
        }
        return pc;
    }

    /**
     * On a failed query the parameters loaded before are kept.
     */
    public void reinit() {
        try {
            SelectQuery sqry = new SelectQueryImpl(new Table("EngineParameter"));
            sqry.addSelectColumn(new Column("EngineParameter", "*"));
            DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);
            // Rows are gathered in a new map and swapped in only at the end, so a failure while
            // reading rows also leaves the earlier map in place.
            HashMap<String, Parameter> loaded = new HashMap<String, Parameter>();
            Iterator i = sqrydo.getRows("EngineParameter");
            while (i.hasNext()) {
                Row row = (Row) i.next();
                // A NAME appearing twice keeps the row read last.
                loaded.put((String) row.get("NAME"), new Parameter((String) row.get("PVALUE")));
            }
            // Parameters missing from the new rows are dropped from the catalog.
            params = loaded;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null when there is no such parameter.
     */
    public Parameter get(String name) {
        // Example: get("isNBAShutdown") gives null until a load has read such a row.
        return params.get(name);
    }
}
