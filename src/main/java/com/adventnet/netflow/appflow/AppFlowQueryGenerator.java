/*
 * Builds the SQL strings for app-flow reports in MySQL syntax, and through getInstance chooses
 * which dialect subclass every caller shares. The listed tables are combined into one MERGE table.
 * Report queries join it to a raw table on UID and filter by interface, time range, entity and
 * hour window, with limits in a LIMIT suffix. The cached instance lives in a static field until
 * reinitAppFlowInstanceForVW clears it; the query methods keep no state.
 */
package com.adventnet.netflow.appflow;

import com.adventnet.netflow.beans.ReportDetailsUtil;
import com.adventnet.netflow.flow.collector.VWServiceUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.TimeZoneUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Vector;

public class AppFlowQueryGenerator
{
    /**
     * Empty prefix and LIMIT 10 suffix: in this dialect the limit goes after the query, and
     * subclasses declare their own copies.
     */
    protected String limit10Prefix = "";
    protected String limit10Suffix = "LIMIT 10";

        /**
         * Shared instance, created on first use and kept until reinitAppFlowInstanceForVW resets
         * it.
         */
        private static AppFlowQueryGenerator singletonInst = null;

    public static AppFlowQueryGenerator getInstance()
    {
        // The VW check wins first. Otherwise the dbType system property picks POSTGRES or MSSQL,
        // case-insensitively, and any other value falls back to this class. The property must be
        // set when the VW check fails, since its value is dereferenced directly, and later
        // property changes have no effect until the instance is reset.
        if(singletonInst == null)
	{
            if (VWServiceUtil.isVWDB()) {
                singletonInst = new AppFlowVWQueryGenerator();
            }
           else if(System.getProperty("dbType").equalsIgnoreCase("POSTGRES"))
            singletonInst = new AppFlowPostgresQueryGenerator();
	    else if(System.getProperty("dbType").equalsIgnoreCase("MSSQL"))
		singletonInst = new AppFlowMSSQLQueryGenerator();
	    else singletonInst = new AppFlowQueryGenerator();
	}
	return singletonInst;
    }

   protected AppFlowQueryGenerator()
	{
	}

    public String getAppFlowTempCreateTableQuery(String tempTableName, LinkedHashMap tabls)
	{

		Iterator rawtbls=tabls.keySet().iterator();

		// Declares a MERGE table over the listed tables, so their columns must match this
		// definition; INSERT_METHOD=LAST sends inserts to the last table in the union.
		String TempCreateTbl="CREATE TABLE IF NOT EXISTS "+tempTableName+" (UID BIGINT(64) NOT NULL default '0',HTTPREQURL VARCHAR(500) NOT NULL,HTTPREQHOST VARCHAR(500) NOT NULL,HTTPREQUSER VARCHAR(500) NOT NULL,HTTPRESLEN VARCHAR(500) NOT NULL,ROUNDTRIPTIME  BIGINT(19) NOT NULL,TRANSID  BIGINT(19) NOT NULL,CONID  BIGINT(19) NOT NULL,APPNAME VARCHAR(500) NOT NULL,INDEX(UID))INSERT_METHOD=LAST TYPE=MERGE UNION=(";


		// All keys but the last get a trailing comma, so keys a, b, c end the text with
		// UNION=(a,b,c). An empty map makes the next() below throw NoSuchElementException to the
		// caller.
		for(int cntr=tabls.size();rawtbls.hasNext() && cntr>1;cntr--)
		{
		    TempCreateTbl=TempCreateTbl+rawtbls.next()+",";
		}

		TempCreateTbl=TempCreateTbl+rawtbls.next()+")";
		return TempCreateTbl;
	}

    public String getAppFlowDropQuery(String tempTableName)
	{
		String qry="drop table if exists "+tempTableName;
		return qry;
	}

	public String getAppFlowDeleteQuery(String tempTableName)
	{
		String qry="delete from APPFLOW_MetaTable where LOOKUP_TABLENAME = '"+tempTableName+"'";
		return qry;
    }

public String dateFormat(String timeColumn)
	{
	String format = "";
	format = "DATE_FORMAT(" + timeColumn + ",'%Y-%m-%d')";
	return format;
    }
  public String getLimitPrefix(long stRow, long enRow)
	{
	return "";
	}


	public String getLimitSuffix(long stRow, long enRow)
	{
	    if(enRow < 0)
		return "";
	    // MySQL's two-argument LIMIT takes offset then count: stRow 20 and enRow 10 give LIMIT 20
	    // , 10, and a negative enRow means no limit.
	    return "LIMIT "+stRow+" , "+enRow;
	}




    public String getWholeAppQry(String entityname, String entity, String appflowTbl, String rawTable, long stTime, long edTime, String whereClauseIfnames,
    			String groupByField, String getWhat,boolean queryFlag,long stH,long edH,String tZone)
		{

                 // Address columns take the getHexVal value with a closing parenthesis appended;
                 // other columns go through quoteLiteral. The test uses contains, so qualified
                 // names such as B.SRC_ADDR_ID match too.
                 if(entityname.contains("SRC_ADDR_ID") || entityname.contains("DST_ADDR_ID"))
                {

                    entity=ReportDetailsUtil.getInstance().getHexVal(entity)+")";

                }
                else
                {
                    entity=quoteLiteral(entity);
                }
                String whereClause=whereClauseIfnames+" and "+"B.COLLECTION_TIME between '"+ ReportDetailsUtil.getInstance().getTimeStamp(stTime)+"' and '"+ReportDetailsUtil.getInstance().getTimeStamp(edTime)+"' and "+entityname+" = "+ entity + " ";

                // stH 800 with edH 0 reaches getStEdTimeForFilter as 800 to 2400; a zero end with
                // a zero start stays zero.
                if((stH!=0 &&edH==0))
                {
                edH=2400;
                }
                whereClause = whereClause+TimeZoneUtil.getStEdTimeForFilter(stH,edH,queryFlag,"COLLECTION_TIME",tZone,NetFlowUtil.dbType);

                String qry="";
                // Groups on select aliases; a groupByField outside NONE, HTTPREQURL and APPNAME
                // returns an empty string.
                if(groupByField.equalsIgnoreCase("NONE"))
		qry="select "+getAddressColForSelQuery(getWhat, false, "SRC_ADDR_ID")+" as cola,"+getAddressColForSelQuery(getWhat, true, "DST_ADDR_ID")+" as colb,APP_ID as colc,PROT_ID as cold,SUM(OCTETS) as n,HTTPREQURL" +
                    " as colg,SUM(PACKETS) m,APPNAME as colh, AVG(ROUNDTRIPTIME) as o from "+appflowTbl+"  as A join "+rawTable+" as B on A.UID=B.UID where "+whereClause+" group by cola,colb,colc,cold,colg,colh order by n desc";
		else if(groupByField.equalsIgnoreCase("HTTPREQURL"))
		qry="select HTTPREQURL as colg,SUM(OCTETS) as n,SUM(PACKETS) m, AVG(ROUNDTRIPTIME) as o from "+appflowTbl+"  as A join "+rawTable+" as B on A.UID=B.UID where "+whereClause+
                    "group by colg order by n desc";
		else if(groupByField.equalsIgnoreCase("APPNAME"))
		qry="select APPNAME as colh,SUM(OCTETS) as n,SUM(PACKETS) m,AVG(ROUNDTRIPTIME) as o from "+appflowTbl+
                    "  as A join "+rawTable+" as B on A.UID=B.UID where "+whereClause+" group by colh order by n desc";
		return qry;
                }

    public String getIfIndexWhereClause(Vector ifVect, String isIn,LinkedList whereCri)
	{
	    String ifInOutString=null;
	    StringBuilder ifString = new StringBuilder();
	    long totalInterfaces = ifVect.size();
            	// Each id becomes a ? placeholder and its parsed Long is appended to whereCri in
            	// the same order, so the caller binds by position: ids 3 and 7 give ( ? , ? ) and
            	// whereCri gains 3, 7. Elements must be numeric strings.
            	for (int i = 0; i < totalInterfaces; i++) {
            	       whereCri.add(Long.parseLong((String)ifVect.get(i)));
		    ifString.append("  ? ");
            	       ifString.append(i != (totalInterfaces - 1) ? "," : "");
            	}
                if (isIn.equalsIgnoreCase("true"))
         	{
			ifInOutString = " SRC_IF" + " in (" + ifString + ") ";
		}
	 	else
		{
			ifInOutString = " DST_IF" + " in (" + ifString + ") ";
		}


             return ifInOutString;
        }

    public  String getTotalQuery(String entityname,String entity,String rawTable,String appTable,long stTime,long edTime,String ifindexstr,boolean queryFlag,long stH,long edH,String tZone)
    {
                 String totalQuery="";
                 if(entityname.contains("SRC_ADDR_ID") || entityname.contains("DST_ADDR_ID"))
                {

                    entity=ReportDetailsUtil.getInstance().getHexVal(entity)+")";
                }
                else
                {
                    entity=quoteLiteral(entity);
                }

                // ifindexstr is placed first and joined with and, so it must be a whole condition.
                totalQuery = "select  SUM(OCTETS) from "+appTable+" as A join "+rawTable+" as B on A.UID=B.UID where "+ifindexstr+" and B.COLLECTION_TIME between '"+ ReportDetailsUtil.getInstance().getTimeStamp(stTime)+"' and '"+ReportDetailsUtil.getInstance().getTimeStamp(edTime)+"' and "+entityname+" = "+ entity+ " ";

                if((stH!=0 &&edH==0))
                {
                edH=2400;
                }
                totalQuery = totalQuery+TimeZoneUtil.getStEdTimeForFilter(stH,edH,queryFlag,"COLLECTION_TIME",tZone,NetFlowUtil.dbType);
                return totalQuery;
    }

    private static String quoteLiteral(String value) {
	// Backslashes are doubled before quotes because MySQL by default treats a backslash as an
	// escape inside literals; O'Brien becomes 'O''Brien'.
	return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    private String getAddressColForSelQuery(String getWhat, boolean isDst, String columnName) {
	// When getWhat is dnsname the stored name column is used; otherwise the numeric address is
	// wrapped in the function named by NetFlowUtil.INET_NTOA.
	if("dnsname".equalsIgnoreCase(getWhat)) {
	    return isDst ? "DST_NAME" : "SRC_NAME";
	}
	return NetFlowUtil.INET_NTOA+"("+columnName+")";
    }

        public void reinitAppFlowInstanceForVW() {
        // Clearing the instance makes the next getInstance repeat the VW and dbType checks.
        singletonInst = null;
        }

}
