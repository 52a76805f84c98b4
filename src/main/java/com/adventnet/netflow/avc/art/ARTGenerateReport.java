/*
 * Builds application response time report data for a single interface or a business view. Each
 * report method resolves a raw flow table and an ART meta table for the time window and asks
 * ArtQueryGenerator for the SQL. It runs that SQL through DBQueryUtil with a fixed column count,
 * then drops any table whose name marks it as temporary. Business views are expanded to their
 * member devices and also get a group query from the handler, which is created lazily by database
 * type. Times are turned into timestamp strings by ReportDetailsUtil before they reach the query
 * generator.
 */
package com.adventnet.netflow.avc.art;

import com.adventnet.netflow.beans.GenerateQuery;
import com.adventnet.netflow.beans.ReportDetailsUtil;
import com.adventnet.netflow.flow.collector.VWServiceUtil;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.netflow.utils.GenerateQueryHandler;
import com.adventnet.netflow.utils.MssqlGenerateQueryHandler;

import java.util.Vector;

public class ARTGenerateReport {

    private static String dbType = System.getProperty("dbType");
    private static ARTGenerateReport singleInst = null;
    /**
     * Created on first use by getHandle and null until then.
     */
    private GenerateQueryHandler handle = null;

    /**
     * Synchronized on the class, so only one instance is ever created.
     */
    public synchronized static ARTGenerateReport getInstance() {
        if (singleInst == null) {
            singleInst = new ARTGenerateReport();
        }
        return singleInst;
    }

    private synchronized GenerateQueryHandler getHandle() {
        if (handle == null) {
            // dbType 2 selects the base GenerateQueryHandler and any other value selects the MSSQL
            // variant; the choice is kept for the life of the instance.
            if (NetFlowUtil.dbType == 2) {
                handle = new GenerateQueryHandler();
            } else {
                handle = new MssqlGenerateQueryHandler();
            }
        }
        return handle;
    }

    /**
     * Returns the ART meta table name for the window without running a report; when isBus is true,
     * interfaceIndex is a business view id that is first expanded to its members. Unlike the
     * report methods, it drops nothing.
     */
    public String getArtTempTable(String interfaceIndex, boolean isBus, long startTime, long endTime) {
        Vector ifIndexVect = new Vector();
        NetFlowCacheMgr.getSingletonInstance().getRouterID(new Long(interfaceIndex));
        String artTable = "";
        if (!isBus) {
            artTable = ArtTableHandler.getInstance().getTempARTMetaTable(interfaceIndex, startTime, endTime);
        } else {
            ifIndexVect.add(interfaceIndex);
            ifIndexVect = getHandle().getBusinessViewListVector(ifIndexVect);
            artTable = ArtTableHandler.getInstance().getTempARTMetaTable(ifIndexVect, startTime, endTime);
        }
        return artTable;
    }

    public Vector getARTResult(String app, long startTime, long endTime, String interfaceIndex, boolean isBus, long rows, long pageCount) {
        Vector artVect = new Vector();
        ReportDetailsUtil repUtil = ReportDetailsUtil.getInstance();
        Vector ifIndexVect = new Vector();
        String rawTable = "";
        String artTable = "";
        String ifGrp = "";
        // Paging values for the query: with rows 10 and pageCount 3, startRow is 20 and endRow is
        // 11, so page 1 starts at row 0.
        long startRow = ((pageCount - 1) * rows);
        long endRow = (rows + 1);
        long columncount = 8;
        String sTime = repUtil.getTimeStamp(startTime);
        String eTime = repUtil.getTimeStamp(endTime);
        if (!isBus) {
            // For a single interface the raw table comes from its router id; a null router id
            // throws NullPointerException at toString.
            Long rId = NetFlowCacheMgr.getSingletonInstance().getRouterID(new Long(interfaceIndex));
            rawTable = GenerateQuery.getInstance().getCurrentNetFlowRawTable(rId.toString(), startTime, endTime);
            artTable = ArtTableHandler.getInstance().getTempARTMetaTable(interfaceIndex, startTime, endTime);
        } else {
            // For a business view, ifGrp holds the handler's query for the view, and both tables
            // are resolved from its member devices.
            ifGrp = getHandle().getQueryForBussView(Long.parseLong(interfaceIndex));
            ifIndexVect.add(interfaceIndex);
            ifIndexVect = getHandle().getBusinessViewListVector(ifIndexVect);
            rawTable = GenerateQuery.getInstance().getCurrentNetFlowRaw(ifIndexVect, startTime, endTime);
            artTable = ArtTableHandler.getInstance().getTempARTMetaTable(ifIndexVect, startTime, endTime);
        }
        // If either table is null, the query is skipped and the empty vector created above is
        // returned.
        if (artTable != null && rawTable != null) {
            String artQuery = ArtQueryGenerator.getInstance().artReportQuery(app, rawTable, artTable, sTime, eTime, interfaceIndex, isBus, startRow, endRow, ifGrp);
            artVect = DBQueryUtil.getInstance().getResult(artQuery, columncount, VWServiceUtil.isVWDB(), null);
        }
        // Only names containing "TempART_" or "TempRaw" are dropped, and other names are left in
        // place; the drops run whether or not the query ran.
        if (artTable != null && artTable.indexOf("TempART_") != -1) {
            ArtTableHandler.getInstance().dropTable(artTable);
        }
        if (rawTable != null && rawTable.indexOf("TempRaw") != -1) {
            ArtTableHandler.getInstance().dropTable(rawTable);
        }

        return artVect;
    }

    public Vector getArtDetailReport(String app, long app_id, long startTime, long endTime, String interfaceIndex, boolean isBus, long rows, long pageCount) {
        Vector artVect = new Vector();
        Long rId;
        Vector ifIndexVect = new Vector();
        ReportDetailsUtil repUtil = ReportDetailsUtil.getInstance();
        String rawTable = "";
        String artTable = "";
        String ifGrp = "";
        long startRow = ((pageCount - 1) * rows);
        long endRow = (rows + 1);
        if (!isBus) {
            rId = NetFlowCacheMgr.getSingletonInstance().getRouterID(new Long(interfaceIndex));
            String routerId = Long.toString(rId);
            rawTable = GenerateQuery.getInstance().getCurrentNetFlowRawTable(routerId, startTime, endTime);
            artTable = ArtTableHandler.getInstance().getTempARTMetaTable(interfaceIndex, startTime, endTime);
        } else {
            ifGrp = getHandle().getQueryForBussView(Long.parseLong(interfaceIndex));
            ifIndexVect.add(interfaceIndex);
            ifIndexVect = getHandle().getBusinessViewListVector(ifIndexVect);
            rawTable = GenerateQuery.getInstance().getCurrentNetFlowRaw(ifIndexVect, startTime, endTime);
            artTable = ArtTableHandler.getInstance().getTempARTMetaTable(ifIndexVect, startTime, endTime);
        }
        String sTime = repUtil.getTimeStamp(startTime);
        String eTime = repUtil.getTimeStamp(endTime);
        if (artTable != null && rawTable != null) {
            String artQuery = ArtQueryGenerator.getInstance().artReportDetailQuery(app, app_id, rawTable, artTable, sTime, eTime, interfaceIndex, isBus, startRow, endRow, ifGrp);
            // Detail results are read as 18 columns per row, against 8 in the summary report.
            artVect = DBQueryUtil.getInstance().getResult(artQuery, 18, VWServiceUtil.isVWDB(), null);
        }
        if (artTable != null && artTable.indexOf("TempART_") != -1) {
            ArtTableHandler.getInstance().dropTable(artTable);
        }
        if (rawTable != null && rawTable.indexOf("TempRaw") != -1) {
            ArtTableHandler.getInstance().dropTable(rawTable);
        }
        return artVect;
    }

    public Vector getArtIndvReport(String app, long startTime, long endTime, String interfaceIndex, String gType, long topN, long pageCount, boolean isBus) {
        Vector artVect = new Vector();
        // The column count is 4 unless the database is VW or dbType is 2; then ipv6Chk raises it
        // to 5, so a dbType 2 database with ipv6Chk true reads 5 columns.
        long cols = !((VWServiceUtil.isVWDB() || (NetFlowUtil.dbType == 2))) ? 4 : (NetFlowUtil.ipv6Chk) ? 5 : 4;
        ReportDetailsUtil repUtil = ReportDetailsUtil.getInstance();
        Vector ifIndexVect = new Vector();
        String rawTable = "";
        String artTable = "";
        String ifGrp = "";
        if (!isBus) {
            Long rId = NetFlowCacheMgr.getSingletonInstance().getRouterID(new Long(interfaceIndex));
            rawTable = GenerateQuery.getInstance().getCurrentNetFlowRawTable(rId.toString(), startTime, endTime);
            artTable = ArtTableHandler.getInstance().getTempARTMetaTable(interfaceIndex, startTime, endTime);
        } else {
            ifGrp = getHandle().getQueryForBussView(Long.parseLong(interfaceIndex));
            ifIndexVect.add(interfaceIndex);
            ifIndexVect = getHandle().getBusinessViewListVector(ifIndexVect);
            rawTable = GenerateQuery.getInstance().getCurrentNetFlowRaw(ifIndexVect, startTime, endTime);
            artTable = ArtTableHandler.getInstance().getTempARTMetaTable(ifIndexVect, startTime, endTime);
        }
        String sTime = repUtil.getTimeStamp(startTime);
        String eTime = repUtil.getTimeStamp(endTime);
        if (artTable != null && rawTable != null) {
            // Two queries run against the same pair of tables: this individual query, then the
            // getTopNClientServer query, whose rows are read as 2 columns.
            String artQuery = ArtQueryGenerator.getInstance().artIndivitualQuery(app, rawTable, artTable, sTime, eTime, interfaceIndex, gType, topN, pageCount, isBus, ifGrp);
            Vector artVect1 = DBQueryUtil.getInstance().getResult(artQuery, cols, VWServiceUtil.isVWDB(), null);
            // The result is a vector of two vectors, individual rows first and top-N rows second;
            // it stays empty if either table was null.
            artVect.add(artVect1);
            artQuery = ArtQueryGenerator.getInstance().getTopNClientServer(app, rawTable, artTable, sTime, eTime, interfaceIndex, gType, topN, pageCount, isBus, ifGrp);
            Vector artVect2 = DBQueryUtil.getInstance().getResult(artQuery, 2, VWServiceUtil.isVWDB(), null);
            artVect.add(artVect2);
        }
        if (artTable != null && artTable.indexOf("TempART_") != -1) {
            ArtTableHandler.getInstance().dropTable(artTable);
        }
        if (rawTable != null && rawTable.indexOf("TempRaw") != -1) {
            ArtTableHandler.getInstance().dropTable(rawTable);
        }
        return artVect;
    }
}
