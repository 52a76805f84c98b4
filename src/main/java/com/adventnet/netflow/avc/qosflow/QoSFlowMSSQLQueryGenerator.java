/*
 * Builds Microsoft SQL Server query text for QoS flow reports: conversation detail, per-policy and
 * per-class traffic statistics, queue drops, and helper expressions for time bucketing and
 * ordering. Some methods return a finished SQL string. Others return a String array of fragments
 * (select list, group-by columns, interface criterion, paging or ordering clause, and text flags)
 * that the qosStatQuery overload taking a table name splices into a statement. Index, policy and
 * class values placed inside quotes go through quoteLiteral. Paging uses OFFSET/FETCH in one query
 * and ROW_NUMBER windows elsewhere, treating startRow as a zero-based offset and endRow as a row
 * count.
 */
package com.adventnet.netflow.avc.qosflow;

import com.adventnet.netflow.flow.util.NetFlowUtil;

import java.util.LinkedList;
import java.util.logging.Logger;

public class QoSFlowMSSQLQueryGenerator extends QoSFlowQueryGenerator {
    /**
     * Every query this class builds is logged here at FINER level before being returned.
     */
    private static final Logger NF_LOGGER = Logger.getLogger("com.adventnet.netflow");

    /**
     * Protected, so only this package or subclasses can create instances.
     */
    protected QoSFlowMSSQLQueryGenerator() {
    }

    /**
     * Doubles each single quote so the value stays inside a T-SQL string literal, e.g. O'Neil
     * becomes O''Neil; String.valueOf turns null into the text "null" instead of throwing.
     */
    private static String quoteLiteral(String value) {
	return String.valueOf(value).replace("'", "''");
    }

    /**
     * The inner query joins the QoS table to the raw flow table on UID and filters on interface,
     * policy, class and collection time; the outer query groups per conversation and sums octets.
     * fRate divides total octets by the seconds between the latest start and end times, and NULLIF
     * turns a zero span into NULL rather than a divide-by-zero error. With startRow 20 and endRow
     * 10, rows 21 to 30 are returned.
     */
    @Override
    public String getQosConvReportQuery(String app, String rawTable, String qosTable, String startTime, String endTime, String index, String policy, String classes, boolean isBus, long startRow, long endRow, String ifGrp) {
	StringBuilder qosFlowQuery1 = new StringBuilder();
	qosFlowQuery1.append("select COLA,COLB,COLC,MAX(COLD) as COLD,COLE,SUM(OCTETS) as n,MAX(COLF) as COLF,");
	qosFlowQuery1.append("MAX(COLG) as COLG,COLH ,SUM(OCTETS)/NULLIF(DATEDIFF(ss,max(fsTime),max(feTime)),0) as fRate,COLNBR, COLPL, COLCL  from ");
	qosFlowQuery1.append("( select ").append(NetFlowUtil.INET_NTOA).append("(SRC_ADDR_ID) as COLA,").append(NetFlowUtil.INET_NTOA).append("(DST_ADDR_ID) as COLB, B.APP_ID as COLC, -366 as COLD, PROT_ID as COLE, B.OCTETS, ");
	qosFlowQuery1.append(" PORT as COLF, DST_PORT as COLG,  TOS/4  as COLH, FLOW_START_TIME as fsTime, ");
	qosFlowQuery1.append("FLOW_END_TIME as feTime, B.NBAR_APP_ID as COLNBR, policy_id as COLPL, class_id as COLCL  " + " from ");
	qosFlowQuery1.append(qosTable).append(" as A join ").append(rawTable).append(" as B on A.UID = B.UID  where ");
	// QoSIN filters on the source interface and QoSOUT on the destination interface.
	if (app != null && app.equals("QoSIN")) {
	    qosFlowQuery1.append("B.SRC_IF = '");
	}
	if (app != null && app.equals("QoSOUT")) {
	    qosFlowQuery1.append("B.DST_IF = '");
	}
	qosFlowQuery1.append(quoteLiteral(index)).append("' and policy_id ='" + quoteLiteral(policy) + "' and class_id = '" + quoteLiteral(classes));
	qosFlowQuery1.append("' and B.COLLECTION_TIME between '");
	qosFlowQuery1.append(startTime).append("' and '").append(endTime).append("'");

	// SQL Server only accepts OFFSET/FETCH after an ORDER BY, so the ordering by summed octets
	// also makes the paging valid.
	qosFlowQuery1.append(") AS conDetail1 group by COLA, COLB, COLC, COLE, COLH , COLNBR,COLPL,COLCL order by n desc offset ").append(startRow).append(" rows fetch next ").append(endRow).append(" rows only");

	NF_LOGGER.finer("getQosConvReportQuery MSSQL: " + qosFlowQuery1.toString());
	return qosFlowQuery1.toString();
    }

    /**
     * Slot 0 holds the select list, 1 the group-by columns, 2 the interface criterion and 3 the
     * row range; slots 4 and 5 are "true"/"false" flags, and slot 5 tells the string-building
     * overload whether to add ROW_NUMBER. With startRow 0 and endRow 25, slot 3 reads "Row BETWEEN
     * 1 and 25".
     */
    @Override
    public String[] qosStatQuery(String app, String index, boolean isBuss, long startRow, long endRow, boolean isShowApp, String ifGrp) {
	String[] qry = new String[6];
	qry[4] = "true";
	qry[5] = "true";
	String critQry1 = "SRC_IF ";
	qry[0] = " sum(OCTETS) as OCTETS,POLICY_ID ,CLASS_ID ";
	qry[1] = " POLICY_ID ,CLASS_ID ";
	qry[3] = " Row BETWEEN  " + (startRow + 1) + " and " + (startRow + endRow);

	// Showing applications adds NBAR_APP_ID to both lists, replaces the row range with an ordering
	// clause and clears flag 5, so no row numbering is applied.
	if (isShowApp) {
	    qry[0] += ", NBAR_APP_ID  ";
	    qry[1] += " ,NBAR_APP_ID  ";
	    qry[3] = " ORDER by  POLICY_ID ,CLASS_ID ";
	    qry[5] = "false";
	}
	if ("QoSOUT".equals(app)) {
	    critQry1 = "DST_IF ";
	}
	StringBuilder critQry = new StringBuilder(critQry1);
	// ifGrp is appended straight after the column name, so it must carry its own operator (for
	// example an IN list); a single index gets "=" and no quotes.
	if (isBuss) {
	    critQry.append(ifGrp);
	} else {
	    critQry.append("=");
	    critQry.append(index);
	}

	qry[2] = critQry.toString();
	return qry;
    }

    @Override
    public String qosStatQuery(String qosTable, String[] qry, String policyID, String classID, LinkedList whereCri) {
        // When qry[5] is "true", rows are numbered by OCTETS descending and filtered by the qry[3]
        // range. Policy and class ids become ? placeholders, and their values are added to
        // whereCri in that same order, so the caller must bind whereCri in list order. Otherwise
        // qry[3] follows the table name directly.
        StringBuilder query1 = new StringBuilder("select * from ");
        if (qry[5] != null && "true".equalsIgnoreCase(qry[5])) {
            query1.append("( select *,ROW_NUMBER() OVER (ORDER BY OCTETS desc) AS Row from ");
            query1.append(qosTable).append(" ) as QosStat  where ").append(qry[3]);
            if(policyID!= null && !"".equalsIgnoreCase(policyID)){
                query1.append(" and POLICY_ID= ? ");
                whereCri.add(policyID);
            }
            if(classID!= null && !"".equalsIgnoreCase(classID)){
                query1.append(" and CLASS_ID= ? ");
                whereCri.add(classID);
            }
       } else {
	    query1.append(qosTable).append(qry[3]);
	}
	NF_LOGGER.finer("qosStatsQuery PSQL: " + query1.toString());
	return query1.toString();
    }

    @Override
    public String qosStatsQuery(String app, String qosTable, String fTime, String tTime, String index, boolean isBuss, long startRow, long endRow, boolean isShowApp, String ifGrp,String policyID,String classID) {
	// Converts the offset and count into inclusive one-based bounds: startRow 10 and endRow 10
	// give rows 11 to 20.
	endRow = startRow + endRow;
	startRow = startRow + 1;

	StringBuilder query1 = new StringBuilder();
	// With applications shown, the inner query selects raw rows and the outer one sums per policy,
	// class and application. Without them, the inner query groups and ranks by summed octets, and
	// the outer one keeps the ranked window.
	if (isShowApp) {
	    query1.append("select sum(octets) as n, COLA, COLB, COLC from (select octets, policy_id as COLA, class_id as COLB, nbar_app_id as COLC ");

	} else {
	    query1.append("SELECT * from (select sum(octets) as n, policy_id as COLA, class_id as COLB ");
	    query1.append(", ROW_NUMBER() OVER (ORDER BY sum(octets) desc) AS Row");
	}

	query1.append(" from ");
	query1.append(qosTable);

	query1.append(" where ");
	if ("QoSIN".equals(app)) {
	    if (isBuss) {
		query1.append("src_if ");
		query1.append(ifGrp);
	    } else {
		query1.append("src_if= '");
		query1.append(quoteLiteral(index)).append("' ");
	    }
	} else if ("QoSOUT".equals(app)) {
	    if (isBuss) {
		query1.append("dst_if");
		query1.append(ifGrp);
	    } else {
		query1.append("dst_if='");
		query1.append(quoteLiteral(index)).append("' ");
	    }
	}
    if(policyID!= null && !"".equalsIgnoreCase(policyID)){
        query1.append(" and POLICY_ID='").append(quoteLiteral(policyID)).append("' ");
    }
    if(classID!= null && !"".equalsIgnoreCase(classID)){
    query1.append(" and CLASS_ID='").append(quoteLiteral(classID)).append("' ");
    }
	query1.append(" and COLLECTION_TIME between '");
	query1.append(fTime).append("' and '").append(tTime);
	// The branches close tTime's quote differently: the application view closes the derived table
	// before grouping, while the ranked view groups inside it so ROW_NUMBER ranks whole
	// policy/class groups.
	if (isShowApp) {
	    query1.append("') as  OuterQry group by ");
	    query1.append("COLA, COLB, COLC order by COLA, COLB;");
	} else {
	    query1.append("' group by policy_id, class_id");
	    query1.append(") AS OuterQry WHERE Row BETWEEN ").append(startRow).append(" AND ").append(endRow).append(" ;");
	}

	NF_LOGGER.finer("qosStatsQuery MSSQL: " + query1.toString());
	return query1.toString();
    }

    @Override
    public String[] selQosGrpQry(String app, boolean isBuss, String index) {
	// Fills the same fragment layout as qosStatQuery, grouped by queue index as well; flag 5
	// "false" selects the non-numbered path of the string-building overload.
	String[] toRet = new String[6];
	toRet[0] = " sum(OCTETS) as OCTETS, QUEUE_INDEX,POLICY_ID,CLASS_ID";
	toRet[4] = "true";
	toRet[1] = "  QUEUE_INDEX,POLICY_ID,CLASS_ID";
	toRet[5] = "false";
	StringBuilder qry = new StringBuilder();
	if ("QoSIN".equals(app)) {
	    qry.append("SRC_IF ");
	} else if ("QoSOUT".equals(app)) {
	    qry.append("DST_IF ");
	}
	if (!isBuss) {
	    qry.append("=");
	}
	qry.append(index);
	toRet[2] = qry.toString();
	return toRet;
    }

    /**
     * This is an overridden Method.. customise this with care for each
     * Vendor...
     * 
     * @param app
     *            -The App Name
     * @param qosTable
     *            -The QoS meta db table
     * @param qosDropTable
     *            -The QoS drop meta db table
     * @param fTime
     *            -The start time
     * @param tTime
     *            -The end time
     * @param index
     *            -The interface Index
     * @param isBuss
     *            -is for Buss prof
     * @param startRow
     *            -The from index
     * @param endRow
     *            -The to Index
     * @param ifGrp
     *            -The ifgrp index
     * @return the QoS drop query
     */
    @Override
    public String qosDropsQuery(String app, String qosTable, String qosDropTable, String fTime, String tTime, String index, boolean isBuss, long startRow, long endRow, String ifGrp) {
	// Uses the same offset-to-bounds conversion, then ranks the joined rows by queue drops in
	// descending order.
	endRow = startRow + endRow;
	startRow = startRow + 1;
	StringBuilder qry = new StringBuilder();
	qry.append("SELECT * FROM (select octets as n, A.QUEUE_INDEX as COLQI, Policy_id as COLA, class_id as COLB, queue_drops as COLQD,");
	qry.append(" ROW_NUMBER() OVER (ORDER BY queue_drops desc) AS Row  from ");
	qry.append(qosTable).append(" as A  inner Join ").append(qosDropTable).append(" as B on A.QUEUE_INDEX=B.QUEUE_INDEX ");

	qry.append(") as OuterQuery WHERE ROW BETWEEN ").append(startRow).append(" AND ").append(endRow);

	NF_LOGGER.finer(" QoSDrop Query MSSQL:" + qry.toString());
	return qry.toString();
    }

    /**
     * This Method returns the Format to group by for time interval Expression
     * 
     * @param tblName
     *            -Table name
     * @param colname
     *            - column name
     * @param timeUnit
     *            -in min format
     * @return format
     */
    public String groupByExpressionForTime(String tblName, String colname, long timeUnit) {
	StringBuilder sb = new StringBuilder();
	// With colname T and timeUnit 15, the minutes since SQL Server's base date 0 are
	// integer-divided by 15, multiplied back and added to 0, giving the start of the 15-minute
	// bucket (10:37 becomes 10:30); the raw column is emitted first, separated by a comma.
	sb.append(colname).append(" , dateadd(minute,(datediff(minute,0,").append(colname).append(")/").append(timeUnit + ")*").append(timeUnit).append(",0)");
	return sb.toString();
    }

    public String getOrderByWhat(String fldnme, String aggFunc, String defval, String order, boolean nullif) {
	// Produces aggFunc(field) or aggFunc(NULLIF(field, defval)) followed by order, so rows equal
	// to defval become NULL and the aggregate skips them; ("RATE","MAX","0"," desc",true) yields "
	// MAX(NULLIF(RATE, 0)) desc". order is appended without a space, so it must start with one.
	StringBuilder sb = new StringBuilder();
	sb.append(" ").append(aggFunc).append("(");
	if (nullif) {
	    sb.append("NULLIF(").append(fldnme).append(", ").append(defval).append(")");
	} else {
	    sb.append(fldnme);
	}
	sb.append(")").append(order);
	return sb.toString();
    }

}
