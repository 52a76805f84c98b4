/*
 * Looks up the QoS flow or queue-drop tables that cover one interface or a set of interfaces over
 * a time span, using their meta tables. It passes them to MediaServerUtil.getTableOrView with a
 * prefix and a callback that asks QoSFlowQueryGenerator for the matching CREATE VIEW text.
 * getTempQosMetaTbl and getTempQosDropTbl skip the lookup and create a view under a name the
 * caller supplies, directly through MediaServerUtil.executeUpdate.
 */
package com.adventnet.netflow.avc.qosflow;

import com.adventnet.netflow.avc.AvcDBQueryUtil;
import com.adventnet.netflow.medianet.MediaServerUtil;

import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * The QoS flow and queue drop tables of an interface (or of a business view's interfaces) for a
 * time range: the one table QoSFlow_MetaTable (QoSDrop_MetaTable) lists, or a TempQOS_
 * (TempQOSDROP_) view over several, built with the query parts, that the caller drops; null for
 * none.
 */
public class QoSFlowTableHandler
{
    private static final String QOS_META = "QoSFlow_MetaTable";
    private static final String DROP_META = "QoSDrop_MetaTable";
    private static QoSFlowTableHandler handler = null;

    public static synchronized QoSFlowTableHandler getInstance()
    {
        if (handler == null) {
            handler = new QoSFlowTableHandler();
        }
        return handler;
    }

    public String getTempQoSMetaTable(String ifIndex, long startTime, long endTime, String[] qry, String stTime, String edTime)
    {
        // The long times select tables from the meta table, while the string times and the qry
        // parts go only into the view SQL; the two pairs are used separately.
        return getQosTable(AvcDBQueryUtil.getInstance().getTablesFromMetaTable(ifIndex, startTime, endTime, QOS_META), qry, stTime, edTime);
    }

    public String getTempQoSMetaTable(Vector ifIndexes, long startTime, long endTime, String[] qry, String stTime, String edTime)
    {
        return getQosTable(AvcDBQueryUtil.getInstance().getTablesFromMetaTable(ifIndexes, startTime, endTime, QOS_META), qry, stTime, edTime);
    }

    public String getTempQoSDropMetaTable(String ifIndex, long startTime, long endTime, String stTime, String edTime)
    {
        return getDropTable(AvcDBQueryUtil.getInstance().getTablesFromMetaTable(ifIndex, startTime, endTime, DROP_META), stTime, edTime);
    }

    public String getTempQoSDropMetaTable(Vector ifIndexes, long startTime, long endTime, String stTime, String edTime)
    {
        return getDropTable(AvcDBQueryUtil.getInstance().getTablesFromMetaTable(ifIndexes, startTime, endTime, DROP_META), stTime, edTime);
    }

    private String getQosTable(final LinkedHashMap tables, final String[] qry, final String stTime, final String edTime)
    {
        // Flow views use the TempQOS_ prefix and drop views use TempQOSDROP_, which keeps the two
        // kinds apart by prefix.
        return MediaServerUtil.getInstance().getTableOrView(tables, "TempQOS_", name -> QoSFlowQueryGenerator.getInstance().getQoSStatsTempCreatTableQuery(name, tables, stTime, edTime, qry));
    }

    private String getDropTable(final LinkedHashMap tables, final String stTime, final String edTime)
    {
        return MediaServerUtil.getInstance().getTableOrView(tables, "TempQOSDROP_", name -> QoSFlowQueryGenerator.getInstance().getQoSDropTempCreateTableQuery(name, tables, stTime, edTime));
    }

    /**
     * The view viewName over the tables, built with the query parts; null when it fails.
     */
    public String getTempQosMetaTbl(String viewName, LinkedHashMap tables, String stTime, String edTime, String[] qry)
    {
        // This path does not consult the meta table or getTableOrView; it always issues the
        // CREATE, even for a single table.
        return create(viewName, QoSFlowQueryGenerator.getInstance().getQoSStatsTempCreatTableQuery(viewName, tables, stTime, edTime, qry));
    }

    /**
     * The view viewName of the queue drops of the tables; null when it fails.
     */
    public String getTempQosDropTbl(String viewName, LinkedHashMap tables, String stTime, String edTime)
    {
        return create(viewName, QoSFlowQueryGenerator.getInstance().getQoSDropTempCreateTableQuery(viewName, tables, stTime, edTime));
    }

    private String create(String viewName, String query)
    {
        // Any failure, such as a view name already in use, is printed to standard error and turned
        // into null, so callers must check for null before querying the view.
        try {
            MediaServerUtil.getInstance().executeUpdate(query);
            return viewName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean dropTable(String tableName)
    {
        // The boolean result comes from QoSFlowQueryGenerator, not from AvcDBQueryUtil as it does
        // in ArtTableHandler.
        return QoSFlowQueryGenerator.getInstance().dropQoSTable(tableName);
    }
}
