/*
 * Generates the SQL strings for HTTP host statistics reports and acts as the factory for the
 * database-specific generators. getInstance picks a subclass or this class from the VW check and
 * NetFlowUtil.dbType, and caches it in a static field until reinitInstance clears it. This class's
 * own queries use PostgreSQL-style syntax such as :: casts, EXTRACT(EPOCH ...) and NULLIF, and
 * subclasses override each query method. Every query joins the URL table as A to a raw flow table
 * as B on UID. It then narrows by interface and collection time, and the graph also narrows by a
 * list of hosts.
 */
package com.adventnet.netflow.avc.urlstats;

import com.adventnet.netflow.flow.collector.VWServiceUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Logger;

public class UrlStatsQueryGenerator {
    
   private static final Logger NF_LOGGER = Logger.getLogger("com.adventnet.netflow");

   /**
    * Shared instance; it holds whichever generator getInstance chose on its first call after a
    * reset.
    */
   private static UrlStatsQueryGenerator singletonInst=null;
   
    /**
     * The VW check wins over dbType. dbType 0 returns this class, 1 the MSSQL generator, and any
     * other value the MySQL one. The choice stays fixed until reinitInstance runs.
     */
    public static UrlStatsQueryGenerator getInstance(){
        if(singletonInst == null) {
            if(VWServiceUtil.isVWDB()) {
                singletonInst=new UrlStatsVWQueryGenerator();
            } else if (NetFlowUtil.dbType == 0) {
                singletonInst = new UrlStatsQueryGenerator();
            }else if(NetFlowUtil.dbType == 1) {
                singletonInst = new UrlStatsMSSQLQueryGenerator();
            }else {
                singletonInst = new UrlStatsMySqlQueryGenerator();
            }
        }
        return singletonInst;
    }
          
   protected UrlStatsQueryGenerator(){          
          
    }
   
    /**
     * Clears the shared instance so the next getInstance call chooses again from the current
     * settings.
     */
    public void reinitInstance(){
        singletonInst = null;
    }

    /**
     * Doubles single quotes so a value can sit inside a quoted literal: it's becomes it''s.
     * Backslashes are left as they are, unlike in the MySQL generator.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
 
    /**
     * Generates UrlStat's Unions Table query
     */
    public String getURLTempCreateTableQuery(String tempTableName, LinkedHashMap tabls ) {
        StringBuilder createTbl = new StringBuilder();
        Iterator rawtbls = tabls.keySet().iterator();
        try {			
            createTbl.append(" CREATE VIEW ").append(tempTableName).append(" AS ");
            int cntr = tabls.size();
            // Stacks the raw tables in one view: keys a and b give CREATE VIEW t AS SELECT * FROM
            // a UNION ALL SELECT * FROM b. UNION ALL keeps every row, and the loop leaves the last
            // key for the final SELECT.
            while (rawtbls.hasNext() && (cntr > 1)) {
                createTbl.append(" SELECT * FROM ");
                createTbl.append(rawtbls.next());
                createTbl.append(" UNION ALL ");
                 cntr--;
            }
            createTbl.append(" SELECT * FROM ").append(rawtbls.next());
            
        } catch (Exception e) {
            e.printStackTrace();
         }
        NF_LOGGER.finer("HttpHost Temp Table Create Query:" + createTbl.toString());
        return createTbl.toString();
    }
    
    public String urlReportQuery(String app, String rawTable ,String urlTable , String sTime, String eTime, String iI,boolean isBus, long startRow, long endRow, String ifGrp) {
        StringBuilder urlQry = new StringBuilder();
        // Totals octets, packets and new connections per HTTP host (cola); the results are ranked
        // by octets (n).
        urlQry.append("select sum(octets) as n, sum(packets) as p, http_host as cola, sum(new_connections) as colb");
        urlQry.append(" from "+ urlTable + " as A join " + rawTable +" as B on A.UID=B.UID where ");
        if("AvcIN".equals(app)){
            urlQry.append("SRC_IF ");
        }
        else if("AvcOUT".equals(app)){
            urlQry.append("DST_IF ");
        }
        if(isBus) {
            urlQry.append(ifGrp);
        } else {
            urlQry.append(" = '" +quoteLiteral(iI) +"'");
        }
        urlQry.append(" and b.COLLECTION_TIME between '");
        urlQry.append(quoteLiteral(sTime)).append("' and '").append(quoteLiteral(eTime));
        urlQry.append("' group by cola ");
        urlQry.append(" order by n desc limit ");
        // endRow is the page size and startRow the number of rows skipped.
        urlQry.append(endRow).append(" offset ").append(startRow);
        NF_LOGGER.finer("urlReportQuery PSQL:" + urlQry.toString());
        return  urlQry.toString();
    }
  
    public  String urlDetailsQuery(String app,String host,String rawTable, String urlTable,String sTime, String eTime,String iI, boolean isBus, long startRow, long endRow,String ifGrp){
        StringBuilder qosFlowQuery1 = new StringBuilder();        
        qosFlowQuery1.append("select  COLA,COLB,COLC,MAX(COLD) as COLD,COLE,SUM(OCTETS) as n,MAX(COLF) as COLF,");
        // fRate divides the summed octets by the seconds between the latest end time and the
        // latest start time in the group; 5000 octets over 10 seconds give 500. NULLIF turns a
        // zero span into NULL instead of a division error.
        qosFlowQuery1.append("MAX(COLG) as COLG,COLH ,SUM(OCTETS)/NULLIF((EXTRACT(EPOCH FROM MAX(feTime)) - EXTRACT(EPOCH FROM MAX(fsTime))),0) as fRate,COLNBR, COLHOST  from ");
        qosFlowQuery1.append("( select (SRC_ADDR_ID) as COLA, (DST_ADDR_ID) as COLB, B.NBAR_APP_ID as COLC, -366 as COLD, PROT_ID as COLE, B.OCTETS,  PORT as COLF, DST_PORT as COLG,  TOS>>2  as COLH, FLOW_START_TIME as fsTime, ");
        qosFlowQuery1.append("FLOW_END_TIME as feTime, B.NBAR_APP_ID as COLNBR, A.http_host as COLHOST from ");
        qosFlowQuery1.append(urlTable).append(" as A join ").append(rawTable).append(" as B on A.UID = B.UID  where ");
        // The host is matched exactly inside the subquery, so every outer row carries the same
        // COLHOST.
        qosFlowQuery1.append("A.http_host='" +quoteLiteral(host)+ "' and ");
              
        if("AvcIN".equals(app)){
            qosFlowQuery1.append("SRC_IF ");
        }
        if("AvcOUT".equals(app)){
            qosFlowQuery1.append("DST_IF ");
        }
        if(isBus){
            qosFlowQuery1.append(ifGrp);
        }
        else{           
            qosFlowQuery1.append(" = '" +quoteLiteral(iI) + "'");
        }
           
        qosFlowQuery1.append(" and B.COLLECTION_TIME between '");
        qosFlowQuery1.append(quoteLiteral(sTime)).append("' and '").append(quoteLiteral(eTime)).append("'");
        qosFlowQuery1.append(") AS conDetail1 ");           
        qosFlowQuery1.append(" group by COLA, COLB, COLC, COLE, COLH,COLNBR,COLHOST order by n desc ");
        
        qosFlowQuery1.append(" limit ").append(endRow).append(" offset ").append(startRow);
        NF_LOGGER.finer("urlDetailsQuery PSQL:" + qosFlowQuery1.toString());
        return qosFlowQuery1.toString();
    }
    
    public  String getUrlStatsGraphQuery(String app,Vector hostList, String rawTable ,String urlTable,String sTime, String eTime,String iI,boolean isBus,String ifGrp ,String showByCol){
        if(hostList == null){
            return "";
        }        
        StringBuilder urlQry = new StringBuilder();        
        urlQry.append("select ").append("sum(").append(showByCol).append(") as n,");        
        // ceiling_minutes(...,1) supplies the per-minute bucket, cast to timestamp, that the group
        // by uses as COLTIME.
        urlQry.append(" ceiling_minutes(B.COLLECTION_TIME,1)::timestamp as COLTIME,").append("http_host");
        urlQry.append(" from " + urlTable + " as A join " + rawTable + " as B on A.UID=B.UID where ");
        
        // The range is half-open, with sTime included and eTime excluded, so adjacent graph
        // windows never share a row.
        urlQry.append(" B.COLLECTION_TIME>= '");
        urlQry.append(quoteLiteral(sTime));
        urlQry.append("' and B.COLLECTION_TIME <'");
        urlQry.append(quoteLiteral(eTime));
        urlQry.append("' and ");
        if("HttpHostIN".equals(app)){
            urlQry.append("SRC_IF ");
        }
        else if("HttpHostOUT".equals(app)){
            urlQry.append("DST_IF ");
        }
        if(isBus){
            urlQry.append(ifGrp);
        }else{
            urlQry.append(" = '" +quoteLiteral(iI) +"'");
        }
        
        // An empty host list adds no host filter. Each host becomes one OR term inside a single
        // parenthesised group, so the interface and time conditions still apply to all of them.
        long appCount =  hostList.size();
        if(appCount > 0)
        {
            String cName =  "http_host";
            urlQry.append(" and ( ");
            urlQry.append(cName).append(" = '").append(quoteLiteral((String)hostList.get(0))).append("'");
            for(int kk =1;kk<appCount;kk++){
                urlQry.append(" OR ").append(cName).append(" = '").append(quoteLiteral((String)hostList.get(kk))).append("'");
            }
            urlQry.append(" )");
        }
        
        urlQry.append(" group by COLTIME, http_host order by n desc");
        NF_LOGGER.finer("urlReportQuery PSQL:" + urlQry.toString());
        return  urlQry.toString();        
    }

}
