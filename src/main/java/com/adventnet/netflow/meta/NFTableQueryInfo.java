/*
 * A lazily made singleton that parses NFTables.xml in its constructor. It keeps meta tables in
 * file order and table definitions by name, links each table to its meta table and builds each
 * column into an NFColumnDef. A parse failure is logged and keeps whatever was read before it, so
 * isInit tells whether any table came through. Lookups and reinitAll are synchronized on the
 * instance, so those readers never see the collections mid-replacement.
 */
package com.adventnet.netflow.meta;

import com.adventnet.netflow.flow.collector.VWServiceUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The meta tables and flow table definitions of ${server.home}/conf/netflow/NFTables.xml:
 * MetaTable elements holding Table elements holding Column elements, read once.
 */
public class NFTableQueryInfo
{
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
    /**
     * The databases whose per-column attributes readTable looks for, such as PSQL, PSQL_DEFAULT
     * and PSQL_FORMAT.
     */
    private static final String[] DBS = {"PSQL", "MSSQL", "MYSQL", "VW"};
    private static NFTableQueryInfo queryInfo = null;

    private final List<NFMetaTable> metaTables = new ArrayList<NFMetaTable>();
    /**
     * The LinkedHashMap keeps file order, which getRouterNFTable depends on to take the first
     * match. A later table with the same name replaces the earlier definition but keeps its
     * position.
     */
    private final Map<String, NFTableDef> tableDefs = new LinkedHashMap<String, NFTableDef>();

    public static synchronized NFTableQueryInfo getInstance()
    {
        if (queryInfo == null) {
            queryInfo = new NFTableQueryInfo();
        }
        return queryInfo;
    }

    private NFTableQueryInfo()
    {
        File conf = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "netflow" + File.separator + "NFTables.xml");
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Rejecting DOCTYPE declarations stops the parser from reading external entities or
            // expanding entity definitions in the file.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = dbf.newDocumentBuilder().parse(conf).getDocumentElement();
            NodeList metas = root.getElementsByTagName("MetaTable");
            for (int i = 0; i < metas.getLength(); i++) {
                Element m = (Element) metas.item(i);
                NFMetaTable meta = new NFMetaTable(m.getAttribute("NAME"), m.getAttribute("META_TABLE"));
                // Attributes left out take attr's default. A value that is not a number throws,
                // which ends the read and keeps only what was added before it.
                meta.maxCount = Long.parseLong(attr(m, "MAX_COUNT", "10000000"));
                meta.threadCount = Long.parseLong(attr(m, "THREADS", "1"));
                meta.countFlows = Boolean.parseBoolean(attr(m, "COUNT_FLOWS", "false"));
                meta.split = Boolean.parseBoolean(attr(m, "SPLIT", "true"));
                // The default log name is built from the meta table's name; for example, NAME
                // "Raw" gives "Raw_LoadError.txt".
                meta.errLogFile = attr(m, "ERR_LOG", meta.getName() + "_LoadError.txt");
                metaTables.add(meta);
                NodeList tables = m.getElementsByTagName("Table");
                for (int j = 0; j < tables.getLength(); j++) {
                    NFTableDef def = readTable((Element) tables.item(j), meta);
                    tableDefs.put(def.getName(), def);
                }
            }
        } catch (Exception e) {
            nfLogger.log(Level.SEVERE, "Unable to read the table definitions " + conf, e);
        }
    }

    private static String attr(Element e, String name, String def)
    {
        String value = e.getAttribute(name);
        // getAttribute returns an empty string for a missing attribute, so empty and missing both
        // take def.
        return value.length() == 0 ? def : value;
    }

    private NFTableDef readTable(Element t, NFMetaTable meta)
    {
        // ID must be a number; a missing or malformed ID throws and ends the whole read.
        NFTableDef def = new NFTableDef(Long.valueOf(t.getAttribute("ID")), t.getAttribute("NAME"));
        def.setTableName(attr(t, "TABLE_NAME", def.getName()));
        // CATEGORY and ROUTER_TYPE default to a base table and an IPv4 router, the two values
        // getRouterNFTable filters on.
        def.setCtgy(Long.parseLong(attr(t, "CATEGORY", String.valueOf(NFTableDef.BASE_TABLE))));
        def.setRType(Long.parseLong(attr(t, "ROUTER_TYPE", String.valueOf(NFTableDef.IPV4_ROUTER))));
        def.setDataLogFile(attr(t, "DATA_LOG", def.getDataLogFile()));
        def.setNFMetaTable(meta);
        NodeList cols = t.getElementsByTagName("Column");
        for (int k = 0; k < cols.getLength(); k++) {
            Element c = (Element) cols.item(k);
            NFColumnDef col = new NFColumnDef(def.getNextColId(), c.getAttribute("NAME"));
            // FIELD lists template field numbers: an empty value gives no field, "8" gives a
            // single field, and "8, 12" gives the list {8, 12} after trimming.
            String[] fields = c.getAttribute("FIELD").split(",");
            if (fields.length == 1 && fields[0].length() > 0) {
                col.field = Long.valueOf(fields[0].trim());
            } else if (fields.length > 1) {
                col.fieldList = new long[fields.length];
                for (int f = 0; f < fields.length; f++) {
                    col.fieldList[f] = Long.parseLong(fields[f].trim());
                }
            }
            col.columnIndex = Long.parseLong(attr(c, "INDEX", "-1"));
            col.defaultValue = c.getAttribute("DEFAULT");
            col.formatizerName = attr(c, "FORMAT", col.formatizerName);
            // Only the attributes that are present are stored, so for a database not mentioned,
            // NFColumnDef's lookups give null or the column-wide formatizer.
            for (String db : DBS) {
                if (c.hasAttribute(db)) {
                    col.dataTypes.put(db, c.getAttribute(db));
                }
                if (c.hasAttribute(db + "_DEFAULT")) {
                    col.defValues.put(db, c.getAttribute(db + "_DEFAULT"));
                }
                if (c.hasAttribute(db + "_FORMAT")) {
                    col.formatizerNames.put(db, c.getAttribute(db + "_FORMAT"));
                }
            }
            def.addColumnDef(col.getId(), col);
        }
        // These run only after every column has been added, and reinit is given the database key
        // in use at the moment of reading.
        def.setColumnList();
        def.reinit(getDBKey());
        return def;
    }

    /**
     * The database the raw rows go to: "VW" while the VW store is in use, else the product
     * database's.
     */
    private static String getDBKey()
    {
        // The VW store takes precedence over the product database type.
        if (VWServiceUtil.isVWDB()) {
            return "VW";
        }
        // dbType 1 is MSSQL and 2 is MYSQL; any other value is PSQL.
        return NetFlowUtil.dbType == 1 ? "MSSQL" : (NetFlowUtil.dbType == 2 ? "MYSQL" : "PSQL");
    }

    public synchronized NFMetaTable[] getMetaTableList()
    {
        // Returns a new array, so callers can iterate it without holding the lock while reinitAll
        // replaces the list.
        return metaTables.toArray(new NFMetaTable[0]);
    }

    public synchronized NFTableDef getTableDef(String name)
    {
        return tableDefs.get(name);
    }

    /**
     * The base table that rows of routers of the flow type go to; the IPv4 raw table for a type
     * without one of its own.
     */
    public synchronized NFTableDef getRouterNFTable(long flowType)
    {
        // The first base table of the exact type wins. Failing that, the first IPv4 base table is
        // returned, and null when there is neither; for example, an IPv6 type with no base table
        // of its own gets the IPv4 raw table.
        NFTableDef fallback = null;
        for (NFTableDef def : tableDefs.values()) {
            if (def.getCtgy() != NFTableDef.BASE_TABLE) {
                continue;
            }
            if (def.getRType() == flowType) {
                return def;
            }
            if (fallback == null && def.getRType() == NFTableDef.IPV4_ROUTER) {
                fallback = def;
            }
        }
        return fallback;
    }

    /**
     * Whether the definitions have been read.
     */
    public synchronized boolean isInit()
    {
        // True once any table definition was read; a file with meta tables but no Table elements
        // still counts as not read.
        return !tableDefs.isEmpty();
    }

    /**
     * Reads the definitions of NFTables.xml anew.
     */
    public synchronized void reinitAll()
    {
        // The file is read into a separate instance first, and its result, complete or partial,
        // then replaces both collections. The new NFMetaTable objects start with no writer or
        // dumper, so these are made anew on first use.
        NFTableQueryInfo fresh = new NFTableQueryInfo();
        metaTables.clear();
        metaTables.addAll(fresh.metaTables);
        tableDefs.clear();
        tableDefs.putAll(fresh.tableDefs);
    }
}
