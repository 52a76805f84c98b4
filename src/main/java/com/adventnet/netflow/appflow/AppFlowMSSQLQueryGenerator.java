/*
 * Produces SQL Server text for the app-flow reports on top of the generic generator. Raw tables
 * are merged through a view, row limits become a TOP prefix, dates use CONVERT style 111, and
 * grouped reports repeat column expressions in GROUP BY. Callers create the view with
 * getAppFlowTempCreateTableQuery, query it with getWholeAppQry and getTotalQuery, then remove it
 * with getAppFlowDropQuery. Every method only returns a string and nothing is executed here.
 */
package com.adventnet.netflow.appflow;

import com.adventnet.netflow.beans.ReportDetailsUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.TimeZoneUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

public class AppFlowMSSQLQueryGenerator extends AppFlowQueryGenerator {

    /**
     * These hide rather than override the base fields of the same name, so base-class code reading
     * limit10Prefix still sees its own value.
     */
    protected String limit10Prefix = " Top 10 ";
    protected String limit10Suffix = "";
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");

    /**
     * Protected so instances come from AppFlowQueryGenerator.getInstance, which picks this class
     * when the VW check fails and the dbType property is MSSQL.
     */
    protected AppFlowMSSQLQueryGenerator()
	{
	}




    @Override
    public String getAppFlowTempCreateTableQuery(String tempTableName, LinkedHashMap tabls)
	{
		StringBuilder createTbl=new StringBuilder();
		Iterator rawtbls=tabls.keySet().iterator();
		try
		{
		String dropQuery="IF  EXISTS (SELECT * FROM sysobjects WHERE name = '"+tempTableName+"' AND type = 'V') DROP VIEW "+tempTableName;

		createTbl.append(" CREATE VIEW ").append(tempTableName).append(" AS ");

		// Every key but the last is followed by UNION ALL, so keys a, b, c give CREATE VIEW t AS
		// SELECT * FROM a UNION ALL SELECT * FROM b UNION ALL SELECT * FROM c; map values are
		// ignored.
		for(int cntr=tabls.size();rawtbls.hasNext() && cntr>1;cntr--)
		{
		    createTbl.append(" SELECT * FROM ");
		    createTbl.append(rawtbls.next());
		    createTbl.append(" UNION ALL ");

		}
		// On an empty map this next() throws NoSuchElementException, which the catch prints, so
		// the caller gets only the text up to AS.
		createTbl.append(" SELECT * FROM ").append(rawtbls.next());
		}
		catch(Exception e)
		{
		    e.printStackTrace();
		}
		return createTbl.toString();
		}

		@Override
		public String getAppFlowDropQuery(String tempTableName)
		{
		// Checking sysobjects for type 'V' makes the drop a no-op when no such view exists.
		String qry="IF  EXISTS (SELECT * FROM sysobjects WHERE name = '"+tempTableName+"' AND type = 'V') drop view "+tempTableName;
		return qry;
        }

	@Override
	public String dateFormat(String timeColumn)
	{
	String format = "";

	format = "convert(char(20)," + timeColumn + ",111)"; //No I18N
	return format;
        }
        public String selectDateFormat()
        {
            String coltime= "convert(char(20), A.COLLECTION_TIME  ,111)";        //No I18N
            return coltime;

        }
	@Override
	public String getLimitPrefix(long stRow, long enRow)
	{
	    // TOP carries only a row count, so stRow is ignored: enRow 10 gives TOP 10, and a negative
	    // enRow means no limit.
	    if(enRow < 0)
		return "";
	    return "TOP " + enRow + " ";
	}

    public String getLimitPrefixStart(long stRow, long enRow)
	{
	    if(enRow < 0)
		return "";
	    // The guard tests enRow while the count emitted is stRow, so stRow 20 with a non-negative
	    // enRow gives TOP 20.
	    return "TOP " + stRow + " ";
	}

	@Override
	public String getLimitSuffix(long stRow, long enRow){
	    return "";

	}


    @Override
    public String getWholeAppQry(String entityname, String entity, String appflowTbl, String rawTable, long stTime, long edTime, String whereClauseIfnames,
    			    String groupByField, String getWhat,boolean queryFlag,long stH,long edH,String tZone)
		{
                String qry="";
                // Address columns take the getHexVal value with a closing parenthesis appended;
                // any other column is compared with a quoted string literal.
                if(entityname.contains("SRC_ADDR_ID") || entityname.contains("DST_ADDR_ID"))
                {
                    entity=ReportDetailsUtil.getInstance().getHexVal(entity)+")";
                }
                else
                {
                    entity=quoteLiteral(entity);
                }
                String whereClause=whereClauseIfnames+" and B.COLLECTION_TIME between '"+ ReportDetailsUtil.getInstance().getTimeStamp(stTime)+"' and '"+ReportDetailsUtil.getInstance().getTimeStamp(edTime)+"' and "+entityname+" = "+ entity + " ";


                // A nonzero start hour with an end of 0 is passed on as 2400, so stH 800 and edH 0
                // reach the TimeZoneUtil filter as 800 to 2400.
                if((stH!=0&&edH==0))
                {
                edH=2400;
                }

                whereClause = whereClause+TimeZoneUtil.getStEdTimeForFilter(stH,edH,queryFlag,"COLLECTION_TIME",tZone,NetFlowUtil.dbType);

                // Any groupByField besides NONE, HTTPREQURL or APPNAME returns an empty string.
                // SQL Server rejects select aliases in GROUP BY, so the columns are repeated, and
                // ROUNDTRIPTIME is cast to numeric(36,2) so AVG does not truncate to an integer.
                if(groupByField.equalsIgnoreCase("NONE"))
		qry="select "+getAddressColForSelQuery(getWhat, false, "SRC_ADDR_ID")+" as cola,"+getAddressColForSelQuery(getWhat, true, "DST_ADDR_ID")+" as colb,APP_ID as colc,PROT_ID as cold,SUM(OCTETS) as n,HTTPREQURL" +
                    " as colg,SUM(PACKETS) as m,APPNAME as colh,AVG(cast(ROUNDTRIPTIME  as numeric(36,2))) as o from "+appflowTbl+"  as A join "+rawTable+" as B on A.UID=B.UID where "+whereClause+" group by "+
                    getAddressColForCountQuery(getWhat, false, "SRC_ADDR_ID")+","+getAddressColForCountQuery(getWhat, true, "DST_ADDR_ID")+",APP_ID,PROT_ID,HTTPREQURL,APPNAME order by n desc ";
		else if(groupByField.equalsIgnoreCase("HTTPREQURL"))
		qry="select HTTPREQURL as colg,SUM(OCTETS) as n,SUM(PACKETS) m,AVG(cast(ROUNDTRIPTIME  as numeric(36,2))) as o from "+appflowTbl+"  as A join "+rawTable+" as B on A.UID=B.UID where "+whereClause+
        			    " group by HTTPREQURL order by n desc";
		else if(groupByField.equalsIgnoreCase("APPNAME"))
		qry="select APPNAME as colh,SUM(OCTETS) as n,SUM(PACKETS) m,AVG(cast(ROUNDTRIPTIME  as numeric(36,2))) as o from "+appflowTbl+
                   "  as A join "+rawTable+" as B on A.UID=B.UID where "+whereClause+" group by APPNAME order by n desc";

		return qry;
                }
    @Override
    public String getTotalQuery(String entityname,String entity,String rawTable,String appTable,long stTime,long edTime,String ifindexstr,boolean queryFlag,long stH,long edH,String tZone)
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
                // ifindexstr must be a complete condition, since it is joined to the time and
                // entity filters with and.
                totalQuery = "select  SUM(OCTETS) from "+appTable+" as A join "+rawTable+" as B on A.UID=B.UID where "+ifindexstr+" and B.COLLECTION_TIME between '"+ ReportDetailsUtil.getInstance().getTimeStamp(stTime)+"' and '"+ReportDetailsUtil.getInstance().getTimeStamp(edTime)+"' and "+entityname+" = "+ entity + " ";



                if((stH!=0&&edH==0))
                {
                edH=2400;
                }

                totalQuery = totalQuery+TimeZoneUtil.getStEdTimeForFilter(stH,edH,queryFlag,"COLLECTION_TIME",tZone,NetFlowUtil.dbType);

                return totalQuery;
    }

    private String getAddressColForSelQuery(String getWhat, boolean isDst, String columnName) {
	if("dnsname".equalsIgnoreCase(getWhat)) {
	    return isDst ? "DST_NAME" : "SRC_NAME";
	}
	return NetFlowUtil.INET_NTOA+"("+columnName+")";
    }

    private static String quoteLiteral(String value) {
	// Doubling single quotes turns O'Brien into 'O''Brien'; a null value becomes 'null'.
	return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

       /**
        * Grouping on the raw column keeps the INET_NTOA select expression valid, since that
        * expression is a function of the grouped column.
        */
       private String getAddressColForCountQuery(String getWhat, boolean isDst, String columnName) {
	if("dnsname".equalsIgnoreCase(getWhat)) {
	    return isDst ? "DST_NAME" : "SRC_NAME";
	}
	return columnName;
    }

}
