/*
 * Builds SQL text for QoS traffic and queue-drop reports. This base class writes PostgreSQL-style
 * statements, and subclasses override methods for other databases. getInstance picks one generator
 * and caches it in a static field, and reinitInstance clears that field so the next call chooses
 * again. Several helpers return a five-slot String array holding a select list, a group list, a
 * where condition, a tail and a flag; getQoSStatsTempCreatTableQuery and qosStatQuery consume
 * these arrays. The view builders create time-windowed views over several raw tables, and
 * getQoSDropQuery or dropQoSTable removes them.
 */
package com.adventnet.netflow.avc.qosflow;

import com.adventnet.netflow.flow.collector.VWServiceUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.medianet.MediaNetQueryGenerator;
import com.adventnet.netflow.medianet.MediaServerUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.logging.Logger;

public class QoSFlowQueryGenerator {

    private static final Logger NF_LOGGER = Logger.getLogger("com.adventnet.netflow");
    /**
     * Static and filled lazily with no locking; it is shared by every caller until reinitInstance
     * clears it.
     */
    private static QoSFlowQueryGenerator singletonInst = null;
    
    
    /**
     * The VW database check comes before dbType; for example, isVWDB false with dbType 2 yields
     * QoSFlowMySqlQueryGenerator. Once the field is set, later changes to dbType have no effect
     * until reinitInstance is called.
     */
    public static QoSFlowQueryGenerator getInstance() {
    	if (singletonInst == null) {
    		if (VWServiceUtil.isVWDB()) {
    			singletonInst = new QoSFlowVWQueryGenerator();
    		}else{
    			// dbType 0 uses this PostgreSQL generator, 1 MSSQL, anything else MySQL
    			if(NetFlowUtil.dbType==0){
    				singletonInst = new QoSFlowQueryGenerator();
    			}else if(NetFlowUtil.dbType==1){
    				singletonInst = new QoSFlowMSSQLQueryGenerator();
    			}else{
    				singletonInst = new QoSFlowMySqlQueryGenerator();
    			}
    		}
    	}
    	 return singletonInst;
    }
    
    /**
     * This is an instance method, but it resets the static cache for all callers.
     */
    public void reinitInstance(){
    	singletonInst = null;
    }
    
    public String getQoSDropTempCreateTableQuery(String tempTableName, LinkedHashMap tabls, String stime, String etime) {
        return getQoSTempCreateTableQuery(tempTableName, tabls, stime, etime);
    }

    /**
     * With more than one table key, the per-table sums are wrapped in an outer SELECT that sums
     * again by QUEUE_INDEX, so each index appears once. For example, t1 has index 3 with 5 drops
     * and t2 has index 3 with 2 drops: the inner rows are (3,5) and (3,2), and the outer row is
     * (3,7). With one table, its own GROUP BY already gives one row per index, so no wrapper is
     * added.
     */
    private String getQoSTempCreateTableQuery(String tempTableName, LinkedHashMap tabls, String startTime, String endTime) {
        if (tabls != null && !tabls.isEmpty()) {
            StringBuilder createTbl = new StringBuilder();
            Iterator rawtbls = tabls.keySet().iterator();
            
            try {
                if (!rawtbls.hasNext()) {
                    return null;
                }
                createTbl.append(" CREATE VIEW ").append(tempTableName).append(" AS ");
                boolean appen = false;
                if (tabls.size() > 1) {
                    createTbl.append(" SELECT QUEUE_INDEX ,sum(QUEUE_DROPS) as QUEUE_DROPS FROM ( ");
                    appen = true;
                }
                createTbl.append(" SELECT QUEUE_INDEX ,sum(QUEUE_DROPS) as QUEUE_DROPS FROM ");
                createTbl.append(rawtbls.next());
                // Times are inserted verbatim between single quotes.
                createTbl.append(" WHERE COLLECTION_TIME between '").append(startTime).append("' and '").append(endTime)
                        .append("'");
                createTbl.append(" GROUP by QUEUE_INDEX ");
                while (rawtbls.hasNext()) {
                    createTbl.append(" UNION ALL ");
                    createTbl.append(" SELECT QUEUE_INDEX ,sum(QUEUE_DROPS) as QUEUE_DROPS FROM ");
                    createTbl.append(rawtbls.next());
                    createTbl.append(" WHERE COLLECTION_TIME between '").append(startTime).append("' and '").append(endTime)
                            .append("'");
                    createTbl.append(" GROUP by QUEUE_INDEX ");
                }
                if (appen) {
                    createTbl.append(" ) as droptbl GROUP by QUEUE_INDEX ");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            NF_LOGGER.finer("QoS Stats Temp Table Create Query:" + createTbl.toString());
            return createTbl.toString();
        }
        return null;

    }

    /**
     * qry needs five slots: [0] select list, [1] group list, [2] extra condition and [4] wrap
     * flag. [0] is reused by the outer SELECT over the union's output, so sum(OCTETS) as OCTETS
     * re-sums the per-table OCTETS. The array from getQosConvReportQuery sets [4] to false with
     * select *, which gives a plain union.
     */
    public String getQoSStatsTempCreatTableQuery(String tempTableName, LinkedHashMap tabls, String startTime, String endTime,
            String[] qry) {
        if (tabls != null && !tabls.isEmpty()) {
            StringBuilder createTbl = new StringBuilder();
            Iterator rawtbls = tabls.keySet().iterator();
            if (!rawtbls.hasNext()) {
                return null;
            }
            try {
                createTbl.append(" CREATE VIEW ").append(tempTableName).append(" AS ");
                boolean append = false;
                // "true".equals lets a null flag count as false instead of throwing.
                if ("true".equals(qry[4]) && tabls.size() > 1) {
                    createTbl.append(" SELECT ").append(qry[0]).append(" FROM ( ");
                    append = true;
                }
                createTbl.append(" SELECT ").append(qry[0]).append(" FROM ");

                createTbl.append(rawtbls.next());
                createTbl.append(" WHERE COLLECTION_TIME between '").append(startTime).append("' and '").append(endTime)
                        .append("'");

                if (qry[2] != null) {
                    createTbl.append(" and ").append(qry[2]);
                }
                if (qry[1] != null) {
                    createTbl.append(" GROUP by ").append(qry[1]);
                }
                while (rawtbls.hasNext()) {
                    createTbl.append(" UNION ALL ");
                    createTbl.append(" SELECT ").append(qry[0]).append(" FROM ");

                    createTbl.append(rawtbls.next());
                    createTbl.append(" WHERE COLLECTION_TIME between '").append(startTime).append("' and '").append(endTime)
                            .append("'");

                    if (qry[2] != null) {
                        createTbl.append(" and ").append(qry[2]);
                    }
                    if (qry[1] != null) {
                        createTbl.append(" GROUP by ").append(qry[1]);
                    }
                }
                // Regrouping by qry[1] merges per-table rows that share a key; for example,
                // POLICY_ID,CLASS_ID present in two tables becomes one row.
                if (append) {
                    createTbl.append(" ) as qosstattbl");
                    if (qry[1] != null) {
                        createTbl.append(" GROUP by ").append(qry[1]);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            NF_LOGGER.finer("QoS Stats Temp Table Create Query:" + createTbl.toString());
            return createTbl.toString();
        }
        return null;
    }

    public String getQoSDropQuery(String tempTableName){
       // IF EXISTS lets this run even when the view was never created.
       String qry="DROP VIEW IF  EXISTS " +tempTableName;
       return qry;
    }

    /**
     * The statement comes from MediaNetQueryGenerator, not from getQoSDropQuery, and runs through
     * MediaServerUtil. Any exception is swallowed and reported as false.
     */
    public boolean dropQoSTable(String tName) {
        String dropQry = "";
        dropQry = MediaNetQueryGenerator.getInstance().getMediaNetDropQuery(tName);
        try {            
        	MediaServerUtil.getInstance().executeUpdate(dropQry);
            return true;
        }
        catch (Exception e) {
            return false;
        }

    }

    /**
     * Fills the array for the stats view. isShowApp adds NBAR_APP_ID to the select and group lists
     * and swaps the paged tail for an unpaged ordering. Any app other than QoSOUT uses SRC_IF.
     * When isBuss is set, ifGrp follows the column directly, so it must supply its own comparison;
     * otherwise = and index are added. For example, QoSOUT with index 5 gives DST_IF =5.
     */
    public String[] qosStatQuery(String app, String index, boolean isBuss, long startRow, long endRow, boolean isShowApp, String ifGrp) {
        String[] qry = new String[5];
        //qry[0] = string to select
        //qry[1] = group condition for the table
        //qry[2] = where conditon for the table
        //qry[3] = if we need to get the policy ID and  class ID for policy and class table then the qry[3] alone has to be have string
        //qry[4] = if the value present then we can create view for record result
        qry[4] = "true";
        qry[0] = " sum(OCTETS) as OCTETS,POLICY_ID ,CLASS_ID ";
        qry[1] = " POLICY_ID ,CLASS_ID ";
        // startRow 0 and endRow 10 give " ORDER by OCTETS desc  limit 10 offset 0".
        qry[3] = " ORDER by OCTETS desc  limit " + endRow + " offset " + startRow;
        if (isShowApp) {
            qry[0] += ", NBAR_APP_ID  ";
            qry[1] += " ,NBAR_APP_ID  ";
            qry[3] = " ORDER by  POLICY_ID ,CLASS_ID ";
        }
        String critQry1 = "SRC_IF ";

        if ("QoSOUT".equals(app)) {
            critQry1 = "DST_IF ";
        }
        StringBuilder critQry = new StringBuilder(critQry1);
        if (isBuss) {
            critQry.append(ifGrp);
        }
        else {
            critQry.append("=");
            critQry.append(index);
        }
        qry[2] = critQry.toString();
        return qry;
    }

    /**
     * Each value is added to whereCri in the same order as its ? placeholder, so the caller binds
     * whereCri in list order. whereCri must be non-null and empty on entry, because its emptiness
     * decides whether CLASS_ID opens the WHERE or follows with and. For example, only class C2
     * gives " where CLASS_ID= ?" with whereCri [C2]. qry[3] supplies the tail, such as the
     * ORDER/limit text above.
     */
    public String qosStatQuery(String qosTable, String[] qry, String policyID, String classID, LinkedList whereCri) {
        StringBuilder query1 = new StringBuilder("select * from ");

        query1.append(qosTable);
        if (policyID != null && !"".equalsIgnoreCase(policyID)) {
            query1.append(" where POLICY_ID= ? ");
            whereCri.add(policyID);
        }
        if (classID != null && !"".equalsIgnoreCase(classID)) {
            query1.append(whereCri.isEmpty() ? " where CLASS_ID= ?" : " and CLASS_ID= ?");
            whereCri.add(classID);
        }

        query1.append(qry[3]);

        NF_LOGGER.finer("qosStatsQuery PSQL: " + query1.toString());
        return query1.toString();
    }
    

    /**
     * Per-queue grouping array with no tail ([3] stays null). When isBuss is set, index follows
     * the column with no = and must carry its own comparison. An app other than QoSIN or QoSOUT
     * writes no column name.
     */
    public String[] selQosGrpQry(String app, boolean isBuss, String index) {
        String[] toRet = new String[5];
        toRet[0] = " sum(OCTETS) as OCTETS, QUEUE_INDEX,POLICY_ID,CLASS_ID";
        toRet[4] = "true";
        toRet[1] = "  QUEUE_INDEX,POLICY_ID,CLASS_ID";

        StringBuilder qry = new StringBuilder();
        if ("QoSIN".equals(app)) {
            qry.append("SRC_IF ");
        }
        else if ("QoSOUT".equals(app)) {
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
     * select * with flag false makes the stats view builder keep a plain union. [1] is null, so no
     * GROUP BY is added. Policy and class have single quotes doubled, and index is placed
     * unquoted.
     */
    public String[] getQosConvReportQuery(String app, String index, String policy, String classes, boolean isBuss) {
        String[] toRet = new String[5];
        toRet[0] = "*";
        toRet[4] = "false";
        StringBuilder qosFlowQuery1 = new StringBuilder();

        if ("QoSIN".equalsIgnoreCase(app)) {
            qosFlowQuery1.append(" SRC_IF  ");
        }
        else if ("QoSOUT".equalsIgnoreCase(app)) {
            qosFlowQuery1.append(" DST_IF  ");
        }
        if (!isBuss) {
            qosFlowQuery1.append(" =  ");
        }
        qosFlowQuery1.append(index).append(" and POLICY_ID ='" + String.valueOf(policy).replace("'", "''") + "' and CLASS_ID = '" +String.valueOf(classes).replace("'", "''")+"'" );

        toRet[2] = qosFlowQuery1.toString();

        return toRet;
    }

    /**
     * Same shape as the MySQL override, but the span is computed with EXTRACT(EPOCH FROM ...) and
     * isBus is honoured by appending ifGrp in place of = index. For example, 6000 octets between
     * starts and ends 3 seconds apart gives fRate 2000, and a zero span gives NULL through NULLIF.
     * Only single quotes are doubled.
     */
    public String getQosConvReportQuery(String app, String rawTable, String qosTable, String startTime, String endTime, String index, String policy, String classes, boolean isBus, long startRow, long endRow, String ifGrp) {
        StringBuilder qosFlowQuery1 = new StringBuilder();

        qosFlowQuery1.append("select  COLA,COLB,COLC,MAX(COLD) as COLD,COLE,SUM(OCTETS) as n,MAX(COLF) as COLF,");
        qosFlowQuery1.append("MAX(COLG) as COLG,COLH ,SUM(OCTETS)/NULLIF((EXTRACT(EPOCH FROM MAX(feTime)) - EXTRACT(EPOCH FROM MAX(fsTime))),0) as fRate,COLNBR, COLPL, COLCL  from ");
        qosFlowQuery1.append( "( select (SRC_ADDR_ID) as COLA, (DST_ADDR_ID) as COLB, B.NBAR_APP_ID as COLC, -366 as COLD, PROT_ID as COLE, B.OCTETS,  PORT as COLF, DST_PORT as COLG,  TOS>>2  as COLH, FLOW_START_TIME as fsTime, ");
        qosFlowQuery1.append("FLOW_END_TIME as feTime, B.NBAR_APP_ID as COLNBR, policy_id as COLPL, class_id as COLCL   from ");
        qosFlowQuery1.append(qosTable).append(" as A inner join ").append(rawTable).append(" as B on A.UID = B.UID  where ");
        if ("QoSIN".equals(app)) {
            qosFlowQuery1.append("B.SRC_IF ");
        }
        else if ("QoSOUT".equals(app)) {
            qosFlowQuery1.append("B.DST_IF ");
        }
        if (!isBus) {
            qosFlowQuery1.append("= ").append(index);
        }
        else {
            qosFlowQuery1.append(ifGrp);
        }

        qosFlowQuery1.append(" and POLICY_ID ='" + String.valueOf(policy).replace("'", "''") + "' and CLASS_ID = '" +String.valueOf(classes).replace("'", "''"));
        qosFlowQuery1.append("' and B.COLLECTION_TIME between '");
        qosFlowQuery1.append(startTime).append("' and '").append(endTime).append("'");
        qosFlowQuery1.append(") AS conDetail1  ");
        qosFlowQuery1.append(" group by COLA, COLB, COLC, COLE, COLH , COLNBR,COLPL,COLCL   order by n desc  limit ").append(endRow).append(" offset ").append(startRow);
        NF_LOGGER.finer("getQosConvReportQuery PSQL: " + qosFlowQuery1.toString());
        return qosFlowQuery1.toString();
    }

    /**
     * Queries the QoS table directly and groups by the select aliases. With isShowApp, rows are
     * grouped by policy, class and app, ordered by policy then class, and not paged. Otherwise
     * rows are ordered by byte total with limit endRow offset startRow.
     */
    public String qosStatsQuery(String app, String qosTable, String fTime, String tTime, String index, boolean isBuss, long startRow, long endRow, boolean isShowApp, String ifGrp, String policyID, String classID) {
        StringBuilder query1 = new StringBuilder();
        query1.append("select sum(OCTETS) as n,POLICY_ID as COLA,CLASS_ID as COLB ");
        if (isShowApp) {
            query1.append(", NBAR_APP_ID as COLC ");
        }
        query1.append(" from ");
        query1.append(qosTable);
        query1.append(" where ");
        if ("QoSIN".equals(app)) {
            if (isBuss) {
                query1.append("SRC_IF ");
                query1.append(ifGrp);
            }
            else {
                query1.append("SRC_IF=");
                query1.append(index);
            }

        }
        else if ("QoSOUT".equals(app)) {
            if (isBuss) {
                query1.append(" DST_IF ");
                query1.append(ifGrp);
            }
            else {
                query1.append("DST_IF=");
                query1.append(index);
            }

        }
        // Policy and class filters are appended only when non-empty, each with single quotes
        // doubled.
        if (policyID != null && !"".equalsIgnoreCase(policyID)) {
            query1.append(" and POLICY_ID= '").append(policyID.replace("'", "''")).append("' ");

        }
        if (classID != null && !"".equalsIgnoreCase(classID)) {
            query1.append(" and CLASS_ID= '").append(classID.replace("'", "''")).append("' ");

        }

        query1.append(" and COLLECTION_TIME between '");
        // The closing quote after tTime is written by whichever branch follows.
        query1.append(fTime).append("' and '")
                .append(tTime);

        if (isShowApp) {
            query1.append("' group by COLA,COLB,COLC order by COLA, COLB");
        }
        else {
            query1.append("' group by COLA,COLB ");
            query1.append("order by n desc");
            query1.append(" limit ").append(endRow).append(" offset ").append(startRow);
        }

        NF_LOGGER.finer("qosStatsQuery PSQL: " + query1.toString());
        return query1.toString();
    }

    /**
     * Joins the two tables as given, with no inline aggregation. qosTable must already hold
     * QUEUE_INDEX, OCTETS, POLICY_ID and CLASS_ID, which a stats view built from selQosGrpQry
     * provides. qosDropTable must hold QUEUE_INDEX and QUEUE_DROPS. app, the times, index, isBuss
     * and ifGrp are not read.
     */
    public String qosDropsQuery(String app, String qosTable, String qosDropTable, String fTime, String tTime, String index, boolean isBuss, long startRow, long endRow, String ifGrp) {

        StringBuilder qry = new StringBuilder();
        qry.append(" select OCTETS as n, A.QUEUE_INDEX as COLQI, POLICY_ID as COLA," + " CLASS_ID as COLB, QUEUE_DROPS as COLQD from ");
        qry.append(qosTable).append(" as A inner Join ").append(qosDropTable).append(" as B on ").append("A.QUEUE_INDEX=B.QUEUE_INDEX ");
        qry.append(" order by COLQD desc");
        qry.append(" limit ").append(endRow).append(" offset ").append(startRow);

        NF_LOGGER.finer("qosDropsQuery PSQL: " + qry.toString());

        return qry.toString();
    }
}
