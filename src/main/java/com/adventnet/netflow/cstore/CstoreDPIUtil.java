/*
 * Gives the CREATE FOREIGN TABLE statement for one DPI raw table, bulk-loads a comma-separated DPI
 * file into such a table through DBDumpUtil, and creates the DPI_MetaTable that lists the tables.
 * Each database action opens and closes its own connection and only logs failures, so callers
 * cannot tell success from failure.
 */
package com.adventnet.netflow.cstore;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.utils.DBDumpUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DPI raw tables in the column store: cstore_fdw foreign tables, and their meta table.
 */
public class CstoreDPIUtil
{
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
    private static CstoreDPIUtil cstoreDPIUtil = null;

    public static synchronized CstoreDPIUtil getInstance()
    {
        if (cstoreDPIUtil == null) {
            cstoreDPIUtil = new CstoreDPIUtil();
        }
        return cstoreDPIUtil;
    }

    public String createDPIQry(String tblName)
    {
        // The table name is concatenated unquoted, so it must be a plain SQL identifier.
        // CREATE_CSTORE_SERVER supplies the trailing server clause that makes this a column-store
        // foreign table.
        return "CREATE FOREIGN TABLE " + tblName + " (SRC_ADDR_ID INET NOT NULL, DST_ADDR_ID INET NOT NULL, PROT_ID INTEGER NOT NULL, SPORT INTEGER NOT NULL, DST_PORT INTEGER NOT NULL, LESS_PORT INTEGER NOT NULL, OCTETS BIGINT NOT NULL, PACKETS INTEGER NOT NULL, FLOW_START_TIME timestamp NOT NULL, FLOW_END_TIME timestamp NOT NULL, AVG_NRT BIGINT NOT NULL, AVG_ART BIGINT NOT NULL, CONNECTIONS INTEGER NOT NULL, HOST_NAME VARCHAR(500) NOT NULL, QOS INTEGER NOT NULL, TTL INTEGER NOT NULL, SYN_SKIP INTEGER NOT NULL, CONV_KEY VARCHAR(30) NOT NULL) " + CstoreUtil.CREATE_CSTORE_SERVER;
    }

    /**
     * Loads the comma-separated DPI file into the table.
     */
    public void loadDataToCstore(File file, String table)
    {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            // The canonical path is passed because the loader receives it as a file path string. A
            // failure here is logged and not rethrown.
            DBDumpUtil.getInstance().loadPSqlTable(file.getCanonicalPath(), table, ",", conn, null, null);
        } catch (Exception e) {
            nfLogger.log(Level.SEVERE, "Unable to load " + file + " into " + table, e);
        }
    }

    /**
     * The meta table of the DPI raw tables, in the column order the DPI dumper inserts by.
     */
    public void createDPIMetaTable()
    {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            // IF NOT EXISTS lets this run on every start without error. The UNIQUE name means one
            // meta row per raw table.
            st.execute("CREATE TABLE IF NOT EXISTS DPI_MetaTable (START_INDEX BIGINT NOT NULL, END_INDEX BIGINT NOT NULL, LOOKUP_TABLENAME VARCHAR(200) NOT NULL UNIQUE, AGENT_ID BIGINT NOT NULL, TYPE VARCHAR(20) NOT NULL)");
        } catch (Exception e) {
            nfLogger.log(Level.SEVERE, "Unable to create DPI_MetaTable", e);
        }
    }
}
