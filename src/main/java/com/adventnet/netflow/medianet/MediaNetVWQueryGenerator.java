/*
 * Builds SQL text for media-flow reports against a store where partitioned raw tables are unioned
 * into a view rather than copied into a temp table. Report methods join a media table (alias A) to
 * a raw table (alias B) on UID, keep rows whose B.COLLECTION_TIME is in [stTime, edTime), and add
 * an hour-of-day filter, a WHERE fragment, grouping, ordering and paging. The SELECT, GROUP BY and
 * ORDER BY pieces come from getSelectColumn/getIndiSelectColumn, getGroupByWhat and
 * getOrderByWhat, and must stay in step, since ORDER BY names the sum_/avg_ aliases the SELECT
 * defines. WHERE fragments built with "?" placeholders append their bind values to the caller's
 * whereCri list in placeholder order, so the caller binds that list in order after the call.
 */
package com.adventnet.netflow.medianet;

import com.adventnet.netflow.flow.util.TimeZoneUtil;
import com.adventnet.netflow.utils.Util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class MediaNetVWQueryGenerator extends MediaNetQueryGenerator
{
	 protected String limit10Prefix   = "";
     protected String limit10Suffix   = "LIMIT 10";
     
     /**
      * Constructor
      */
     protected MediaNetVWQueryGenerator()
     {
     }
     
     /**
      * This method builds the query that creates a view as the union of the given tables
      */
     @Override
     public String getMediaNetTempCreateTableQuery(String tempTableName,LinkedHashMap tabls){
    	 // Only the map's keys, the table names, are read; values are ignored. With tables t1, t2,
    	 // t3 the loop runs for cntr 3 and 2, giving " CREATE VIEW v AS  SELECT * FROM t1 UNION
    	 // ALL  SELECT * FROM t2 UNION ALL  SELECT * FROM t3".
    	 StringBuffer createTbl = new StringBuffer();
    	 Iterator rawtbls = tabls.keySet().iterator();
    	 try
    	 {
    	 String dropQuery = "DROP VIEW IF EXISTS "+tempTableName;
    	 createTbl.append(" CREATE VIEW "+tempTableName+" AS ");
         // The loop stops one table short so the last table is added after it without a trailing
         // UNION ALL; counting down from size keeps it to size-1 passes.
         for(int cntr = tabls.size(); rawtbls.hasNext() && cntr >1 ; cntr--)
          {
    		createTbl.append(" SELECT * FROM ");
         	createTbl.append(rawtbls.next());
         	createTbl.append(" UNION ALL ");
          }
         // With an empty map this next() throws NoSuchElementException, which is caught below, so
         // the returned text stops at " CREATE VIEW name AS ".
         createTbl.append(" SELECT * FROM "+ rawtbls.next());
    	}
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return createTbl.toString();
     }



	/**
	 * This method returns the query that drops the specified view
	 */
	@Override
	public String getMediaNetDropQuery(String tempTableName) {
		String qry = "drop view if exists "+tempTableName;
		return qry;
	}

	/**
	 * This method form the query which will fetch all the rows in the
	 * specified table
	 */
	@Override
	public String getAllMediaRowsQuery(String app, String rawTable, String mediaTable, String stTime, String edTime,long startRow, long endRow,String whereClauseIfnames, String orderByFldName, String groupByFldName,long stH, long edH, boolean queryFlag, String tZone,String getWhat)
	{

		StringBuilder allMediaRowsQry=new StringBuilder();
		// The ORDER BY term names an alias that getSelectColumn must produce, e.g.
		// "sum_MEDIA_OCTECT_COUNT desc" for "All".
		String topOf=getOrderByWhat(orderByFldName);
		String columnSelect="";
		columnSelect=getSelectColumn(orderByFldName,groupByFldName, app,getWhat);
		String grp=getGroupByWhat(groupByFldName,app,getWhat);
		// The time range includes stTime and excludes edTime; the times are quoted into the text,
		// not bound.
		allMediaRowsQry.append("select "+getLimitPrefix(startRow,endRow) + " ").append(columnSelect).append(" from ").append(mediaTable).append(" as A join ").append(rawTable).append(" as B "+ "on A.UID=B.UID ").append("where B.COLLECTION_TIME>='").append(stTime).append("' and B.COLLECTION_TIME <'").append(edTime).append("'");
		// A nonzero start hour with an end hour of 0 becomes end 2400, so the hour window runs to
		// the end of the day instead of ending at zero.
		if((stH != 0)&&(edH ==0))
		{
			edH=2400;
		}
		allMediaRowsQry.append(TimeZoneUtil.getStEdTimeForFilter(stH, edH, queryFlag, "B.COLLECTION_TIME", tZone, (short) 3));
		// Rows with a nonzero MEDIA_EVENT_ERROR are dropped. The GROUP BY from getGroupByWhat must
		// list exactly the non-aggregate columns that getSelectColumn put in the SELECT.
		allMediaRowsQry.append("and MEDIA_EVENT_ERROR = '0' and ").append(whereClauseIfnames).append(" group by ").append(grp).append(" order by  ").append(topOf).append(" ").append(getLimitSuffix(startRow,endRow));
		return allMediaRowsQry.toString();
	}

	/**
	 * This method form the query which will fetch all the rows in of particular source Address
	 * ,destination Address or application
	 */
	@Override
	public String getIndividualMediaQry(String app,String rawTable, String mediaTable, String stTime,String edTime,long startRow, long endRow,
	 String whereClauseIfnames, String orderByFldName, String groupByFldName, String entity, String entity1, LinkedList whereCri)
     {
        String indivMediaQry = "";
        String topOf = getOrderByWhat(orderByFldName);
        String cola ="";
        String colb="";
        // For the network views, addresses are grouped by network rather than host: subtracting
        // the address mod 2^(32-mask) clears the host bits.
        if(app.equalsIgnoreCase("MediaNetNetworkIN") || app.equalsIgnoreCase("MediaNetNetworkOUT"))
        {
			// For example address 3232235876 with SRC_MASK 24: 2^8 = 256, 3232235876 mod 256 =
			// 100, giving 3232235776, the /24 network.
			cola = " (SRC_ADDR_ID-mod(SRC_ADDR_ID,power(2,32-SRC_MASK)))";
			colb = " (DST_ADDR_ID-mod(DST_ADDR_ID,power(2,32-DST_MASK)))";
        }
        else
        {
			cola = "SRC_ADDR_ID";
			colb = "DST_ADDR_ID";
        }
        String columnSelect=getIndiSelectColumn(orderByFldName,groupByFldName,entity,entity1, app);
		// Called after the SELECT is built; it appends entity (and for network views the mask) to
		// whereCri, matching the "?" order in the fragment.
		String whereCluse=getWhereForIndividual(entity,entity1,app,groupByFldName,whereCri);
        // Rows are grouped per source, destination, application and one-minute bucket; the grouped
        // expressions match the cola/colb/APP_ID columns that getIndiSelectColumn selects.
        indivMediaQry = "select "+ getLimitPrefix(startRow,endRow) +" "+ columnSelect +" from " + mediaTable +" as A join "+ rawTable +" as B "+ "on A.UID=B.UID where B.COLLECTION_TIME>='"+stTime +"' and B.COLLECTION_TIME <'"+edTime +"' and "+ whereClauseIfnames + " and  " + whereCluse +" and MEDIA_EVENT_ERROR = '0'  "+"group by  "+cola+","+colb+",APP_ID," + groupByExpressionForTime("B",1) +"  order by  " + topOf+" " + getLimitSuffix(startRow, endRow);

        return indivMediaQry;
    }

	/**
	 * This method form the query which will fetch gives the data for chart for particular
	 * source address,destination address and application
	 */
	@Override
	public String getMediaChartQuery(String app, String rawTable, String mediaTable,
	   String stTime, String edTime, String ifIndexString, String orderByFldName,
			String groupByFldName, String src, String dst,
			String application, long timeUnit,  String srcmsk, String dstmsk,
			 long stH, long edH, boolean queryFlag ,String tZone, LinkedList whereCri , String getWhat)
	{
		StringBuilder chartdataQry = new StringBuilder();
		String fldname = getFileldNameString(orderByFldName);
		String grybyExpTime = groupByExpressionForTime("B", timeUnit);
		// In dnsname mode src and dst are compared with SRC_NAME/DST_NAME, so they stay as given;
		// otherwise they go through Util.to_string before binding.
		if(!src.equals("") && !"dnsname".equalsIgnoreCase(getWhat))
		{
			src = Util.to_string(src);
		}
		if(!dst.equals("") && !"dnsname".equalsIgnoreCase(getWhat))
		{
			dst = Util.to_string(dst);
		}
		String whereCluse = getWhereForChart(app, src, dst, application, groupByFldName, srcmsk, dstmsk, whereCri, getWhat);
		// One row per time bucket: MAX(COLLECTION_TIME) stands for the bucket, next to the chart
		// metric from getFileldNameString.
		chartdataQry.append("select MAX(B.COLLECTION_TIME) , ").append(fldname).append("  from ").append(mediaTable).append(" as A join ").append(rawTable).append(" as B " + "on A.UID=B.UID ").append("where B.COLLECTION_TIME>='").append(stTime).append("' and B.COLLECTION_TIME <'").append(edTime).append("' ");
		if( (stH !=0) && (edH == 0) )
		{
			edH=2400;
		}
		chartdataQry.append(TimeZoneUtil.getStEdTimeForFilter(stH, edH, queryFlag, "B.COLLECTION_TIME", tZone, (short) 3));
		// Bind values for whereCluse have already been added to whereCri by getWhereForChart
		// above.
		chartdataQry.append(" and ").append(whereCluse).append(" and ").append(ifIndexString).append(" group by ").append(grybyExpTime);
		return chartdataQry.toString();
	}

	/**
	 * This method form the query which will fetch gives data for chart for particular
	 * source address, destination address and application
	 */
	@Override
	public String getIndividualChartQuery(String app, String rawTable,String mediaTable, String stTime, String edTime,
			String ifIndexString, String groupByFldName, String entity,
			String entity1, long timeUnit, String graphOption,LinkedList whereCri)
	{
        String chartdataQry = "";
        String fldname = getFileldNameString(graphOption);
        String grybyExpTime = groupByExpressionForTime("B",timeUnit);
        String whereCluse = getWhereForIndividual(entity,entity1,app,groupByFldName,whereCri);
        // Unlike getMediaChartQuery, no hour-of-day filter is applied here; the same time
        // bucketing and placeholder WHERE are used.
        chartdataQry = "select MAX(B.COLLECTION_TIME+0) , " + fldname + "  from " + mediaTable +" as A join "+ rawTable +" as B " + "on A.UID=B.UID "+"where B.COLLECTION_TIME>='"+stTime+"' and B.COLLECTION_TIME <'"+edTime+"' and " + whereCluse+" and " + ifIndexString+" group by "+grybyExpTime;
        return chartdataQry;
    }


	/**
	 * Makes a bucket key from the date and hour ('%Y%m%d%H') joined to an HHMMSS time whose minute
	 * is rounded down to a multiple of timeUnit. At 14:37 with timeUnit 5, floor(37/5)*5 = 35, so
	 * the key ends in "14143500". timeUnit must be positive, as it divides the minute.
	 */
	@Override
	public String groupByExpressionForTime(String tblName, long timeUnit)
	{
		String groupByExpression = null;

		groupByExpression = "%Y%m%d%H";

		String prefix = "concat(DATE_FORMAT("+tblName+".COLLECTION_TIME ,";

		String suffix = "'"+groupByExpression+"'),time_format(time(concat(hour(B.COLLECTION_TIME+0),':',floor(minute(B.COLLECTION_TIME)/"+timeUnit+" )*"+timeUnit+",':','00')), '%H%i%s'))";

		return prefix+suffix;
	}

	/**
	 * Returns the SELECT list as a grouping prefix plus aggregate suffix. Network views select
	 * masked addresses (cola/colb) with their masks; other apps select plain address or name
	 * columns, or APP_ID. NULLIF(x,-1) turns -1 into NULL so SUM, AVG, MAX and MIN skip those
	 * rows.
	 */
	@Override
	public String getSelectColumn(String orderByFldName, String groupByFldName,
			String app,String getWhat)
	{

			String selectedColumnStr="";
	        String prefix="";
	        String suffix="";
		if(app.equalsIgnoreCase("MediaNetNetworkIN") || app.equalsIgnoreCase("MediaNetNetworkOUT"))
		{
			if(groupByFldName.equalsIgnoreCase("SRC_ADDR_ID"))
			{
				prefix = " (SRC_ADDR_ID-mod(SRC_ADDR_ID,power(2,32-SRC_MASK))) as cola,SRC_MASK, ";
			}
			else if(groupByFldName.equalsIgnoreCase("DST_ADDR_ID"))
			{
				prefix = " (DST_ADDR_ID-mod(DST_ADDR_ID,power(2,32-DST_MASK))) as colb,DST_MASK, ";
			}
			else if(groupByFldName.equalsIgnoreCase("APP_ID"))
			{
				prefix = groupByFldName + ",";
			}
			else
			{
				prefix = " (SRC_ADDR_ID-mod(SRC_ADDR_ID,power(2,32-SRC_MASK))) as cola, (DST_ADDR_ID-mod(DST_ADDR_ID,power(2,32-DST_MASK))) as colb,APP_ID,SRC_MASK,DST_MASK, ";
			}
		}
		else
		{
			if(groupByFldName.equalsIgnoreCase("SRC_ADDR_ID") || groupByFldName.equalsIgnoreCase("DST_ADDR_ID"))
			{
				// For SRC_ADDR_ID or DST_ADDR_ID this picks SRC_NAME/DST_NAME in dnsname mode,
				// else the column itself; getGroupByWhat makes the same choice, keeping SELECT and
				// GROUP BY aligned.
				prefix = getAddressColForSelQuery(getWhat, "DST_ADDR_ID".equalsIgnoreCase(groupByFldName.trim()),groupByFldName)+ ", ";
			}
			else if(groupByFldName.equalsIgnoreCase("APP_ID"))
			{
				prefix = groupByFldName + ",";
			}
			else
			{
				prefix = " " + getAddressColForSelQuery(getWhat, false,"SRC_ADDR_ID")+","+ getAddressColForSelQuery(getWhat, true, "DST_ADDR_ID") + ",APP_ID, ";
			}
		}
		// The suffix depends on the sort field so its sum_/avg_ alias exists for getOrderByWhat;
		// any other value, such as "All", selects the full set of aggregates.
		if(orderByFldName.equalsIgnoreCase("MEDIA_PACKET_COUNT") || orderByFldName.equalsIgnoreCase("MEDIA_OCTECT_COUNT"))
		{
			suffix = " SUM(NULLIF(" + orderByFldName + ", -1)) as sum_" + orderByFldName +" , SUM(NULLIF(MEDIA_PACKET_COUNT,-1)) as sum_MEDIA_PACKET_COUNT , SUM(NULLIF(OCTETS,-1)) as sum_OCTETS";
		}
		else if(orderByFldName.equalsIgnoreCase("TRANS_PKT_LOST") || orderByFldName.equalsIgnoreCase("TRANS_PKT_LOST_RATE"))
		{
			suffix = " SUM(NULLIF(TRANS_PKT_LOST,-1)) as sum_TRANS_PKT_LOST, AVG(NULLIF(TRANS_PKT_LOST_RATE,-1)) as avg_TRANS_PKT_LOST_RATE";
		}
		else if(orderByFldName.equalsIgnoreCase("TRANS_RTT_AVG"))
		{
			suffix = " AVG(NULLIF("+orderByFldName+", -1)) as avg_"+orderByFldName + ", SUM(NULLIF(TRANS_PKT_EVENT_LOST,-1)) as sum_TRANS_PKT_EVENT_LOST";
		}
		else if(orderByFldName.equalsIgnoreCase("TRANS_JITTER_AVG"))
		{
			suffix = " MAX(NULLIF(TRANS_JITTER_MAX,-1)) as max_TRANS_JITTER_MAX,MIN(NULLIF(TRANS_JITTER_MIN,-1)) as min_TRANS_JITTER_MIN,AVG(NULLIF(TRANS_JITTER_AVG,-1)) as avg_TRANS_JITTER_AVG";
		}
		else
		{
			suffix = " SUM(NULLIF(MEDIA_PACKET_COUNT,-1)) as sum_MEDIA_PACKET_COUNT,SUM(NULLIF(MEDIA_OCTECT_COUNT,-1)) as sum_MEDIA_OCTECT_COUNT,AVG(NULLIF(TRANS_RTT_AVG,-1)) as avg_TRANS_RTT_AVG,MAX(NULLIF(TRANS_JITTER_MAX,-1)) as max_TRANS_JITTER_MAX,MIN(NULLIF(TRANS_JITTER_MIN,-1)) as min_TRANS_JITTER_MIN,AVG(NULLIF(TRANS_JITTER_AVG,-1)) as avg_TRANS_JITTER_AVG,SUM(NULLIF(TRANS_PKT_LOST,-1)) as sum_TRANS_PKT_LOST,AVG(NULLIF(TRANS_PKT_LOST_RATE,-1)) as avg_TRANS_PKT_LOST_RATE,SUM(NULLIF(TRANS_PKT_EVENT_LOST,-1)) as sum_TRANS_PKT_EVENT_LOST";
		}
		selectedColumnStr=prefix + suffix;
		return selectedColumnStr;
	}

	/**
	 * Network views wrap SRC_MASK and DST_MASK in MAX because getIndividualMediaQry groups only by
	 * the masked addresses, APP_ID and time, not by the masks. Only app changes the result.
	 */
	@Override
	public String getIndiSelectColumn(String orderByFldName,String groupByFldName, String entity,
			String entity1, String app)
	{
		String selectedColumnStr="";
        String prefix="";
        String suffix="";
        if(app.equalsIgnoreCase("MediaNetNetworkIN") || app.equalsIgnoreCase("MediaNetNetworkOUT"))
        {
        	prefix = " (SRC_ADDR_ID-mod(SRC_ADDR_ID,power(2,32-SRC_MASK))) as cola, (DST_ADDR_ID-mod(DST_ADDR_ID,power(2,32-DST_MASK))) as colb,APP_ID,MAX(SRC_MASK),MAX(DST_MASK), ";
        }
        else
        {
        	prefix = " (SRC_ADDR_ID) as cola,(DST_ADDR_ID) as colb,APP_ID, ";
        }
        suffix = " SUM(NULLIF(MEDIA_PACKET_COUNT,-1)) as sum_MEDIA_PACKET_COUNT,SUM(NULLIF(MEDIA_OCTECT_COUNT,-1)) as sum_MEDIA_OCTECT_COUNT,AVG(NULLIF(TRANS_RTT_AVG,-1)) as avg_TRANS_RTT_AVG,MAX(NULLIF(TRANS_JITTER_MAX,-1)) as max_TRANS_JITTER_MAX,MIN(NULLIF(TRANS_JITTER_MIN,-1)) as min_TRANS_JITTER_MIN,AVG(NULLIF(TRANS_JITTER_AVG,-1)) as avg_TRANS_JITTER_AVG,SUM(NULLIF(TRANS_PKT_LOST,-1)) as sum_TRANS_PKT_LOST,AVG(NULLIF(TRANS_PKT_LOST_RATE,-1)) as avg_TRANS_PKT_LOST_RATE,SUM(NULLIF(TRANS_PKT_EVENT_LOST,-1)) as sum_TRANS_PKT_EVENT_LOST ";
        selectedColumnStr=prefix + suffix;
        return selectedColumnStr;
	}

	/**
	 * Returns a WHERE fragment with "?" placeholders and appends one bind value per placeholder to
	 * whereCri, in the same order as they appear.
	 */
	@Override
	public String getWhereForChart(String app, String src, String dst, String application,
			String groupByFldName, String srcmsk, String dstmsk, LinkedList whereCri , String getWhat)
	{
		String wherecls = "";
		if(app.equalsIgnoreCase("MediaNetNetworkIN") || app.equalsIgnoreCase("MediaNetNetworkOUT"))
		{
			if(groupByFldName.equalsIgnoreCase("SRC_ADDR_ID"))
			{
				// Network views match on the masked network and its mask, so srcmsk is bound right
				// after src.
				whereCri.add(src);
				whereCri.add(srcmsk);
				wherecls = "(SRC_ADDR_ID-mod(SRC_ADDR_ID,power(2,32-SRC_MASK))) = ? and SRC_MASK = ? ";
			}
			else if(groupByFldName.equalsIgnoreCase("DST_ADDR_ID"))
			{
				whereCri.add(dst);
				whereCri.add(dstmsk);
				wherecls = "(DST_ADDR_ID-mod(DST_ADDR_ID,power(2,32-DST_MASK)))= ? and DST_MASK = ? ";
			}
			else
			{
				whereCri.add(src);
				whereCri.add(srcmsk);
				whereCri.add(dst);
				whereCri.add(dstmsk);
				wherecls = "(SRC_ADDR_ID-mod(SRC_ADDR_ID,power(2,32-SRC_MASK))) = ? and SRC_MASK = ? and (DST_ADDR_ID-mod(DST_ADDR_ID,power(2,32-DST_MASK)))= ? and DST_MASK = ? ";
			}
		}
		else
		{
			if(groupByFldName.equalsIgnoreCase("SRC_ADDR_ID"))
			{
				whereCri.add(src);
				wherecls =  getAddressColForSelQuery(getWhat, false,"SRC_ADDR_ID")+ " = ? ";
			}
			else if(groupByFldName.equalsIgnoreCase("DST_ADDR_ID"))
			{
				whereCri.add(dst);
				wherecls = "" + getAddressColForSelQuery(getWhat, true,"DST_ADDR_ID")+ "= ? ";
			}
			else if(groupByFldName.equalsIgnoreCase("APP_ID"))
			{
				// Throws NumberFormatException if application is not numeric.
				whereCri.add(Long.parseLong(application));
				wherecls = "APP_ID = ? ";
			}
			else
			{
				whereCri.add(src);
				whereCri.add(dst);
				// Here application is bound as a String, unlike the APP_ID branch above, which
				// binds a Long.
				whereCri.add(application);
				wherecls = "" + getAddressColForSelQuery(getWhat, false,"SRC_ADDR_ID") + " = ? and " + getAddressColForSelQuery(getWhat, true,"DST_ADDR_ID") + "= ? and APP_ID = ? ";
			}
		}
		return wherecls;
	}

	/**
	 * Unlike the other WHERE builders, this one writes the value into the SQL in quotes and adds
	 * nothing to a bind list. Addresses go through Util.to_string; any unmatched grouping falls
	 * back to the source-address test.
	 */
	@Override
	public String getWhereForTotal(String entity, String groupByFldName)
	{
		String wherecls = "";
		if(groupByFldName.equalsIgnoreCase("SRC_ADDR_ID"))
		{
			wherecls = "(SRC_ADDR_ID) = '" + Util.to_string(entity) + "'";
		}
		else if(groupByFldName.equalsIgnoreCase("DST_ADDR_ID"))
		{
			wherecls = "(DST_ADDR_ID)= '" + Util.to_string(entity) + "'";
		}
		else if(groupByFldName.equalsIgnoreCase("APP_ID"))
		{
			wherecls = "APP_ID = '" + entity + "'";
		}
		else
		{
			wherecls = "(SRC_ADDR_ID) = '" + Util.to_string(entity) + "'";
		}
		return wherecls;
	}

	/**
	 * Binds entity (via Util.to_string, or as a Long for APP_ID) and, for network views grouped by
	 * address, entity1 as the mask, in placeholder order.
	 */
	@Override
	public String getWhereForIndividual(String entity, String entity1,String app, String groupByFldName, LinkedList whereCri)
	{
		String wherecls = "";

		if(app.equalsIgnoreCase("MediaNetNetworkIN") || app.equalsIgnoreCase("MediaNetNetworkOUT"))
		{
			if(groupByFldName.equalsIgnoreCase("SRC_ADDR_ID"))
			{
				whereCri.add(Util.to_string(entity));
				whereCri.add(entity1);
				wherecls = "(SRC_ADDR_ID-mod(SRC_ADDR_ID,power(2,32-SRC_MASK))) = ? and SRC_MASK = ? ";
			}
			else if(groupByFldName.equalsIgnoreCase("DST_ADDR_ID"))
			{
				whereCri.add(Util.to_string(entity));
				whereCri.add(entity1);
				wherecls = "(DST_ADDR_ID-mod(DST_ADDR_ID,power(2,32-DST_MASK)))= ? and DST_MASK = ? ";
			}
			else
			{
				whereCri.add(Util.to_string(entity));
				// For other network groupings only the host address of B is matched, and entity1
				// is not bound.
				wherecls = "(B.SRC_ADDR_ID) = ? ";
			}
		}
		else
		{
			if(groupByFldName.equalsIgnoreCase("SRC_ADDR_ID"))
			{
				whereCri.add(Util.to_string(entity));
				wherecls = "(SRC_ADDR_ID) = ? ";
			}
			else if(groupByFldName.equalsIgnoreCase("DST_ADDR_ID"))
			{
				whereCri.add(Util.to_string(entity));
				wherecls = "(DST_ADDR_ID)= ? ";
			}
			else if(groupByFldName.equalsIgnoreCase("APP_ID"))
			{
				// A non-numeric entity throws NumberFormatException before anything is added to
				// whereCri.
				whereCri.add(Long.parseLong(entity));
				wherecls = "APP_ID = ? ";
			}
			else
			{
				whereCri.add(Util.to_string(entity));
				wherecls = "(SRC_ADDR_ID) = ? ";
			}
		}
		return wherecls;
	}

	/**
	 * Returns one row: the sum of media octets and of all raw OCTETS in the window and hour range,
	 * with -1 values skipped; there is no grouping.
	 */
	@Override
	public String getTotalQuery(String rawTable, String mediaTable,
			String stTime, String edTime, String ifindexstr, long stH,
			long edH, boolean queryFlag, String tZone)
	{
		StringBuilder totalQuery = new StringBuilder();
		totalQuery.append("select   SUM(NULLIF(MEDIA_OCTECT_COUNT,-1)) , SUM(NULLIF(OCTETS,-1)) from ").append(mediaTable).append(" as A join ").append(rawTable).append(" as B " + "on A.UID=B.UID ").append("where B.COLLECTION_TIME>='").append(stTime).append("' and B.COLLECTION_TIME <'").append(edTime).append("' ");
		if( (stH !=0) && (edH == 0)){
			edH=2400;
		}
		totalQuery.append(TimeZoneUtil.getStEdTimeForFilter(stH, edH, queryFlag, "B.COLLECTION_TIME", tZone, (short) 3));
		totalQuery.append(" and ").append(ifindexstr);
		return totalQuery.toString();
	}

	@Override
	public String getTotalQueryForEntity(String app, String rawTable, String mediaTable, String stTime, String edTime, String ifindexstr,
			String orderByFldName, String groupByFldName, String entity,
			String entity1, LinkedList whereCri)
	{
		String totalQueryForEntity = "";
		String selectcolumn = "";
		// whereCri is filled here before the text is built.
		String wherecluse = getWhereForIndividual(entity,entity1,app,groupByFldName,whereCri);
		// "All" totals octets; MEDIA_OCTECT_COUNT is summed and any other field is averaged.
		if(orderByFldName.equalsIgnoreCase("All"))
		{
			orderByFldName = "MEDIA_OCTECT_COUNT";
		}
		if(orderByFldName.equalsIgnoreCase("MEDIA_OCTECT_COUNT"))
		{
			selectcolumn = "SUM(NULLIF("+orderByFldName+", -1))";
		}
		else
		{
			selectcolumn = "AVG(NULLIF("+orderByFldName+", -1))";
		}
		totalQueryForEntity = "select  " +selectcolumn+" from " + mediaTable+" as A join "+ rawTable+" as B " + "on A.UID=B.UID "+"where B.COLLECTION_TIME>='"+stTime+"' and B.COLLECTION_TIME <'"+edTime+"' and " + ifindexstr+ " and " + wherecluse;
		return totalQueryForEntity;
	}

	@Override
	public String getLimitSuffix(long stRow, long enRow) {
		if(enRow < 0)
		{
			return "";
		}
		else
		{
			return "OFFSET "+stRow+" fetch next "+enRow+" rows only";
		}
	}

	@Override
	public String getOrderByWhat(String fldnme) {
		String topOf = null;
		if(fldnme.equalsIgnoreCase("All"))
		{
			fldnme = "MEDIA_OCTECT_COUNT";
		}
		if(fldnme.equalsIgnoreCase("MEDIA_OCTECT_COUNT") || fldnme.equalsIgnoreCase("MEDIA_PACKET_COUNT") || fldnme.equalsIgnoreCase("TRANS_PKT_LOST"))
		{
			topOf = "sum_" + fldnme + " desc";
		}
		else
		{
			topOf = "avg_" + fldnme + " desc";
		}
		return topOf;
	}

	@Override
	public String getGroupByWhat(String groupByFldName, String app, String getWhat) {
		String grpby = "";
		// First works out the grouping for non-network apps; for network views the block below
		// replaces it entirely.
		if(groupByFldName.equalsIgnoreCase("SRC_ADDR_ID") || groupByFldName.equalsIgnoreCase("DST_ADDR_ID"))
		{
			grpby = getAddressColForSelQuery(getWhat, "DST_ADDR_ID".equalsIgnoreCase(groupByFldName.trim()),groupByFldName);
		}
		else if(groupByFldName.equalsIgnoreCase("APP_ID"))
		{
			grpby = groupByFldName;
		}
		else
		{
			grpby = " " + getAddressColForSelQuery(getWhat, false,"SRC_ADDR_ID")+","+ getAddressColForSelQuery(getWhat, true, "DST_ADDR_ID") + ",APP_ID ";
		}
		// Network views group by masked network plus mask, matching the cola/colb and mask columns
		// that getSelectColumn selects for the same grouping.
		if(app.equalsIgnoreCase("MediaNetNetworkIN") || app.equalsIgnoreCase("MediaNetNetworkOUT"))
         {
			if(groupByFldName.equalsIgnoreCase("SRC_ADDR_ID"))
			{
				grpby = " (SRC_ADDR_ID-mod(SRC_ADDR_ID,power(2,32-SRC_MASK))) ,SRC_MASK ";
			}
			else if(groupByFldName.equalsIgnoreCase("DST_ADDR_ID"))
			{
				grpby = "(DST_ADDR_ID-mod(DST_ADDR_ID,power(2,32-DST_MASK))) , DST_MASK";
			}
			else if(groupByFldName.equalsIgnoreCase("APP_ID"))
			{
				grpby= "APP_ID ";
			}
			else
			{
				grpby = " (SRC_ADDR_ID-mod(SRC_ADDR_ID,power(2,32-SRC_MASK))),(DST_ADDR_ID-mod(DST_ADDR_ID,power(2,32-DST_MASK))),APP_ID,SRC_MASK,DST_MASK ";
			}
         }
		return grpby;
	}

	/**
	 * In dnsname mode returns DST_NAME or SRC_NAME depending on isDst; otherwise returns
	 * columnName unchanged, ignoring isDst.
	 */
	private String getAddressColForSelQuery(String getWhat, boolean isDst, String columnName) {
		if(getWhat.equalsIgnoreCase("dnsname")) {
			return isDst ? "DST_NAME" : "SRC_NAME";
		} else {
			return columnName;
		}
	}
}
