/*
 * Builds QoS report rows by combining query fragments from QoSFlowQueryGenerator, meta tables from
 * QoSFlowTableHandler and row fetching from DBQueryUtil. Each report method first resolves the
 * interface. A plain index is used as is, while a business view is expanded into its member
 * indexes through the lazily chosen query handler. The method then builds the meta table, runs the
 * final query, and drops any table whose name marks it as temporary. Callers share one instance
 * from getInstance, and paging is passed down as a start offset plus a fetch count one larger than
 * the page size.
 */
package com.adventnet.netflow.avc.qosflow;

import com.adventnet.netflow.beans.GenerateQuery;
import com.adventnet.netflow.beans.ReportDetailsUtil;
import com.adventnet.netflow.flow.collector.VWServiceUtil;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.netflow.utils.GenerateQueryHandler;
import com.adventnet.netflow.utils.MssqlGenerateQueryHandler;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;

/**
 * It is used to generate the QoS based reports
 */
public class GenerateQosReports {
    private static GenerateQosReports singleInst = null;
    private GenerateQueryHandler handle = null;

    /**
     * The handler is created on first use and kept for later calls. When NetFlowUtil.dbType is 2
     * it is a GenerateQueryHandler, otherwise an MssqlGenerateQueryHandler. Synchronization makes
     * concurrent first callers share a single handler.
     */
    private synchronized GenerateQueryHandler getHandle() {
	if (handle == null) {
	    if (NetFlowUtil.dbType == 2) {
		handle = new GenerateQueryHandler();
	    } else {
		handle = new MssqlGenerateQueryHandler();
	    }
	}
	return handle;
    }

    /**
     * Method to get the object of GenerateQosReports
     */
    public static synchronized GenerateQosReports getInstance() {
	// Lazily creates the shared instance; the synchronized method keeps two threads from each
	// creating one.
	if (singleInst == null) {
	    singleInst = new GenerateQosReports();
	}
	return singleInst;
    }

    /**
     * This method returns the QoS meta query table created in the DB for the
     * Interface on the given time limit and filtercriteria
     * 
     * @param ifIndex
     *            -The Specified interface
     * @param isBus
     *            -to get the query for business profile
     * @param startTime
     *            -The start time
     * @param endTime
     *            -The end time
     * @param whrCrit
     *            -The Query for the filter criteria
     * @param stTime
     *            -The Start time in date format
     * @param edTime
     *            -The end time in the date format
     * @return QoS Table that is formed
     */
    public String getQoSStatsTempTable(String ifIndex, boolean isBus, long startTime, long endTime, String[] whrCrit, String stTime, String edTime) {
	// For a business view, the single index is wrapped in a vector and replaced by the view's
	// member list before the meta table is built. The returned name is not dropped here;
	// dropQosStatsTable accepts names containing "TempQOS".
	Vector ifIndexVect = new Vector();
	String urlTable = "";
	if (!isBus) {
	    urlTable = QoSFlowTableHandler.getInstance().getTempQoSMetaTable(ifIndex, startTime, endTime, whrCrit, stTime, edTime);
	} else {
	    ifIndexVect.add(ifIndex);
	    ifIndexVect = getHandle().getBusinessViewListVector(ifIndexVect);
	    urlTable = QoSFlowTableHandler.getInstance().getTempQoSMetaTable(ifIndexVect, startTime, endTime, whrCrit, stTime, edTime);
	}
	return urlTable;
    }

    /**
     * This Method returns the QoS conversation details for the given policy
     * and class based on the given filter criteria
     * 
     * @param app
     *            -App Name
     * @param ifIndex
     *            -The interface Index
     * @param startTime
     *            -The from time
     * @param endTime
     *            -The to time
     * @param policy
     *            -Policy ID
     * @param classes
     *            -class ID
     * @param isBus
     *            -to get the query for business Profile
     * @param rows
     *            -No of rows count
     * @param pageCount
     *            -page Index to get
     * @return The Result of the Query
     */
    public Vector getQoSConDetails(String app, String ifIndex, long startTime, long endTime, String policy, String classes, boolean isBus, long rows, long pageCount) {
	Vector qRep = new Vector();
	Vector ifIndexVect = new Vector();
	// This is the column count DBQueryUtil reads per row. It rises from 13 to 15 only when the VW
	// database or dbType 2 is in use and NetFlowUtil.ipv6Chk is set.
	long cols = 13;
	if(VWServiceUtil.isVWDB()||(NetFlowUtil.dbType == 2)){
		if(NetFlowUtil.ipv6Chk){
	   cols=15;
		}
	}
	// For example, pageCount 3 with rows 10 gives startRow 20 and endRow 11. The generator turns
	// these into its own row limit.
	long startRow = (pageCount - 1) * rows;
	long endRow = rows + 1;
	ReportDetailsUtil repUtil = ReportDetailsUtil.getInstance();
	String stTime = repUtil.getTimeStamp(startTime);
	String edTime = repUtil.getTimeStamp(endTime);
	// The router ID picks the current raw flow table for a single interface. new Long(ifIndex)
	// throws NumberFormatException if ifIndex is not numeric.
	Long rId = NetFlowCacheMgr.getSingletonInstance().getRouterID(new Long(ifIndex));
	String rawTable = null;
	String qosTable = null;
	String ifGrp = null;
	if (!isBus) {
	    String routerId = Long.toString(rId.longValue());

	    ifIndexVect.add(ifIndex);
	    rawTable = GenerateQuery.getInstance().getCurrentNetFlowRawTable(routerId, startTime, endTime);
	    String[] qry = QoSFlowQueryGenerator.getInstance().getQosConvReportQuery(app, ifIndex, policy, classes, isBus);
	    qosTable = QoSFlowTableHandler.getInstance().getTempQoSMetaTable(ifIndex, startTime, endTime, qry, stTime, edTime);
	} else {
	    // In a business view, interface filtering uses the view's criterion string (ifGrp) rather
	    // than the index. The raw table is resolved from all member interfaces.
	    ifGrp = getHandle().getQueryForBussView(Long.parseLong(ifIndex));
	    ifIndexVect.add(ifIndex);
	    ifIndexVect = getHandle().getBusinessViewListVector(ifIndexVect);
	    rawTable = GenerateQuery.getInstance().getCurrentNetFlowRaw(ifIndexVect, startTime, endTime);
	    String[] qry = QoSFlowQueryGenerator.getInstance().getQosConvReportQuery(app, ifGrp, policy, classes, isBus);
	    qosTable = QoSFlowTableHandler.getInstance().getTempQoSMetaTable(ifIndexVect, startTime, endTime, qry, stTime, edTime);
	}
	// The final query runs only when both the raw and meta tables were resolved. Otherwise the
	// empty Vector created above is returned.
	if (rawTable != null && qosTable != null) {
	    String sTime = repUtil.getTimeStamp(startTime);
	    String eTime = repUtil.getTimeStamp(endTime);
	    String query = QoSFlowQueryGenerator.getInstance().getQosConvReportQuery(app, rawTable, qosTable, sTime, eTime, ifIndex, policy, classes, isBus, startRow, endRow, ifGrp);
	    qRep = DBQueryUtil.getInstance().getResult(query, cols, VWServiceUtil.isVWDB(), null);
	}

	// Only names carrying the temporary prefixes are dropped, so existing tables returned by the
	// handlers are left intact. Cleanup runs whether or not the query ran.
	if (qosTable != null && qosTable.indexOf("TempQOS_") != -1) {
	    QoSFlowTableHandler.getInstance().dropTable(qosTable);
	}
	if (rawTable != null && rawTable.indexOf("TempRaw") != -1) {
	    QoSFlowTableHandler.getInstance().dropTable(rawTable);
	}
	return qRep;
    }

    /**
     * This Method returns the reports for all policies and classes for the
     * given date period.
     * 
     * @param app
     *            -App Name
     * @param fromTime
     *            -The from time
     * @param toTime
     *            -The to time
     * @param index
     *            -The interface Index
     * @param rows
     *            -No of rows count
     * @param getWhat
     *            -What needs to be displayed
     * @param isIPGRP
     *            -ip Grp info
     * @param pageCount
     *            -page Index to get
     * @param isBus
     *            - to get the query for business Profile
     * @return The Result of the Query
     */
    public Vector getQosStatsReport(String app, long fromTime, long toTime, String index, long rows, String getWhat, boolean isIPGRP, long pageCount, boolean isBus, boolean isDscpApp) {
        // Passing null policy and class IDs means the report is not narrowed to one policy or
        // class.
        return getQosStatsReport(app, fromTime, toTime, index, rows, getWhat, isIPGRP, pageCount, isBus, isDscpApp, null, null);
    }
    public Vector getQosStatsReport(String app, long fromTime, long toTime, String index, long rows, String getWhat, boolean isIPGRP, long pageCount, boolean isBus, boolean isDscpApp,String policyID,String classID) {
	Vector ifIndexVect = new Vector();
	long startRow = (pageCount - 1) * rows;
	long endRow = rows + 1;
	Vector qRep = new Vector();
	// Three columns are read per row, or four when the DSCP app column is added to the query.
	long cols = 3;
	if (isDscpApp) {
	    cols = 4;
	}

	ReportDetailsUtil repUtil = ReportDetailsUtil.getInstance();
	String qosTable = "";
	String ifGrp = "";

	String stTime = repUtil.getTimeStamp(fromTime);
	String edTime = repUtil.getTimeStamp(toTime);
	String[] qur = null;
	if (!isBus) {
	    // Outside a business view, ifGrp stays empty and the fragments filter on the index itself.
	    qur = QoSFlowQueryGenerator.getInstance().qosStatQuery(app, index, isBus, startRow, endRow, isDscpApp, ifGrp);
	    qosTable = QoSFlowTableHandler.getInstance().getTempQoSMetaTable(index, fromTime, toTime, qur, stTime, edTime);
	} else {
	    ifGrp = getHandle().getQueryForBussView(Long.parseLong(index));
	    ifIndexVect.add(index);
	    ifIndexVect = getHandle().getBusinessViewListVector(ifIndexVect);
	    qur = QoSFlowQueryGenerator.getInstance().qosStatQuery(app, index, isBus, startRow, endRow, isDscpApp, ifGrp);
	    qosTable = QoSFlowTableHandler.getInstance().getTempQoSMetaTable(ifIndexVect, fromTime, toTime, qur, stTime, edTime);
	}

	repUtil.getTimeStamp(fromTime);
	repUtil.getTimeStamp(toTime);
	if (qosTable != null) {
	    String query = null;
        LinkedList whereCri = new LinkedList();
        // A temporary meta table is queried through the fragments in qur, with any policy and
        // class values added to whereCri as bound parameters. Any other table is aggregated
        // directly by qosStatsQuery, with the values written into the SQL.
        if(qosTable.indexOf("TempQOS_") != -1){
            query = QoSFlowQueryGenerator.getInstance().qosStatQuery(qosTable,qur,policyID,classID,whereCri);
        }
        else{
            query = QoSFlowQueryGenerator.getInstance().qosStatsQuery(app, qosTable, stTime, edTime, index, isBus, startRow, endRow, isDscpApp, ifGrp,policyID,classID);
        }
	    if (isDscpApp) {
        // On the DSCP app path, rows are added into qRep in place. Any exception is only printed,
        // so the caller gets whatever rows were added before the failure.
        try {
	        DBQueryUtil.getInstance().getResultQosHierApp(query, cols, qRep, VWServiceUtil.isVWDB(),whereCri);
        }catch (Exception e) {
            e.printStackTrace();
        }
	    } else {
	        qRep = DBQueryUtil.getInstance().getResult(query, cols, VWServiceUtil.isVWDB(), whereCri);
	    }
	}
	if (qosTable != null && qosTable.indexOf("TempQOS_") != -1) {
	    QoSFlowTableHandler.getInstance().dropTable(qosTable);
	}
	return qRep;
    }

    /**
     * This Method returns the QoS drop reports for all policies and classes
     * for the given date period.
     * 
     * @param app
     *            -App Name
     * @param fromTime
     *            -The from time
     * @param toTime
     *            -The to time
     * @param index
     *            -The interface Index
     * @param rows
     *            -No of rows count
     * @param getWhat
     *            -What needs to be displayed
     * @param isIPGRP
     *            -ip Grp info
     * @param pageCount
     *            -page Index to get
     * @param isBus
     *            - to get the query for business Profile
     * @return The Result of the Query
     */
    public Vector getQosDropReport(String app, long fromTime, long toTime, String index, long rows, String getWhat, boolean isIPGRP, long pageCount, boolean isBus) {
	Vector ifIndexVect = new Vector();
	long startRow = (pageCount - 1) * rows;
	long endRow = rows + 1;
	Vector qRep = new Vector();
	// Four columns are read by default. This becomes five once a drop meta table exists.
	long cols = 4;

	ReportDetailsUtil repUtil = ReportDetailsUtil.getInstance();
	String startTime = repUtil.getTimeStamp(fromTime);
	String endTime = repUtil.getTimeStamp(toTime);
	String qosTable = "";
	String qosDropTable = "";
	String ifGrp = "";
	String[] qry = null;
	if (!isBus) {
	    qry = QoSFlowQueryGenerator.getInstance().selQosGrpQry(app, isBus, index);
	    qosTable = QoSFlowTableHandler.getInstance().getTempQoSMetaTable(index, fromTime, toTime, qry, startTime, endTime);
	    qosDropTable = QoSFlowTableHandler.getInstance().getTempQoSDropMetaTable(index, fromTime, toTime, startTime, endTime);
	} else {
	    ifGrp = getHandle().getQueryForBussView(Long.parseLong(index));
	    ifIndexVect.add(index);
	    ifIndexVect = getHandle().getBusinessViewListVector(ifIndexVect);
	    qry = QoSFlowQueryGenerator.getInstance().selQosGrpQry(app, isBus, ifGrp);
	    qosTable = QoSFlowTableHandler.getInstance().getTempQoSMetaTable(ifIndexVect, fromTime, toTime, qry, startTime, endTime);
	    qosDropTable = QoSFlowTableHandler.getInstance().getTempQoSDropMetaTable(ifIndexVect, fromTime, toTime, startTime, endTime);
	}
	if (qosDropTable != null) {
	    cols = 5;
	}

	if (qosTable != null) {
	    // For databases other than dbType 2, an existing table is copied into a new table named
	    // with the "TempQOS_" or "TempQOSDROP_" prefix. The name also includes System.nanoTime and
	    // a random number from 0 to 9999, so concurrent reports get distinct names. Each map
	    // passed to the copy holds one entry, the source table mapped to the interface index.
	    if (NetFlowUtil.dbType != 2) {
		if (qosTable.indexOf("TempQOS_") == -1) {
		    String tablnm = "TempQOS_" + System.nanoTime() + "_" + new Random().nextInt(10000);
		    LinkedHashMap tabls = new LinkedHashMap();
		    tabls.put(qosTable, index);
		    qosTable = QoSFlowTableHandler.getInstance().getTempQosMetaTbl(tablnm, tabls, startTime, endTime, qry);
		}

		if (qosDropTable != null && qosDropTable.indexOf("TempQOSDROP_") == -1) {
		    String tablnm = "TempQOSDROP_" + System.nanoTime() + "_" + new Random().nextInt(10000);
		    LinkedHashMap tabls = new LinkedHashMap();
		    tabls.put(qosDropTable, index);
		    qosDropTable = QoSFlowTableHandler.getInstance().getTempQosDropTbl(tablnm, tabls, startTime, endTime);
		}
	    }

	    String query = QoSFlowQueryGenerator.getInstance().qosDropsQuery(app, qosTable, qosDropTable, startTime, endTime, index, isBus, startRow, endRow, ifGrp);
	    qRep = DBQueryUtil.getInstance().getResult(query, cols, VWServiceUtil.isVWDB(), null);
	}

	// Drops the meta and drop tables separately, each only when its own prefix marks it as
	// temporary.
	if (qosTable != null && qosTable.indexOf("TempQOS_") != -1) {
	    QoSFlowTableHandler.getInstance().dropTable(qosTable);
	}

	if (qosDropTable != null && qosDropTable.indexOf("TempQOSDROP_") != -1) {
	    QoSFlowTableHandler.getInstance().dropTable(qosDropTable);
	}
	return qRep;
    }

    /**
     * This Method drops the QoS table
     * 
     * @param qosTable
     */
    public void dropQosStatsTable(String qosTable) {
	// The check looks for "TempQOS" without the underscore, so names beginning with "TempQOSDROP_"
	// also match and are dropped.
	if (qosTable != null && qosTable.indexOf("TempQOS") != -1) {
	    QoSFlowTableHandler.getInstance().dropTable(qosTable);
	}
    }

    /**
     * This Method drops the QoS drop table
     * 
     * @param qosTable
     */
    public void dropQosDropTable(String qosTable) {
	// Only names containing "TempQOSDROP" are dropped; other tables are left alone.
	if (qosTable != null && qosTable.indexOf("TempQOSDROP") != -1) {
	    QoSFlowTableHandler.getInstance().dropTable(qosTable);
	}
    }
}
