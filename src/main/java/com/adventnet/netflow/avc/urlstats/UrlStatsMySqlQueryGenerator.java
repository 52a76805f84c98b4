/*
 * Builds MySQL query text for per-host HTTP URL statistics. It replaces each of the base
 * generator's statements with MySQL syntax. The constructor loads the HTTP_URL_Flow table
 * definition, and getURLTempCreateTableQuery reuses it to create a MERGE table over the raw tables
 * given as map keys. The report, details and graph methods each join the URL table (alias A) to a
 * raw flow table (alias B) on UID. They filter by interface and collection time, then log the SQL
 * at FINER and return it. Literal values go through quoteLiteral; table names, ifGrp and showByCol
 * are inserted as given.
 */
package com.adventnet.netflow.avc.urlstats;

import com.adventnet.nba.util.NbaUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.meta.NFTableDef;
import com.adventnet.netflow.meta.NFTableQueryInfo;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Logger;

public class UrlStatsMySqlQueryGenerator extends  UrlStatsQueryGenerator {

    private static final Logger NF_LOGGER = Logger.getLogger("com.adventnet.netflow");

    /**
     * Table definition used as the template for the merge table; it is fetched once, in the
     * constructor.
     */
    NFTableDef urlTbl = null;

    public UrlStatsMySqlQueryGenerator() {
        if(urlTbl == null) {
            urlTbl = NFTableQueryInfo.getInstance().getTableDef("HTTP_URL_Flow");
        }
    }

    /**
     * Takes the template's MySQL CREATE TABLE text and swaps each occurrence of the template table
     * name for tableName. Any exception is printed and null is returned.
     */
    private String getCreateTableMySql( String tableName ) {
        try {
            return NbaUtil.findAndReplace( urlTbl.getMySqlCreateTableQuery() , urlTbl.getTableName() , tableName );
        }
        catch ( final Exception ex ) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Escapes a value for a single-quoted MySQL literal: each backslash is doubled, then each
     * quote is doubled. O'Brien becomes O''Brien and a\b becomes a\\b; null stays null.
     */
    private static String quoteLiteral( String value ) {
        return value == null ? null : value.replace( "\\", "\\\\" ).replace( "'", "''" );
    }
    
    @Override
   public String getURLTempCreateTableQuery( String tempTableName, LinkedHashMap tabls ) {
        StringBuilder createTbl = new StringBuilder();
        try {			
            Iterator rawtbls = tabls.keySet().iterator();             
            createTbl.append(getCreateTableMySql(tempTableName));
            // Appends MERGE options to the copied CREATE TABLE. The loop writes every key but the
            // last with a trailing comma and stops when cntr reaches 1; the last key then closes
            // the list, so keys x, y, z give UNION=(x,y,z). INSERT_METHOD=LAST sends inserts to
            // the final table listed.
            createTbl.append("INSERT_METHOD=LAST TYPE=MERGE UNION=(");  
            // Add Unions
            int cntr = tabls.size();
            while (rawtbls.hasNext() && (cntr > 1)) {
                createTbl.append(rawtbls.next()).append(",");   
                cntr--;
            }
            createTbl.append(rawtbls.next()).append(")");  
        } catch (Exception e) {
            e.printStackTrace();
        }	
          NF_LOGGER.finer("createTbl.toString() HttpUrl MySQL: " + createTbl.toString());
        return createTbl.toString();
    }
    
    @Override
    public String urlReportQuery(String app, String rawTable ,String urlTable , String sTime, String eTime, String iI, boolean isBus, long startRow, long endRow, String ifGrp) {
        StringBuilder urlQry = new StringBuilder();
        urlQry.append("select SUM(OCTETS) as n, SUM(PACKETS) as p, HTTP_HOST as cola, SUM(NEW_CONNECTIONS) as colb");
        urlQry.append(" from "+ urlTable + " as A join " + rawTable +" as B on A.UID=B.UID where ");
        
        // app picks the interface column: AvcIN filters on SRC_IF and AvcOUT on DST_IF.
        if("AvcIN".equals(app)){
            urlQry.append("SRC_IF ");
        }
        else if("AvcOUT".equals(app)){
            urlQry.append("DST_IF ");
        }
        // For a group, ifGrp is appended verbatim right after the column name, so it must carry
        // its own operator. Otherwise a single interface is matched by equality.
        if(isBus) {
            urlQry.append(ifGrp);
        } else {
            urlQry.append(" = '" +quoteLiteral(iI) +"'");
        }
        
        // between includes both sTime and eTime.
        urlQry.append(" and B.COLLECTION_TIME between '");
        urlQry.append(quoteLiteral(sTime)).append("' and '").append(quoteLiteral(eTime));
        
        urlQry.append("' group by cola ");
        urlQry.append(" order by n desc limit ");
        // endRow is the row count and startRow the rows skipped: startRow 20 with endRow 10
        // returns rows 21 to 30 of the ranking by octets.
        urlQry.append(endRow).append(" offset ").append(startRow);
        NF_LOGGER.finer("urlReportQuery PSQL:" + urlQry.toString());
        return urlQry.toString();
    }

    @Override
   public String urlDetailsQuery(String app,String host,String rawTable, String urlTable,String sTime, String eTime,String iI, boolean isBus, long startRow, long endRow, String ifGrp)   {                 
        StringBuilder qosFlowQuery1 = new StringBuilder(); 
        qosFlowQuery1.append("select  COLA,COLB,COLC,MAX(COLD) as COLD,COLE,SUM(OCTETS) as n,MAX(COLF) as COLF,");
        // The subquery picks out one host's flows. The outer query groups them per address pair,
        // application, protocol and ToS class. fRate divides the summed octets by the span in
        // seconds between flow end and flow start.
        qosFlowQuery1.append("MAX(COLG) as COLG,COLH ,sum(OCTETS)/(unix_timestamp(feTime)-unix_timestamp(fsTime))as fRate,COLNBR, COLHOST ");
        if(NetFlowUtil.ipv6Chk) {
            qosFlowQuery1.append(", src_addr, dst_addr");
        }
        // TOS>>2 drops the two low bits of the ToS byte, leaving the DSCP value: 184 becomes 46.
        qosFlowQuery1.append(" from ( select (SRC_ADDR_ID) as COLA, (DST_ADDR_ID) as COLB, B.NBAR_APP_ID as COLC, -366 as COLD, PROT_ID as COLE, B.OCTETS,  PORT as COLF, DST_PORT as COLG,  TOS>>2  as COLH, FLOW_START_TIME as fsTime, ");
        qosFlowQuery1.append("FLOW_END_TIME as feTime, B.NBAR_APP_ID as COLNBR, A.http_host as COLHOST ");
        
        // The IPv6 columns are added in the inner select, the outer select and the group by
        // together. All three places must stay in step.
        if(NetFlowUtil.ipv6Chk) {
            qosFlowQuery1.append(", inetipv6_ntop(IPV6_SRC_ADDR) as src_addr, inetipv6_ntop(IPV6_DST_ADDR) as dst_addr ");
        }
        
        qosFlowQuery1.append(" from ");
        qosFlowQuery1.append(urlTable).append(" as A join ").append(rawTable).append(" as B on A.UID = B.UID  where ");
        qosFlowQuery1.append("A.http_host='" +quoteLiteral(host)+ "' and ");
        if("AvcIN".equals(app)){
            qosFlowQuery1.append("SRC_IF ");
        }
        if("AvcOUT".equals(app)){
            qosFlowQuery1.append("DST_IF ");
        }
        if(isBus) {
            qosFlowQuery1.append(ifGrp);
        } else {
            qosFlowQuery1.append(" = '" +quoteLiteral(iI) + "'");
        }
        qosFlowQuery1.append(" and B.COLLECTION_TIME between '");
        qosFlowQuery1.append(quoteLiteral(sTime)).append("' and '").append(quoteLiteral(eTime)).append("'");
        qosFlowQuery1.append(") AS conDetail1 ");           
        qosFlowQuery1.append(" group by COLA, COLB, COLC, COLE, COLH,COLNBR,COLHOST");
        
        if(NetFlowUtil.ipv6Chk) {
            qosFlowQuery1.append(", src_addr, dst_addr");
        }
        
        qosFlowQuery1.append(" order by n desc  limit ").append(endRow).append(" offset ").append(startRow);
        NF_LOGGER.finer("urlDetailsQuery MySQL:" + qosFlowQuery1.toString());
        return qosFlowQuery1.toString();
    }
    
    @Override
    public String getUrlStatsGraphQuery(String app,Vector hostList, String rawTable ,String urlTable ,String sTime,String eTime,String iI,boolean isBus,String ifGrp,String showByCol) {
       if (hostList == null) {
           return "";
       }
        
       StringBuilder urlQry = new StringBuilder();
       // Sums the column named by showByCol, which is inserted as given, per minute bucket from
       // selectExpressionForTime and per host.
       urlQry.append("select ").append("sum(").append(showByCol).append(") as n,").append(selectExpressionForTime("B", "B.COLLECTION_TIME",1)).append(" as COLTIME, HTTP_HOST");       
       urlQry.append(" from " + urlTable + " as A join " + rawTable + " as B on A.UID=B.UID where ");
      
       // The time range is half-open: a row at exactly eTime is left out, so consecutive windows
       // never count a boundary row twice.
       urlQry.append(" B.COLLECTION_TIME >= '");
       urlQry.append(quoteLiteral(sTime));
       urlQry.append("' and B.COLLECTION_TIME < '");
       urlQry.append(quoteLiteral(eTime));
       urlQry.append("' and ");
       // The graph takes the HttpHostIN/HttpHostOUT names, not the AvcIN/AvcOUT names used by the
       // report and details queries.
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
        
        long appCount =  hostList.size();
        // A null list returns an empty query, while an empty list only skips the host filter.
        // Hosts a and b give: and ( HTTP_HOST = 'a' OR HTTP_HOST = 'b' ).
        if(appCount > 0)
        {   String cName =  "HTTP_HOST";
            urlQry.append(" and ( ");
            urlQry.append(cName).append(" = '").append(quoteLiteral((String)hostList.get(0))).append("'");
            for(int kk =1;kk<appCount;kk++){
                urlQry.append(" OR ").append(cName).append(" = '").append(quoteLiteral((String)hostList.get(kk))).append("'");
            }
            urlQry.append(" )");
        }         
        urlQry.append(" group by COLTIME, HTTP_HOST order by n desc");     
        NF_LOGGER.finer("getUrlStatsGraphQuery MySql:" + urlQry.toString());
        return urlQry.toString();
    }
    
    /**
     * Builds a text key from the date digits plus an HHMMSS part. hour*10000 plus
     * floor(minute/timeUnit)*100 is read by time_format as a time, so 14:37 with timeUnit 1 gives
     * 143700 after the yyyymmdd digits.
     */
    public  String selectExpressionForTime(String tblName, String colname ,long timeUnit) {
        StringBuilder sb = new StringBuilder();
		sb.append("concat(date_format(").append(colname).append(", '%Y%m%d'),time_format(hour(").append(colname).append(")*10000+floor(minute(").append(colname);
		sb.append(")/").append(timeUnit).append(" )*1*100 , '%H%i%s'))");
        
        return sb.toString();
    }
    
    /**
     * Builds a date-plus-time key of the same shape as selectExpressionForTime, for use in a group
     * by.
     */
    public String groupByExpressionForTime(String tblName, String colname ,long timeUnit) {
        StringBuilder sb = new StringBuilder();
		sb.append("concat(DATE_FORMAT(").append(colname).append(" ,"); 
		sb.append("'").append("%Y%m%d").append("'),time_format(hour(").append(colname).append(")*10000+floor(minute(B.COLLECTION_TIME)/");
		sb.append(timeUnit).append(" )*100 , '%H%i%s'))");
		
        return sb.toString();
    }
    

    }
