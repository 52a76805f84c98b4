/*
 * Makes a _Cstore copy of each configuration table listed. Then it replaces the copy_protocolmap
 * function and recreates its trigger, so later changes to ProtocolMap are mirrored into
 * ProtocolMap_Cstore. The other copies keep the rows they had when first created.
 */
package com.adventnet.netflow.cstore;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.flow.util.NetFlowTables;

import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The column-store copies of the configuration tables the raw reports join (ProtocolMap_Cstore
 * and the others of NetFlowTables), and the copy_protocolmap trigger that keeps the protocol map
 * copy current.
 */
public class CstoreInitUtil
{
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
    private static CstoreInitUtil cstoreInitUtil = null;

    public static synchronized CstoreInitUtil getInstance()
    {
        if (cstoreInitUtil == null) {
            cstoreInitUtil = new CstoreInitUtil();
        }
        return cstoreInitUtil;
    }

    public void addCstoreConfigTables()
    {
        String[] tables = {NetFlowTables.NFA_PROTOCOL_MAP_TABLE, NetFlowTables.NFA_APPLICATION_NAMES_TABLE, NetFlowTables.NFA_APP_GROUP_INFO_TABLE,
            NetFlowTables.NFA_APP_GROUP_MAP_TABLE, NetFlowTables.NFA_DSCP_GROUP_INFO_TABLE, NetFlowTables.NFA_DSCP_GROUP_MAP_TABLE};
        // All statements share one connection. The first failure skips every later statement and
        // only logs.
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            for (String table : tables) {
                // CREATE TABLE AS copies the current rows once. Because of IF NOT EXISTS, later
                // runs leave an existing copy untouched.
                st.execute("CREATE TABLE IF NOT EXISTS " + table + "_Cstore AS SELECT * FROM " + table);
            }
            // On update or delete, the function removes copy rows whose text form equals the old
            // row, including identical duplicates. On insert or update it adds the new row. It
            // returns NEW, or OLD for a delete, as an AFTER row trigger allows.
            st.execute("CREATE OR REPLACE FUNCTION copy_protocolmap() RETURNS trigger AS $$ BEGIN IF TG_OP <> 'INSERT' THEN DELETE FROM ProtocolMap_Cstore c WHERE c::text = OLD::text; END IF; IF TG_OP <> 'DELETE' THEN INSERT INTO ProtocolMap_Cstore SELECT NEW.*; RETURN NEW; END IF; RETURN OLD; END $$ LANGUAGE plpgsql");
            // Dropping the trigger first lets CREATE TRIGGER succeed on every run.
            st.execute("DROP TRIGGER IF EXISTS copy_protocolmap ON ProtocolMap");
            st.execute("CREATE TRIGGER copy_protocolmap AFTER INSERT OR UPDATE OR DELETE ON ProtocolMap FOR EACH ROW EXECUTE FUNCTION copy_protocolmap()");
        } catch (Exception e) {
            nfLogger.log(Level.SEVERE, "Unable to create the column-store configuration tables", e);
        }
    }
}
