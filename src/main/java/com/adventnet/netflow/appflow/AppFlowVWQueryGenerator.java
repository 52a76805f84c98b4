/*
 * Builds Vectorwise SQL text for app-flow reports: a view that unions raw flow tables, the
 * matching drop, a paging suffix, grouped traffic queries and a total-octets query. The grouped
 * and total queries join an appflow table to a raw table on UID and build the same filter: the
 * entity value as a long IP or a quoted string, a COLLECTION_TIME range, then an hour-of-day
 * clause from TimeZoneUtil. The name given to the create query is the one the drop query later
 * removes.
 */
package com.adventnet.netflow.appflow;

import com.adventnet.netflow.beans.ReportDetailsUtil;
import com.adventnet.netflow.flow.util.TimeZoneUtil;
import com.adventnet.netflow.vectorwise.VWUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Class to generate the query for App flow monitoring in Vectorwise database
 * Used by appflow Monitoring to generate temp tables
 */
public class AppFlowVWQueryGenerator extends AppFlowQueryGenerator {


       protected String limit10Prefix = "";
       /**
        * Empty prefix and trailing LIMIT 10, the two pieces that wrap a query to keep its first
        * ten rows.
        */
       protected String limit10Suffix = "LIMIT 10";
       
       private static AppFlowQueryGenerator singletonInst = null;
 
       

	/**
	 * Creates a view over the raw tables passed, combining them with UNION ALL.
	 * <br>
	 * <p>
	 * <b>DDL:</b>
	 * <dl>
	 *    <dt><b>In Vectorwise:</b></dt>
	 *    <dd>
	 *   	<pre>CREATE VIEW NFA_PACIFICTEMP_AS select * from NFCAPD1 union all select * from NFCAPD2 union all select * from NFCAPD3;
	 *
	 *	</pre>
	 *    </dd>
	 * </dl>
	 * </p>
	 * @param tempTableName name of the view to create
	 * @param tabls raw tables, keyed by table name
	 * @return createQuery(String)
	 */
     @Override
     public String getAppFlowTempCreateTableQuery(String tempTableName, LinkedHashMap tabls) {
             // The keys of the LinkedHashMap come back in insertion order, so the union follows
             // that order.
             StringBuffer createTbl = new StringBuffer();
             Iterator rawtbls =  tabls.keySet().iterator();
             try{
               createTbl.append(" CREATE VIEW " + tempTableName + " AS ");
               // The counter stops at 1, so size-1 tables are each followed by UNION ALL; with
               // three tables this gives T1 UNION ALL T2 UNION ALL, and the last one is added
               // below with no trailing UNION ALL.
               for(int cntr=tabls.size();rawtbls.hasNext() && cntr>1;cntr--){
                  createTbl.append(" SELECT * FROM ");
                  createTbl.append(rawtbls.next());
                  createTbl.append(" UNION ALL ");
               }
               // With an empty map this next() throws, the catch prints it, and only " CREATE VIEW
               // name AS " is returned.
               createTbl.append(" SELECT * FROM " + rawtbls.next());
               
                }catch(Exception e){ e.printStackTrace(); }
               return createTbl.toString();
     }


       /*
        * 	Query to drop temp tables
        */
       @Override
       public String getAppFlowDropQuery(String tempTableName) {
       		// With "if exists", dropping a view that is absent raises no error.
       		String qry = "drop view if exists "+ tempTableName;
       		return qry;	
       } 
       /*
        * 	
        * 	Limit Suffix
        * 	@return	String
        */
       @Override
       public String getLimitSuffix(long stRow, long enRow) {
       		// A negative count means no paging. enRow is a row count, not an end index: (20, 10)
       		// gives "OFFSET 20 fetch next 10 rows only".
       		if (enRow < 0)	return "";
    	   	return "OFFSET " + stRow + " fetch next " + enRow + " rows only";
       }
       /*
        * 	Query to get distinct URL, appname and application from appflow and raw table
        */
       @Override
       public String getWholeAppQry(String entityname, String entity, String appflowTbl, String rawTable, long stTime, long edTime, String whereClauseIfnames, String groupByField, String getWhat, boolean queryFlag, long stH, long edH, String tZone) {
  
    	   	// Address columns store IPs as longs, so the entity is converted with VWUtil. Other
    	   	// values are quoted with single quotes doubled, so O'Neil becomes 'O''Neil'.
    	   	if(entityname.contains("SRC_ADDR_ID") || entityname.contains("DST_ADDR_ID")) {
				 entity = Long.toString(VWUtil.toIPAddrLongValue(entity));
			} else {
				entity = "'"+String.valueOf(entity).replace("'", "''")+"'";
			}
    	   	
           	// whereClauseIfnames comes first and is followed by "and", so it must be a full
           	// condition.
           	String whereClause = whereClauseIfnames +" and B.COLLECTION_TIME " +"between '"+ ReportDetailsUtil.getInstance().getTimeStamp(stTime)+"' and '"+ReportDetailsUtil.getInstance().getTimeStamp(edTime)+ "' and "+entityname+" = "+entity+" ";
           	// An end hour of 0 with a set start hour means end of day: 1800 and 0 become 1800 to
           	// 2400.
           	if(stH != 0 && edH == 0) {
           		edH = 2400;
           	}
           	whereClause=whereClause+  TimeZoneUtil.getStEdTimeForFilter(stH,edH,queryFlag,"COLLECTION_TIME",tZone, (short)3);
           
           	String qry = "";
           	
           	
         // The column aliases cola to colh, n, m and o are fixed names for whoever reads the rows,
         // and every branch sorts by summed octets. Any other groupByField leaves the query as an
         // empty string.
         if(groupByField.equalsIgnoreCase("NONE")){
        	   qry = "select "+getAddressColForSelQuery(getWhat,false,"SRC_ADDR_ID")+" as cola,"+getAddressColForSelQuery(getWhat,true,"DST_ADDR_ID")+" as colb,APP_ID as colc,PROT_ID as cold,SUM(OCTETS) as n,HTTPREQURL as colg,SUM(PACKETS) as m,APPNAME as colh, AVG(ROUNDTRIPTIME) as o from "+appflowTbl+"  as A join "+rawTable+" as B on A.UID=B.UID where "+whereClause+" group by "+getAddressColForSelQuery(getWhat,false,"SRC_ADDR_ID")+","+getAddressColForSelQuery(getWhat,true,"DST_ADDR_ID")+",APP_ID,PROT_ID,HTTPREQURL,APPNAME order by n desc";
           }else if(groupByField.equalsIgnoreCase("HTTPREQURL")){ 
                 qry = "select HTTPREQURL as colg,SUM(OCTETS) as n,SUM(PACKETS) m, AVG(ROUNDTRIPTIME) as o from "+appflowTbl+"  as A join "+rawTable+" as B on A.UID=B.UID where "+whereClause+" group by HTTPREQURL order by n desc";
          }else if(groupByField.equalsIgnoreCase("APPNAME")){
                 qry = "select APPNAME as colh,SUM(OCTETS) as n,SUM(PACKETS) m,AVG(ROUNDTRIPTIME) as o from "+appflowTbl+"  as A join "+rawTable+" as B on A.UID=B.UID where "+whereClause+" group by APPNAME order by n desc"; 
          }	
           return qry;
     }        
     
     
     @Override
     public String getTotalQuery(String entityname, String entity, String rawTable, String appTable, long stTime, long edTime, String ifindexstr, boolean queryFlag, long stH, long edH, String tZone) {
    	 	String totalQuery = "";    	 	
    	 	if(entityname.contains("SRC_ADDR_ID") || entityname.contains("DST_ADDR_ID")) {
				 entity = Long.toString(VWUtil.toIPAddrLongValue(entity));
			} else {
				entity = "'"+String.valueOf(entity).replace("'", "''")+"'";
			}							
			// The filter is the same as in getWholeAppQry, with ifindexstr leading it, but the
			// query returns one summed octet value with no grouping.
			totalQuery = "select  SUM(OCTETS) from "+appTable+" as A join "+rawTable+" as B on A.UID=B.UID where "+ifindexstr +" and B.COLLECTION_TIME " +"between '"+ ReportDetailsUtil.getInstance().getTimeStamp(stTime)+"' and '"+ReportDetailsUtil.getInstance().getTimeStamp(edTime)+ "' and "+entityname+" = "+entity+" ";
			if(stH != 0 && edH == 0) {
				edH = 2400;
			}
			totalQuery = totalQuery+ TimeZoneUtil.getStEdTimeForFilter(stH,edH,queryFlag,"COLLECTION_TIME",tZone, (short)3);
			return totalQuery;
     }
     
     /**
      * "dnsname" swaps in the resolved-name column for the source or destination side; any other
      * value keeps the address column passed in.
      */
     private String getAddressColForSelQuery(String getWhat, boolean isDst, String columnName) {
  		if("dnsname".equalsIgnoreCase(getWhat)){
			return isDst ? "DST_NAME" : "SRC_NAME";
		}
  		else {
  			return columnName;
  		}
     }


}
