/*
 * Supplies the query text used when VWServiceUtil reports a VW database, replacing each base
 * query. The merge of raw tables is a UNION ALL view. The report and details queries end with
 * getLimitSuffix, which pages with OFFSET ... FETCH NEXT ... ROWS ONLY rather than limit/offset.
 * The details query groups the joined rows directly instead of aggregating a subquery. The graph
 * truncates collection time to the minute with date_trunc in both the select and the group by.
 */
package com.adventnet.netflow.avc.urlstats;

import com.adventnet.netflow.flow.util.NetFlowUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Logger;

public class UrlStatsVWQueryGenerator extends UrlStatsQueryGenerator {
    
   private static final Logger NF_LOGGER = Logger.getLogger("com.adventnet.netflow");

   /**
    * Protected, so the shared instance is reached through UrlStatsQueryGenerator.getInstance.
    */
   protected UrlStatsVWQueryGenerator(){          
          
    }
   
    /**
     * Generates UrlStat's Unions Table query
     */
    @Override
   public String getURLTempCreateTableQuery( String tempTableName , LinkedHashMap tabls ) {
        // Produces the same stacked view as the base class: keys a and b give CREATE VIEW t AS
        // SELECT * FROM a UNION ALL SELECT * FROM b.
        StringBuffer createTbl = new StringBuffer();
        Iterator rawtbls = tabls.keySet( ).iterator( );
        try {			
            final String dropQuery = "DROP VIEW IF EXISTS " + tempTableName;            
            createTbl.append( " CREATE VIEW " + tempTableName + " AS " );
            int cntr = tabls.size( );
            while ( rawtbls.hasNext( ) && ( cntr > 1 ) ) {
                createTbl.append( " SELECT * FROM " );
                createTbl.append( rawtbls.next( ) );
                createTbl.append( " UNION ALL " );
                cntr--;
            }
            
            createTbl.append( " SELECT * FROM " + rawtbls.next( ) );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return createTbl.toString( );
    }
   
    @Override
    public String urlReportQuery(String app, String rawTable ,String urlTable , String sTime, String eTime, String iI, boolean isBus, long startRow, long endRow, String ifGrp) {
        StringBuilder urlQry = new StringBuilder();
        urlQry.append("select SUM(octets) as n, SUM(packets) as p, http_host as cola, sum(new_connections) as colb");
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
        // Groups by http_host itself rather than by the alias cola.
        urlQry.append("' group by (http_host) ");
        urlQry.append(" order by n desc ");
        // Paging comes from getLimitSuffix; a negative endRow returns every host.
        urlQry.append(getLimitSuffix( startRow , endRow ));
        NF_LOGGER.finer(" urlReportQuery VW : " + urlQry.toString());
        return  urlQry.toString();
    }
    @Override
    public String urlDetailsQuery( String app, String host, String rawTable, String urlTable, String sTime, String eTime, String iI, boolean isBus, long startRow, long endRow, String ifGrp) {
        StringBuilder qosFlowQuery1 = new StringBuilder();        
        // Aggregates in one pass, with MAX around the columns that are not grouped. TOS/4 gives
        // the same DSCP value as TOS>>2 for a non-negative byte, so 184 gives 46. fRate divides
        // summed octets by the flow duration in seconds, and NULLIF gives NULL when start and end
        // times match.
        qosFlowQuery1.append("select (SRC_ADDR_ID) as COLA, (DST_ADDR_ID) as COLB, B.NBAR_APP_ID as COLC, MAX(-366) as COLD, PROT_ID as COLE, SUM(OCTETS) as n,  MAX(PORT) as COLF, MAX(DST_PORT) as COLG,  TOS/4  as COLH, sum(OCTETS)/nullif((unix_timestamp(FLOW_END_TIME)-unix_timestamp(FLOW_START_TIME)),0) as fRate, ");
        qosFlowQuery1.append(" B.NBAR_APP_ID as COLNBR, A.http_host as COLHOST ");
        // The raw IPv6 address columns are selected here and must also appear in the group by
        // below.
        if(NetFlowUtil.ipv6Chk) {
            qosFlowQuery1.append(", IPV6_SRC_ADDR, IPV6_DST_ADDR ");
        }
        qosFlowQuery1.append(" from ").append(urlTable).append(" as A join ").append(rawTable).append(" as B on A.UID = B.UID  where ");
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
        
        // Start and end times are grouped, so each row has a single duration for fRate; flows with
        // different times therefore stay in separate rows.
        qosFlowQuery1.append(" group by SRC_ADDR_ID, DST_ADDR_ID, B.NBAR_APP_ID, PROT_ID, TOS/4, A.http_host, FLOW_START_TIME, FLOW_END_TIME ");
        if(NetFlowUtil.ipv6Chk) {
            qosFlowQuery1.append(", IPV6_SRC_ADDR, IPV6_DST_ADDR");
        }
       
        qosFlowQuery1.append(" order by n desc ");
        
        qosFlowQuery1.append(getLimitSuffix( startRow , endRow ));
        NF_LOGGER.finer(" urlDetailsQuery VW : " + qosFlowQuery1.toString());
        return qosFlowQuery1.toString();
    }
    
    @Override
    public  String getUrlStatsGraphQuery(String app,Vector hostList, String rawTable ,String urlTable,String sTime, String eTime,String iI,boolean isBus,String ifGrp ,String showByCol){
        if(hostList == null){
            return "";
        }        
        StringBuilder urlQry = new StringBuilder();        
        urlQry.append("select ").append("sum(").append(showByCol).append(") as n, ");        
        // Held in one variable so the select and the group by use identical text.
        String timeExpr = "date_trunc('MINUTE',B.COLLECTION_TIME)";
        urlQry.append(timeExpr).append(" as COLTIME, ").append("http_host ");
        urlQry.append(" from " + urlTable + " as A join " + rawTable + " as B on A.UID=B.UID where ");
        
        urlQry.append(" B.COLLECTION_TIME >= '");
        urlQry.append(quoteLiteral(sTime));
        urlQry.append("' and B.COLLECTION_TIME < '");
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
        
        // An empty host list skips the host filter. Hosts a and b give: and ( http_host = 'a' OR
        // http_host = 'b' ).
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
        
        urlQry.append(" group by ").append(timeExpr).append(", ").append("http_host").append(" order by n desc");
        NF_LOGGER.finer("urlReportQuery VW:" + urlQry.toString());
        return  urlQry.toString();        
    }
    
    /**
     * Doubles single quotes only: it's becomes it''s; null stays null.
     */
    private static String quoteLiteral( String value ) {
        return value == null ? null : value.replace( "'", "''" );
    }

    /**
     * A negative enRow drops paging entirely. Otherwise stRow rows are skipped and enRow rows
     * returned, so 20 and 10 give OFFSET 20 fetch next 10 rows only, which is rows 21 to 30.
     */
    public String getLimitSuffix( long stRow , long enRow ) {
        if ( enRow < 0 ) {
            return "";
        }
        return "OFFSET "+stRow+" fetch next "+enRow+" rows only";
    }
}
