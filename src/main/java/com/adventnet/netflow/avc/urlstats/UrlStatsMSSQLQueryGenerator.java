/*
 * Holds the SQL Server versions of the URL statistics queries. The temporary URL source is a UNION
 * ALL view over the raw tables. The report and detail queries page with ROW_NUMBER in a subquery,
 * and the graph query buckets traffic per minute for chosen hosts. String literals pass through
 * escapeLiteral, while ifGrp and table names are inserted as given.
 */
package com.adventnet.netflow.avc.urlstats;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Logger;

public class UrlStatsMSSQLQueryGenerator extends UrlStatsQueryGenerator
{

	private static final Logger NF_LOGGER = Logger.getLogger("com.adventnet.netflow");
	protected UrlStatsMSSQLQueryGenerator() {}

	/**
	 * The map's keys are the table names. Three tables t1, t2 and t3 give CREATE VIEW v AS SELECT
	 * * FROM t1 UNION ALL SELECT * FROM t2 UNION ALL SELECT * FROM t3.
	 */
	@Override
	public String getURLTempCreateTableQuery(String tempTableName , LinkedHashMap tables)
	{
		
		StringBuilder createTbl = new StringBuilder();
		Iterator rawTables = tables.keySet().iterator();
		int remaining;
		try
		{
			String dropQuery = "IF  EXISTS (SELECT * FROM sysobjects WHERE name = '"+ tempTableName + "' AND type = 'V') "+ "DROP VIEW " + tempTableName;
			createTbl.append(" CREATE VIEW ").append(tempTableName).append(" AS ");
			remaining = tables.size();

			// The loop stops with one table left, so the last SELECT has no trailing UNION ALL.
			// With an empty map, next() throws, the exception is printed, and only the CREATE VIEW
			// header is returned.
			while(rawTables.hasNext() && remaining > 1)
			{
				createTbl.append(" SELECT * FROM ");
				createTbl.append(rawTables.next());
				createTbl.append(" UNION ALL ");
				remaining--;
			}
			createTbl.append(" SELECT * FROM ").append(rawTables.next());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return createTbl.toString();
	}
	/**
	 * Query used for fetching the details for url page
	 * @param app
	 * @param rawTable
	 * @param urlTable
	 * @param sTime
	 * @param eTime
	 * @param ifIndex
	 * @param isBus
	 * @param startRow
	 * @param endRow
	 * @param ifGrp
	 * @return
	 */

	@Override
	public String urlReportQuery(String app, String rawTable, String urlTable, String sTime, String eTime  ,String ifIndex, boolean isBus , long startRow, long endRow,String ifGrp)
	{ 
        // The 0-based offset and count become 1-based inclusive ROW_NUMBER bounds. startRow 20 and
        // count 11 become rows 21 to 31.
        endRow = startRow + endRow; 
        startRow =  startRow + 1;   
        
        StringBuilder urlQry = new StringBuilder();
        urlQry.append(" SELECT * from ( select sum(octets) as n, sum(packets) as p, http_host as cola, sum(new_connections) as colb");    	
        // Rows are numbered by total octets, highest first. The outer query filters on Row because
        // the window value cannot be used in the inner WHERE.
        urlQry.append(", ROW_NUMBER() OVER (ORDER BY sum(octets) desc) AS Row ");
        
        urlQry.append(" from "+ urlTable +" as A join " + rawTable + " as B on A.UID=B.UID where ");

        // AvcIN selects the source interface and AvcOUT the destination interface.
        if ( "AvcIN".equals(app))
        {
            urlQry.append("SRC_IF "); 
        }
        else if ( "AvcOUT".equals(app)) 
        {
            urlQry.append("DST_IF ");
        }
        
        if (isBus)
        {
            urlQry.append(ifGrp);
        }
        else
        {
            urlQry.append(" = '"+ escapeLiteral(ifIndex) +"'");
        }
        
        urlQry.append(" and b.COLLECTION_TIME between '");
        urlQry.append(escapeLiteral(sTime)).append("' and '").append(escapeLiteral(eTime));
        // Grouping by http_host gives one ranked row per host.
        urlQry.append("' group by http_host) AS OuterQry WHERE Row BETWEEN ").append(startRow).append(" AND ").append(endRow).append(" ;");

        NF_LOGGER.finer("URL Main Page Query : " + urlQry.toString());

        return urlQry.toString();
    }



    /**
     * This method is used to construct URL details page query.
     * @param app
     * @param host
     * @param rawTable
     * @param urlTable
     * @param sTime
     * @param eTime
     * @param ifIndex
     * @param ifGrp
     * @param isBus
     * @return Query
     */
    @Override
    public String urlDetailsQuery(String app, String host, String rawTable, String urlTable, String sTime, String eTime ,String ifIndex,boolean isBus , long startRow, long endRow,String ifGrp)
    {
        StringBuilder urldetQry = new StringBuilder();   
        
        endRow = startRow + endRow;
        startRow =  startRow + 1;
        
        // Both address IDs are converted by the database function dbo.INET_BINTOSTR before they
        // are returned.
        urldetQry.append("select * from (select  dbo.INET_BINTOSTR (SRC_ADDR_ID) as COLA,  dbo.INET_BINTOSTR (DST_ADDR_ID) as COLB, " );
        urldetQry.append("B.APP_ID as COLC, MAX(-366) as COLD, PROT_ID as COLE, SUM(OCTETS) as n, MAX(B.PORT) as COLF, MAX(DST_PORT) as COLG,");
        // fRate divides the group's octets by the seconds between its latest start time and latest
        // end time. NULLIF gives NULL when that gap is zero.
        urldetQry.append("TOS/4  as COLH, SUM(OCTETS)/NULLIF(DATEDIFF(ss,max(B.FLOW_START_TIME),max(B.FLOW_END_TIME)),0) as fRate, NBAR_APP_ID as COLNBR,A.http_host as COLHOST," );
        urldetQry.append("ROW_NUMBER() OVER (ORDER BY sum(B.OCTETS) desc) AS Row ");
       
        urldetQry.append(" from ").append(urlTable).append(" as A").append(" JOIN ").append(rawTable).append(" as B On A.UID=B.UID where ");
        
        urldetQry.append("A.http_host='"+ escapeLiteral(host) +"' and ");
        if ( "AvcIN".equals(app))
        {
            urldetQry.append("SRC_IF " ); 
        }
        else if ( "AvcOUT".equals(app)) 
        {
            urldetQry.append("DST_IF "); 
        }
        if (isBus)
        {
            urldetQry.append(ifGrp);
        }
        else
        {
            urldetQry.append(" = '"+ escapeLiteral(ifIndex) +"'");
        }
        urldetQry.append(" and B.COLLECTION_TIME between '");
        urldetQry.append(escapeLiteral(sTime)).append("' and '").append(escapeLiteral(eTime)).append("'");
    
        // This grouping must list every non-aggregated column in the select. Otherwise SQL Server
        // rejects the query.
        urldetQry.append(" group by SRC_ADDR_ID,DST_ADDR_ID,B.APP_ID,B.PROT_ID, TOS/4, B.NBAR_APP_ID,A.http_host");
        urldetQry.append(") AS conDetail1 ");
        urldetQry.append("WHERE Row BETWEEN ").append(startRow).append(" AND ").append(endRow).append(" ;");          
        
        NF_LOGGER.finer(" URL Details Query mssql:" + urldetQry.toString());
        
        return urldetQry.toString();
    }    
    @Override
    public String getUrlStatsGraphQuery( String app , Vector hostList, String rawTable, String urlTable, String sTime, String eTime, String ifIndex, boolean isBus, String ifGrp, String showByCol)
    { 
        // A null host list returns an empty query. An empty list still builds a query, only
        // without the host filter.
        if(hostList == null) return "";
            
        StringBuilder urlQry = new StringBuilder();
        // The expression truncates collection times to whole minutes, so 10:42:37 falls in
        // 10:42:00. The same text is repeated in GROUP BY, so the two must stay identical.
        String timeExpr = "dateadd(minute,(datediff(minute,0,B.COLLECTION_TIME)/1)*1,0)";
        urlQry.append("select ").append("sum(").append(showByCol).append(") as n, ").append(timeExpr).append(" as COLTIME,");
        urlQry.append("http_host from "+ urlTable +" as A join " + rawTable + " as B on A.UID=B.UID where ");
        // The time range is half-open: it includes sTime and excludes eTime.
        urlQry.append(" B.COLLECTION_TIME>='");
        urlQry.append(escapeLiteral(sTime));
        urlQry.append("' and B.COLLECTION_TIME <'");
        urlQry.append(escapeLiteral(eTime));
        urlQry.append("' and ");

        // The graph uses the HttpHostIN and HttpHostOUT app names rather than the Avc names.
        if ( "HttpHostIN".equals(app))
        {
            urlQry.append("SRC_IF "); 
        }
        else if ( "HttpHostOUT".equals(app)) 
        {
            urlQry.append("DST_IF ");
        }
        
        if (isBus)
        {
            urlQry.append(ifGrp);
        }
        else
        {
            urlQry.append(" = '"+ escapeLiteral(ifIndex) +"'");
        }

       
        long hostCount = hostList.size();
       
        if( hostCount > 0 )
        {
            String cName = "http_host";
            urlQry.append(" and ( ");
            // Hosts a and b give ( http_host = 'a' OR http_host = 'b' ). Every element must be a
            // String, or the cast fails.
            urlQry.append(cName).append(" = '").append(escapeLiteral((String) hostList.get(0))).append("'");
            for(int i=1; i < hostCount; i++)
            {
                urlQry.append(" OR ").append(cName).append(" = '").append(escapeLiteral((String) hostList.get(i))).append("'");
            }
            urlQry.append(" )");
        }  
        
        urlQry.append(" group by ").append(timeExpr).append(", http_host order by n desc");
        
        NF_LOGGER.finer("urlReportQuery MSSQL:" + urlQry.toString());
        return urlQry.toString(); 
    }     
    
	private static String escapeLiteral(String value)
	{
		// Doubling single quotes keeps a value inside its SQL literal. A null stays null and is
		// appended as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	public String groupByExpressionForTime(String tblName, String colname, long timeUnit)
	{
		
		StringBuilder sb = new StringBuilder();
		// Returns the column followed by its bucket expression. Integer division floors the minute
		// count to a multiple of timeUnit, so a timeUnit of 5 maps 10:43 to 10:40.
		sb.append(colname).append(" , dateadd(minute,(datediff(minute,0,").append(colname).append(")/").append(timeUnit+")*").append(timeUnit).append(",0)");
		return sb.toString();
	}
	
}
