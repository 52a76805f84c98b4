/*
 * Produces PostgreSQL text for the app-flow reports, overriding the generic generator where syntax
 * differs. Raw tables are merged through a view, paging goes in a LIMIT/OFFSET suffix, dates use
 * to_char, and grouped reports name select aliases in GROUP BY. The view is created by
 * getAppFlowTempCreateTableQuery, queried through getWholeAppQry and getTotalQuery, and removed by
 * getAppFlowDropQuery. getIfIndexWhereClause builds an interface condition with placeholders and
 * collects the matching bind values in the caller's list.
 */
package com.adventnet.netflow.appflow;

import com.adventnet.netflow.beans.ReportDetailsUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.TimeZoneUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Vector;
import java.util.logging.Logger;

public class AppFlowPostgresQueryGenerator extends AppFlowQueryGenerator {

    protected String limit10Prefix = " Top 10 ";
    protected String limit10Suffix = "";
        private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
    /**
     * Protected so instances come from AppFlowQueryGenerator.getInstance when the VW check fails
     * and the dbType property is POSTGRES.
     */
    protected AppFlowPostgresQueryGenerator()
	{
	}


    @Override
    public String getAppFlowTempCreateTableQuery(String tempTableName, LinkedHashMap tabls)
	{
		StringBuilder createTbl=new StringBuilder();
		Iterator rawtbls=tabls.keySet().iterator();
		try
		{

		String dropQuery="DROP VIEW IF  EXISTS "+tempTableName;

		createTbl.append(" CREATE VIEW ").append(tempTableName).append(" AS ");

		// Writes each key except the last as SELECT * FROM key UNION ALL, then the last key alone;
		// a single key gives just CREATE VIEW t AS SELECT * FROM key.
		for(int cntr=tabls.size();rawtbls.hasNext() && cntr>1;cntr--)
		{
		    createTbl.append(" SELECT * FROM ");
		    createTbl.append(rawtbls.next());
		    createTbl.append(" UNION ALL ");

		}
		// An empty map makes this next() throw; the exception is printed and only the text up to
		// AS is returned.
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
		// IF EXISTS keeps the drop from failing when the view is absent.
		String qry="DROP VIEW IF  EXISTS "+tempTableName;
		return qry;
        }

    	@Override
    	public String getLimitSuffix(long stRow, long enRow)
	{
	    if(enRow < 0)
		return "";
	    // stRow is the number of rows to skip and enRow the number to return: stRow 20 and enRow
	    // 10 give LIMIT 10 OFFSET 20, and a negative enRow means no limit. The prefix stays empty,
	    // inherited from the base class.
	    return "LIMIT "+enRow+" OFFSET "+stRow;
	}


	@Override
	public String dateFormat(String timeColumn)
	{
	String format = "";
	// Yields year-month-day text separated by dashes.
	format = "to_char(" + timeColumn + ",text 'YYYY-MM-DD')"; //No I18N
	return format;
    }



	@Override
	public String getWholeAppQry(String entityname, String entity, String appflowTbl, String rawTable, long stTime, long edTime, String whereClauseIfnames,
    			    String groupByField, String getWhat,boolean queryFlag,long stH,long edH,String tZone)
		{

                // Address columns take the getHexVal value with a closing parenthesis appended;
                // other columns are compared with a quoted string literal.
                if(entityname.contains("SRC_ADDR_ID") || entityname.contains("DST_ADDR_ID"))
                {
                    entity=ReportDetailsUtil.getInstance().getHexVal(entity)+")";
                }
                else
                {
                    entity=quoteLiteral(entity);
                }
                String whereClause=whereClauseIfnames+" and "+"B.COLLECTION_TIME between '"+ ReportDetailsUtil.getInstance().getTimeStamp(stTime)+"' and '"+ReportDetailsUtil.getInstance().getTimeStamp(edTime)+"' and "+entityname+" = "+ entity + " ";


                // A nonzero start hour with an end of 0 becomes an end of 2400 before the hour
                // filter is appended.
                if((stH!=0 &&edH==0))
                {
                edH=2400;
                }

		whereClause=whereClause+TimeZoneUtil.getStEdTimeForFilter(stH,edH,queryFlag,"COLLECTION_TIME",tZone,NetFlowUtil.dbType);
                String qry="";
                // PostgreSQL accepts output aliases in GROUP BY, so cola through colh are used
                // directly; a groupByField other than NONE, HTTPREQURL or APPNAME returns an empty
                // string.
                if(groupByField.equalsIgnoreCase("NONE"))
		qry="select "+getAddressColForSelQuery(getWhat, false, "SRC_ADDR_ID")+" as cola,"+getAddressColForSelQuery(getWhat, true, "DST_ADDR_ID")+" as colb,APP_ID as colc,PROT_ID as cold,SUM(OCTETS) as n,HTTPREQURL" +
                    " as colg,SUM(PACKETS) as m,APPNAME as colh,AVG(ROUNDTRIPTIME) as o from "+appflowTbl+"  as A join "+rawTable+" as B on A.UID=B.UID where "+whereClause+" group by cola,colb,colc,cold,colg,colh order by n desc ";
		else if(groupByField.equalsIgnoreCase("HTTPREQURL"))
		qry="select HTTPREQURL as colg,SUM(OCTETS) as n,SUM(PACKETS) m, AVG(ROUNDTRIPTIME) as o from "+appflowTbl+"  as A join "+rawTable+" as B on A.UID=B.UID where "+whereClause+
        				" group by colg order by n desc";
		else if(groupByField.equalsIgnoreCase("APPNAME"))
		qry="select APPNAME as colh,SUM(OCTETS) as n,SUM(PACKETS) m,AVG(ROUNDTRIPTIME) as o from "+appflowTbl+
                        "  as A join "+rawTable+" as B on A.UID=B.UID where "+whereClause+" group by colh order by n desc";
		return qry;
                }
        @Override
        public String getIfIndexWhereClause(Vector ifVect, String isIn,LinkedList whereCri)
	{
	    String ifInOutString=null;
	    StringBuilder ifString = new StringBuilder();

	    long totalInterfaces = ifVect.size();
            	// Each id is parsed into a Long and added to whereCri in the same order as its
            	// placeholder, so the list binds positionally. Ids 1, 2, 5 with isIn true give
            	// SRC_IF in ( ? , ? , ? ) and whereCri gains 1, 2, 5. A non-numeric id throws
            	// NumberFormatException, and an empty vector gives in ().
            	for (int i = 0; i < totalInterfaces; i++) {
		    whereCri.add(Long.parseLong((String)ifVect.get(i)));
		    ifString.append("  ? ");
            		ifString.append(i != (totalInterfaces - 1) ? "," : "");

            	}
                // Only the string true, in any case, selects SRC_IF; anything else selects DST_IF.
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

		// ifindexstr is joined with and, so it must be a complete condition.
		totalQuery = "select  SUM(OCTETS) from "+appTable+" as A join "+rawTable+" as B on A.UID=B.UID where "+ifindexstr+" and B.COLLECTION_TIME between '"+ ReportDetailsUtil.getInstance().getTimeStamp(stTime)+"' and '"+ReportDetailsUtil.getInstance().getTimeStamp(edTime)+"' and "+entityname+" = "+ entity + " ";

                if((stH!=0 &&edH==0))
                {
                edH=2400;
                }


		totalQuery=totalQuery+TimeZoneUtil.getStEdTimeForFilter(stH,edH,queryFlag,"COLLECTION_TIME",tZone,NetFlowUtil.dbType);
                return totalQuery;
    }


    private static String quoteLiteral(String value) {
	// Only single quotes are doubled here, while the base class also doubles backslashes.
	return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    private String getAddressColForSelQuery(String getWhat, boolean isDst, String columnName) {
	if("dnsname".equalsIgnoreCase(getWhat)) {
	    return isDst ? "DST_NAME" : "SRC_NAME";
	}
	return NetFlowUtil.INET_NTOA+"("+columnName+")";
    }

}
