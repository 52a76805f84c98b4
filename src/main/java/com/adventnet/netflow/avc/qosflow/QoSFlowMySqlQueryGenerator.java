/*
 * Builds MySQL SQL text for QoS reports by overriding the PostgreSQL-style generator it extends.
 * Temporary views are CREATE VIEW statements over a UNION ALL with one SELECT per raw table key,
 * each limited to a COLLECTION_TIME window; getQoSDropQuery removes them. qosDropsQuery joins two
 * derived tables on QUEUE_INDEX. One holds summed octets per queue, built from the parent's
 * selQosGrpQry array through qosStatQuery. The other holds summed drops per queue, built by
 * getDropQry. Paging uses MySQL limit/offset, with endRow as the row count and startRow as the
 * number of rows skipped.
 */
package com.adventnet.netflow.avc.qosflow;

import com.adventnet.netflow.flow.util.NetFlowUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

/**
 * getInstance in the parent returns this class when the VW database is off and dbType is neither 0
 * nor 1.
 */
public class QoSFlowMySqlQueryGenerator extends QoSFlowQueryGenerator {

    private static final Logger NF_LOGGER = Logger.getLogger("com.adventnet.netflow");

    /**
     * Unlike the parent, this never wraps the union in an outer re-aggregating SELECT and ignores
     * qry[4]. With keys t1 and t2, the result is SELECT qry[0] FROM t1 WHERE ... GROUP by qry[1]
     * UNION ALL the same for t2, so one group key can appear once per table. Only map keys are
     * read, in insertion order.
     */
    @Override
    public String getQoSStatsTempCreatTableQuery(String tempTableName, LinkedHashMap tabls, String startTime, String endTime,
            String[] qry) {
        if (tabls != null && !tabls.isEmpty()) {
            StringBuilder createTbl = new StringBuilder();
            Iterator rawtbls = tabls.keySet().iterator();
            if (!rawtbls.hasNext()) {
                return null;
            }
            // Any exception while appending, such as a qry array shorter than three entries, is
            // printed and the text built so far is still returned.
            try {
                createTbl.append(" CREATE VIEW ").append(tempTableName).append(" AS ");
                createTbl.append(" SELECT ").append(qry[0]).append(" FROM ");
                createTbl.append(rawtbls.next());
                // Start and end times are placed verbatim inside single quotes, so callers pass
                // them already formatted for the database.
                createTbl.append(" WHERE COLLECTION_TIME between '").append(startTime).append("' and '").append(endTime)
                        .append("'");

                if (qry[2] != null) {
                    createTbl.append(" and ").append(qry[2]);
                }
                if (qry[1] != null) {
                    createTbl.append(" GROUP by ").append(qry[1]);
                }
                // UNION ALL keeps rows that repeat across tables instead of removing them as
                // duplicates.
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
     * Values are written into the text rather than bound as parameters. qry[2] is not read here.
     * qry[3] is appended raw as a tail, so with selQosGrpQry's array, where [3] is null, nothing
     * is added after GROUP BY.
     */
    public String qosStatQuery(String qosTable, String[] qry, String policyID, String classID) {
        StringBuilder query1 = new StringBuilder();

        query1.append(" SELECT ").append(qry[0]).append(" FROM ").append(qosTable);
        if (policyID != null && !"".equalsIgnoreCase(policyID)) {
            query1.append(" where POLICY_ID='").append(policyID).append("' ");
        }
        if (classID != null && !"".equalsIgnoreCase(classID)) {
            query1.append(" and CLASS_ID='").append(classID).append("' ");
        }
        if (qry[1] != null) {
            query1.append(" GROUP by ").append(qry[1]);
        }
        if (qry[3] != null) {
            query1.append(qry[3]);
        }

        NF_LOGGER.finer("qosStatsQuery PSQL: " + query1.toString());
        return query1.toString();
    }

    // Aggregates queue drops per queue index from the given drop table
    private String getDropQry(String tableNmae) {
        StringBuilder query1 = new StringBuilder("SELECT QUEUE_INDEX ,sum(QUEUE_DROPS) as QUEUE_DROPS FROM ");
        // Grouping by QUEUE_INDEX gives one row per queue, so in qosDropsQuery each stats row
        // matches at most one drop row.
        query1.append(tableNmae).append(" group by QUEUE_INDEX");
        return query1.toString();
    }

    @Override
    public String qosDropsQuery(String app, String qosTable, String qosDropTable, String fTime, String tTime, String index, boolean isBuss, long startRow, long endRow, String ifGrp) {
        // Only the select list and group list of this array are used, because qosStatQuery ignores
        // its where slot. fTime, tTime and ifGrp play no part in the text.
        String[] qryStr = selQosGrpQry(app, isBuss, index);
        StringBuilder qry = new StringBuilder();
        qry.append(" select OCTETS as n, A.QUEUE_INDEX as COLQI, POLICY_ID as COLA," + " CLASS_ID as COLB, QUEUE_DROPS as COLQD from (");
        qry.append(qosStatQuery(qosTable, qryStr, null, null)).append(" ) as A ").append("inner Join ( ").append(getDropQry(qosDropTable)).append(" )as B on ").append("A.QUEUE_INDEX=B.QUEUE_INDEX ");
        qry.append(" order by COLQD desc");
        // For example, startRow 0 and endRow 10 give limit 10 offset 0, which is the ten queues
        // with the most drops.
        qry.append(" limit ").append(endRow).append(" offset ").append(startRow);

        NF_LOGGER.finer("qosDropsQuery MYSQL: " + qry.toString());

        return qry.toString();
    }
    
    /**
     * Wraps the column in a call to the database function inetipv6_ntop; getQosConvReportQuery
     * writes the same call inline.
     */
    public String getIPV6Column(String col){
        return new StringBuilder("inetipv6_ntop(").append(col).append(")").toString();
    }
    
    @Override
    public String getQoSDropTempCreateTableQuery(String tempTableName, LinkedHashMap tabls, String stime, String etime) {
        // The private helper below never adds the parent's outer sum, so with several tables a
        // queue index appears once per table in the view.
        return getQoSTempCreateTableQuery(tempTableName, tabls, stime, etime);
    }
    
    private String getQoSTempCreateTableQuery(String tempTableName, LinkedHashMap tabls, String startTime, String endTime) {
        if (tabls != null && !tabls.isEmpty()) {
            StringBuilder createTbl = new StringBuilder();
            Iterator rawtbls = tabls.keySet().iterator();

            try {
                if (!rawtbls.hasNext()) {
                    return null;
                }
                createTbl.append(" CREATE VIEW ").append(tempTableName).append(" AS ");
                createTbl.append(" SELECT QUEUE_INDEX ,sum(QUEUE_DROPS) as QUEUE_DROPS FROM ");
                createTbl.append(rawtbls.next());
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

            }
            catch (Exception e) {
                e.printStackTrace();
            }
            NF_LOGGER.finer("QoS Stats Temp Table Create Query:" + createTbl.toString());
            return createTbl.toString();
        }
        return null;

    }
	
	@Override
	public String getQosConvReportQuery(String app, String rawTable, String qosTable, String startTime, String endTime, String index, String policy, String classes, boolean isBus, long startRow, long endRow, String ifGrp) {
		// Joins QoS rows to raw flow rows on UID and filters by direction, policy, class and time.
		// It then groups the rows into conversations. fRate divides total octets by
		// unix_timestamp(MAX(feTime)) minus unix_timestamp(MAX(fsTime)); for example, 6000 octets
		// over 3 seconds gives 2000. NULLIF makes a zero span yield NULL. isBus and ifGrp are not
		// read, so index is always compared as a quoted string.
		StringBuilder qosFlowQuery1 = new StringBuilder();

       qosFlowQuery1.append("select  COLA,COLB,COLC,MAX(COLD) as COLD,COLE,SUM(OCTETS) as n,MAX(COLF) as COLF,");
       qosFlowQuery1.append("MAX(COLG) as COLG,COLH ,sum(OCTETS)/NULLIF(unix_timestamp(MAX(feTime))-unix_timestamp(MAX(fsTime)),0) as fRate,COLNBR, COLPL, COLCL ");
       // The same ipv6Chk flag guards the outer select, the inner select and the group by, so the
       // IPv6 address columns appear in all three or in none.
       if(NetFlowUtil.ipv6Chk)
           qosFlowQuery1.append(", src_addr, dst_addr");
       // TOS>>2 drops the two low bits of TOS and keeps its upper six.
       qosFlowQuery1.append(" from ( select (SRC_ADDR_ID) as COLA, (DST_ADDR_ID) as COLB, B.NBAR_APP_ID as COLC, -366 as COLD, PROT_ID as COLE, B.OCTETS,  PORT as COLF, DST_PORT as COLG,  TOS>>2  as COLH, FLOW_START_TIME as fsTime, ");
       qosFlowQuery1.append("FLOW_END_TIME as feTime, B.NBAR_APP_ID as COLNBR, POLICY_ID as COLPL, CLASS_ID as COLCL ");
       if(NetFlowUtil.ipv6Chk){
           qosFlowQuery1.append(", inetipv6_ntop(IPV6_SRC_ADDR) as src_addr, inetipv6_ntop(IPV6_DST_ADDR) as dst_addr ");
       }
       qosFlowQuery1.append(" from ").append(qosTable).append(" as A join ").append(rawTable).append(" as B on A.UID = B.UID  where ");
       // Only QoSIN and QoSOUT write a column name before the quoted index.
       if ("QoSIN".equals(app)) {
           qosFlowQuery1.append("B.SRC_IF = '");
       }
       else if ("QoSOUT".equals(app)) {
           qosFlowQuery1.append("B.DST_IF = '");
       }
       // Backslashes and single quotes in policy and class are doubled; for example, a\b'c becomes
       // a\\b''c. String.valueOf turns a null into the text null.
       qosFlowQuery1.append(index).append("' and POLICY_ID ='" + String.valueOf(policy).replace("\\", "\\\\").replace("'", "''") + "' and CLASS_ID = '" +String.valueOf(classes).replace("\\", "\\\\").replace("'", "''"));
       qosFlowQuery1.append("' and B.COLLECTION_TIME between '");
       qosFlowQuery1.append(startTime).append("' and '").append(endTime).append("'");
       qosFlowQuery1.append(") AS conDetail1  ");
       qosFlowQuery1.append(" group by COLA, COLB, COLC, COLE, COLH , COLNBR,COLPL,COLCL ");
       if(NetFlowUtil.ipv6Chk)
           qosFlowQuery1.append(", src_addr, dst_addr");
       qosFlowQuery1.append(" order by n desc  limit ").append(endRow).append(" offset ").append(startRow);
       NF_LOGGER.finer("getQosConvReportQuery MySQL: " + qosFlowQuery1.toString());
       return qosFlowQuery1.toString();
	}

	@Override
	public String getQoSDropQuery(String tempTableName) {
		// IF EXISTS lets this run even when the view was never created.
		String qry = "DROP VIEW IF  EXISTS " + tempTableName;
		return qry;
	}
}
