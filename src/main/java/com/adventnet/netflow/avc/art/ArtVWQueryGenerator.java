/*
 * Builds SQL query strings that join an ART table (alias A) to a raw flow table (alias B) on UID
 * and summarise per application, address or collection time; none of the methods runs a query,
 * each returns the finished text and logs it at FINER. Most builders take the same route: select
 * list, the A.UID=B.UID join, a collection-time range, an optional NBAR_APP_ID filter, then an
 * interface clause and finally grouping, ordering and, for the paged reports, the OFFSET/FETCH
 * suffix from getLimitSuffix. The interface clause depends on two inputs together: app picks
 * SRC_IF or DST_IF, and isBus decides whether ifGrp is appended raw or an equality with iI is
 * written. The only shared state is the static NetFlowUtil.ipv6Chk flag, which switches address
 * columns to their IPv6 forms, and the label constants such as art_ad and hbcolDisp, which are
 * inherited from ArtQueryGenerator. getARTTempCreateTableQuery stands apart and produces a CREATE
 * VIEW that unions whole tables.
 */
package com.adventnet.netflow.avc.art;

import com.adventnet.netflow.flow.util.NetFlowUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Holds no per-instance state, so one instance can build any number of queries; every method
 * depends only on its arguments, the ipv6Chk flag and the inherited label constants.
 */
public class ArtVWQueryGenerator extends ArtQueryGenerator
{
	/**
	 * Every builder sends its finished SQL through this logger at FINER level, so the text only
	 * appears when that level is enabled for this logger name.
	 */
	private static final Logger NF_LOGGER = Logger.getLogger("com.adventnet.netflow");
	/**
	 * Protected, so instances come only from subclasses or from code in the same package.
	 */
	protected ArtVWQueryGenerator(){	
	}
	
 
	/**
	 * Returns " CREATE VIEW tempTableName AS " followed by one SELECT * per key of tabls, joined
	 * by UNION ALL; the map's values are never read, and LinkedHashMap keeps the union in
	 * insertion order.
	 */
	public String getARTTempCreateTableQuery(String tempTableName,  LinkedHashMap tabls)
	{				
		StringBuilder createTbl = new StringBuilder();
		// Only the keys are iterated; each key is appended with toString() as a table name.
		Iterator rawtbls = tabls.keySet().iterator();
        try
        {
        	createTbl.append(" CREATE VIEW ").append(tempTableName).append(" AS ");
        	// cntr stops the loop one key early so the last table gets no trailing UNION ALL; for
        	// keys t1, t2, t3 the body reads SELECT * FROM t1 UNION ALL SELECT * FROM t2 UNION ALL
        	// SELECT * FROM t3.
        	int cntr = tabls.size();
            while(rawtbls.hasNext() && cntr>1)
            {
            	createTbl.append(" SELECT * FROM ");
            	createTbl.append(rawtbls.next());
                createTbl.append(" UNION ALL ");
                cntr--;
            }
            // The final next() also covers a one-entry map, where the loop never runs because cntr
            // starts at 1.
            createTbl.append(" SELECT * FROM ").append(rawtbls.next());
        }
        catch(Exception e)
        {
            // An empty map makes next() throw NoSuchElementException; it is caught here and only
            // the " CREATE VIEW name AS " prefix is returned.
            e.printStackTrace();
        }
        return createTbl.toString();
	}
	
	/**
	 * Top-application report: one row per nbar_app_id with summed octets (aliased n) and summed
	 * counters, ordered by n descending and paged by startRow and endRow.
	 */
	public String artReportQuery(String app,String rawTable,String  artTable,String sTime,String  eTime,String iI,boolean isBus,long startRow,long endRow,String ifGrp)
	{
		StringBuilder artQry = new StringBuilder();
        artQry.append("select sum(octets) as n, nbar_app_id as cola, sum(client_pkts) as colb, sum(server_pkts) as colc");
        artQry.append(", sum(retransmissions) as cold, sum(transactions) as cole, sum(new_connections) as colf, sum(responses) as colg");
        // Columns without an alias prefix, such as octets and SRC_IF, are resolved by the database
        // from whichever of the two tables holds them.
        artQry.append(" from "+ artTable +" as A join "+ rawTable +" as B on A.UID=B.UID where ");
            // Only "AvcIN" and "AvcOUT" choose an interface column; any other app appends no
            // column, so the condition that follows would stand alone.
            if("AvcIN".equals(app)){
            	artQry.append("SRC_IF ");
    		}
    		else if("AvcOUT".equals(app)){
    			artQry.append("DST_IF ");
    		}
    		// When isBus is set, ifGrp is written straight after the column name and must
    		// therefore carry its own operator and operand; otherwise the column is compared with
    		// the quoted value iI.
    		if(isBus){
    			artQry.append(ifGrp);
    		}else{
    			artQry.append(" = '"+iI+"'");
    		}
    		// BETWEEN includes both ends, unlike the time-series builders below, which use the
    		// half-open range >= sTime and < eTime.
    		artQry.append(" and b.COLLECTION_TIME between '");
    		artQry.append(sTime).append("' and '").append(eTime);
            artQry.append("' group by nbar_app_id ");
            artQry.append(" order by n desc ");            
            // endRow is passed as the FETCH count, not as a last row number; a negative value
            // drops paging entirely.
            artQry.append(getLimitSuffix(startRow, endRow)); 
            NF_LOGGER.finer(" artReportQuery VW : " + artQry.toString());  
     return artQry.toString();
	}
	/**
	 * Per-record detail for one application: counters are selected unsummed and grouped on, so
	 * each distinct combination of counters, bucket strings and addresses yields its own row with
	 * summed octets and server_bytes.
	 */
	public String artReportDetailQuery(String app,long app_id,String rawTable,String  artTable,String sTime,String  eTime,String iI,boolean isBus,long startRow,long endRow,String ifGrp)
	{
		StringBuilder artQry = new StringBuilder();
        artQry.append("select sum(octets) as n, sum(server_bytes) as m, nbar_app_id as cola, client_pkts as colb, server_pkts as colc, retransmissions as cold, transactions as cole, new_connections as colf, responses as colg,");
        // The seven hb columns are joined into one string, so a row with hb1..hb7 of 1,2,3,4,5,6,7
        // yields "1, 2, 3, 4, 5, 6, 7" in colhb.
        artQry.append(" concat(hb1,', ',hb2,', ',hb3,', ',hb4,', ',hb5,', ',hb6,', ',hb7) as colhb");
        artQry.append(",concat(rt_sum,', ',rt_max,', ',rt_min) as colrt, concat(ad_sum,', ',ad_max,', ',ad_min) as colad, ");
        artQry.append("concat(td_sum,', ',td_max,', ',td_min) as coltd, concat(nd_sum,', ',nd_max,',',nd_min) as colnd, ");
        artQry.append("concat(cnd_sum,', ',cnd_max,', ',cnd_min) as colcnd, concat(snd_sum,', ',snd_max,', ',snd_min) as colsnd,");
        // The flag picks the IPv6 address columns; the same names are reused in the GROUP BY
        // below, so both places stay consistent.
        String srcAddr = NetFlowUtil.ipv6Chk ? "IPV6_SRC_ADDR" : "SRC_ADDR_ID";
        String dstAddr = NetFlowUtil.ipv6Chk ? "IPV6_DST_ADDR" : "DST_ADDR_ID";
        artQry.append(srcAddr).append(" as colsip, ").append(dstAddr).append(" as coldip ");
        artQry.append("from "+ artTable +" as A join "+ rawTable +" as B on A.UID=B.UID where ");
            if("AvcIN".equals(app)){
            	artQry.append(" SRC_IF ");
    		}
    		else if("AvcOUT".equals(app)){
    			artQry.append(" DST_IF ");
    		}
    		if(isBus){
    			artQry.append(ifGrp);
    		}else{
    			artQry.append(" = '"+iI+"'");
    		}
    		artQry.append(" and b.COLLECTION_TIME between '");
    		// app_id is appended as an unquoted number, restricting the whole result to one
    		// application.
    		artQry.append(sTime).append("' and '").append(eTime).append("' and nbar_app_id=").append(app_id);
            // Each non-aggregated select expression is repeated here verbatim, because grouped
            // queries may only select grouped or aggregated expressions; editing a concat above
            // requires the same edit here.
            artQry.append(" group by nbar_app_id,client_pkts,server_pkts,retransmissions,transactions,new_connections,responses,concat(hb1,', ',hb2,', ',hb3,', ',hb4,', ',hb5,', ',hb6,', ',hb7),concat(rt_sum,', ',rt_max,', ',rt_min),concat(ad_sum,', ',ad_max,', ',ad_min),concat(td_sum,', ',td_max,', ',td_min),concat(nd_sum,', ',nd_max,',',nd_min),concat(cnd_sum,', ',cnd_max,', ',cnd_min),concat(snd_sum,', ',snd_max,', ',snd_min),");
            artQry.append(srcAddr).append(",").append(dstAddr).append(" order by n desc ");           
            artQry.append(getLimitSuffix(startRow, endRow)); 
            NF_LOGGER.finer(" artReportDetailQuery VW : " + artQry.toString());  
     return artQry.toString();
	}
	
	
	
			/**
			 * General time series: sums the caller-given column col per collection time and
			 * selects dispCol as a third column, both inserted as raw SQL text.
			 */
			public String getArtClientADQuery(String rawTable,String artTable,String app,String appid,String iI,boolean isBus,String sTime,String eTime,String ifGrp,String col,String dispCol){
				StringBuffer adQry = new StringBuffer();
				adQry.append("select sum(").append(col).append("),B.COLLECTION_TIME,").append(dispCol).append(" from ");
				adQry.append( artTable );
				adQry.append( " as A join ");
				adQry.append( rawTable );
			    // The opening quote for eTime is closed by whichever string comes next, in both
			    // branches of the appid check.
			    adQry.append(" as B on A.UID=B.UID where B.COLLECTION_TIME>='");
				adQry.append( sTime );
				adQry.append( "' and B.COLLECTION_TIME <'");
				adQry.append( eTime);
				// An appid of "-2", in any case, drops the application filter; the closing quote
				// of eTime is then supplied by "' and " at 115, otherwise that string closes the
				// quote around appid.
				if(!"-2".equalsIgnoreCase(appid)){
					adQry.append("'  and NBAR_APP_ID = '");
					adQry.append( appid );
				}
				adQry.append( "' and  " );
				// Besides the exact "AvcIN"/"AvcOUT", "ApplicationIN" and "ApplicationOUT" are
				// also accepted, ignoring case.
				if("AvcIN".equals(app) || "ApplicationIN".equalsIgnoreCase(app)){
					adQry.append(" SRC_IF ");
				}else if("AvcOUT".equals(app) || "ApplicationOUT".equalsIgnoreCase(app)){
					adQry.append(" DST_IF ");
				}
				if(isBus){
					adQry.append(ifGrp);
				}
				else{
					adQry.append(" = '"+iI+"'");
				}
				// Rows come back one per distinct B.COLLECTION_TIME; the date_trunc term is
				// grouped as well but selected nowhere.
				adQry.append(" group by  B.COLLECTION_TIME , date_trunc('MINUTE',B.COLLECTION_TIME)");
				NF_LOGGER.finer("artClientADQuery MYSQL:"+adQry.toString());
				return adQry.toString();
			}
			
			
			
			/**
			 * Per-time sums of the seven hb columns, followed by each entry of hbcolDisp as a
			 * quoted literal column, so every row carries the same label set after the seven sums.
			 */
			public String artClientADQuery(String rawTable,String artTable,String app,String appid,String iI,boolean isBus,String sTime,String eTime,String ifGrp){
				StringBuffer adQry = new StringBuffer();
				adQry.append("select B.COLLECTION_TIME, SUM(hb1), SUM(hb2),SUM(hb3),SUM(hb4),SUM(hb5),SUM(hb6),SUM(hb7),");
				// Reads hbcolDisp[0] without a length check, so hbcolDisp needs at least one
				// entry; entries are written inside single quotes as they stand.
				adQry.append("'").append(hbcolDisp[0]).append("'");
				for(int ik=1;ik<hbcolDisp.length;ik++){
					adQry.append(",'").append(hbcolDisp[ik]).append("'");
				}
				adQry.append(" from ");
				adQry.append( artTable );
				adQry.append( " as A join ");
				adQry.append( rawTable );
			    adQry.append(" as B on A.UID=B.UID where B.COLLECTION_TIME>='");
				adQry.append( sTime );
				adQry.append( "' and B.COLLECTION_TIME <'");
				adQry.append( eTime);
				if(!"-2".equalsIgnoreCase(appid)){
					adQry.append("'  and NBAR_APP_ID = '");
					adQry.append( appid );
				}
				adQry.append( "' and  " );
				if("AvcIN".equals(app) || "ApplicationIN".equalsIgnoreCase(app)){
					adQry.append(" SRC_IF ");
				}else if("AvcOUT".equals(app) || "ApplicationOUT".equalsIgnoreCase(app)){
					adQry.append(" DST_IF ");
				}
				if(isBus){
					adQry.append(ifGrp);
				}
				else{
					adQry.append(" = '"+iI+"'");
				}
				adQry.append(" group by  B.COLLECTION_TIME , date_trunc('MINUTE',B.COLLECTION_TIME)");
				NF_LOGGER.finer("artClientADQuery MYSQL:"+adQry.toString());
				return adQry.toString();
			}
			/**
			 * Per-time sum of ad_sum for one application; NULLIF turns -1 into NULL and SUM skips
			 * NULLs, so rows holding -1 do not pull the total down.
			 */
			public String artADQuery(String rawTable,String artTable,String app,String appid,String iI,boolean isBus,String sTime,String eTime,String ifGrp)
			{
				StringBuffer adQry = new StringBuffer();
				// The art_ad constant is selected as a literal third column, so every result row
				// carries it.
				adQry.append("select sum(nullif(ad_sum, -1)), B.COLLECTION_TIME,'").append(art_ad).append("' from ");
				adQry.append( artTable );
				adQry.append( " as A join ");
				adQry.append( rawTable );
				adQry.append(" as B on A.UID=B.UID where B.COLLECTION_TIME>='");
				adQry.append( sTime );
				adQry.append( "' and B.COLLECTION_TIME <'");
				adQry.append( eTime);
				// Unlike the two AD builders above, this builder and the ones below always filter
				// on appid; "-2" gets no special meaning here.
				adQry.append("'  and NBAR_APP_ID = '");
				adQry.append( appid );
				adQry.append( "' and  " );
				if("AvcIN".equals(app)){
					adQry.append(" SRC_IF ");
				}
				else if("AvcOUT".equals(app)){
					adQry.append(" DST_IF ");
				}
				if(isBus){
					adQry.append(ifGrp);
				}
				else{
					adQry.append(" = '"+iI+"'");
				}
				adQry.append(" group by  B.COLLECTION_TIME , date_trunc('MINUTE',B.COLLECTION_TIME)");
				NF_LOGGER.finer(" artADQuery VW : " + adQry.toString());
				return adQry.toString();
				
			}
			/**
			 * Same shape as artADQuery, summing cnd_sum with -1 excluded and labelling rows with
			 * art_cnd.
			 */
			public String artCNDQuery(String rawTable,String artTable,String app,String appid,String iI,boolean isBus,String sTime,String eTime,String ifGrp)
			{
				StringBuffer cndQry = new StringBuffer();
				cndQry.append("select sum(nullif(cnd_sum, -1)), B.COLLECTION_TIME,'").append(art_cnd).append("' from ");
				cndQry.append( artTable );
				cndQry.append( " as A join ");
				cndQry.append( rawTable );
				cndQry.append(" as B on A.UID=B.UID where B.COLLECTION_TIME>='");
				cndQry.append( sTime );
				cndQry.append( "' and B.COLLECTION_TIME <'");
				cndQry.append( eTime);
				cndQry.append("'  and NBAR_APP_ID = '");
				cndQry.append( appid );		
				cndQry.append("' and ");
				if("AvcIN".equals(app)){
					cndQry.append(" SRC_IF ");
				}
				else if("AvcOUT".equals(app)){
					cndQry.append(" DST_IF ");
				}
				if(isBus){
					cndQry.append(ifGrp);
				}
				else{
					cndQry.append(" = '"+iI+"'");
				}
				cndQry.append( " group by  B.COLLECTION_TIME , date_trunc('MINUTE',B.COLLECTION_TIME)");
				NF_LOGGER.finer(" artCNDQuery VW : " + cndQry.toString());
				return cndQry.toString();
				
			}
			/**
			 * Same shape as artADQuery, summing snd_sum with -1 excluded and labelling rows with
			 * art_snd.
			 */
			public String artSNDQuery(String rawTable,String artTable,String app,String appid,String iI,boolean isBus,String sTime,String eTime,String ifGrp)
			{
				StringBuffer sndQry = new StringBuffer();
				sndQry.append("select sum(nullif(snd_sum, -1)), B.COLLECTION_TIME,'").append(art_snd).append("' from ");
				sndQry.append( artTable );
				sndQry.append( " as A join ");
				sndQry.append( rawTable );
				sndQry.append(" as B on A.UID=B.UID where B.COLLECTION_TIME>='");
				sndQry.append( sTime );
				sndQry.append( "' and B.COLLECTION_TIME <'");
				sndQry.append( eTime);
				sndQry.append("'  and NBAR_APP_ID = '");
				sndQry.append( appid );	
				sndQry.append( "' and  " );			
				if("AvcIN".equals(app)){
					sndQry.append(" SRC_IF ");
				}
				else if("AvcOUT".equals(app)){
					sndQry.append(" DST_IF ");
				}
				if(isBus){
					sndQry.append(ifGrp);
				}
				else{
					sndQry.append(" = '"+iI+"'");
				}
				sndQry.append(" group by  B.COLLECTION_TIME , date_trunc('MINUTE',B.COLLECTION_TIME)");
				NF_LOGGER.finer(" artSNDQuery VW : " + sndQry.toString());
				return sndQry.toString();
			}
			
			/**
			 * Same shape as artADQuery, summing retransmissions with -1 excluded and labelling
			 * rows with art_retrans.
			 */
			public String artRETRANSQuery(String rawTable,String artTable,String app,String appid,String iI,boolean isBus,String sTime,String eTime,String ifGrp)
			{
				StringBuffer retQry = new StringBuffer();
				retQry.append("select sum(nullif(retransmissions, -1)), B.COLLECTION_TIME,'").append(art_retrans).append("'  from ");
				retQry.append( artTable );
				retQry.append( " as A join ");
				retQry.append( rawTable );
				retQry.append(" as B on A.UID=B.UID where B.COLLECTION_TIME>='");
				retQry.append( sTime );
				retQry.append( "' and B.COLLECTION_TIME <'");
				retQry.append( eTime);
				retQry.append("'  and NBAR_APP_ID = '");
				retQry.append( appid );
				retQry.append( "' and " );
				if("AvcIN".equals(app)){
					retQry.append(" SRC_IF ");
				}
				else if("AvcOUT".equals(app)){
					retQry.append(" DST_IF ");
				}
				if(isBus){
					retQry.append(ifGrp);
				}
				else{
					retQry.append(" = '"+iI+"'");
				}
				retQry.append(" group by  B.COLLECTION_TIME , date_trunc('MINUTE',B.COLLECTION_TIME)");
				NF_LOGGER.finer(" artRETRANSQuery VW : " + retQry.toString());
				return retQry.toString();
				
				
				
			}
			/**
			 * Same shape as artADQuery, summing new_connections with -1 excluded and labelling
			 * rows with art_newconn.
			 */
			public String artNewConsQuery(String rawTable,String artTable,String app,String appid,String iI,boolean isBus,String sTime,String eTime,String ifGrp)
			{
				StringBuffer ncQry = new StringBuffer();
				ncQry.append("select sum(nullif(new_connections, -1)), B.COLLECTION_TIME,'").append(art_newconn).append("' from ");
				ncQry.append( artTable );
				ncQry.append( " as A join ");
				ncQry.append( rawTable );
				ncQry.append(" as B on A.UID=B.UID where B.COLLECTION_TIME>='");
				ncQry.append( sTime );
				ncQry.append( "' and B.COLLECTION_TIME <'");
				ncQry.append( eTime);
				ncQry.append("'  and NBAR_APP_ID = '");
				ncQry.append( appid );
				ncQry.append( "' and ");
				if("AvcIN".equals(app)){
					ncQry.append(" SRC_IF ");
				}
				else if("AvcOUT".equals(app)){
					ncQry.append(" DST_IF ");
				}
				if(isBus){
					ncQry.append(ifGrp);
				}
				else{
					ncQry.append(" = '"+iI+"'");
				}
				ncQry.append(" group by  B.COLLECTION_TIME , date_trunc('MINUTE',B.COLLECTION_TIME)");
				NF_LOGGER.finer(" artNewConsQuery VW : " + ncQry.toString());
				return ncQry.toString();				
				
			}
			/**
			 * Same shape as artADQuery, summing transactions with -1 excluded and labelling rows
			 * with art_trans.
			 */
			public String artTransactionQuery(String rawTable,String artTable,String app,String appid,String iI,boolean isBus,String sTime,String eTime,String ifGrp)
			{
				StringBuffer trnQry = new StringBuffer();
				trnQry.append("select sum(nullif(transactions, -1)), B.COLLECTION_TIME,'").append(art_trans).append("'  from ");
				trnQry.append( artTable );
				trnQry.append( " as A join ");
				trnQry.append( rawTable );
				trnQry.append(" as B on A.UID=B.UID where B.COLLECTION_TIME>='");
				trnQry.append( sTime );
				trnQry.append( "' and B.COLLECTION_TIME <'");
				trnQry.append( eTime);
				trnQry.append("'  and NBAR_APP_ID = '");
				trnQry.append( appid );
				trnQry.append("' and ");
				if("AvcIN".equals(app)){
					trnQry.append(" SRC_IF ");
				}
				else if("AvcOUT".equals(app)){
					trnQry.append(" DST_IF ");
				}
				if(isBus){
					trnQry.append(ifGrp);
				}
				else{
					trnQry.append(" = '"+iI+"'");
				}
				trnQry.append(" group by  B.COLLECTION_TIME , date_trunc('MINUTE',B.COLLECTION_TIME)");
				NF_LOGGER.finer(" artTransactionQuery VW : " + trnQry.toString());
				return trnQry.toString();
				
				
			}
			
			
			/**
			 * Same shape as artADQuery, summing octets with -1 excluded and labelling rows with
			 * art_ctraff.
			 */
			public String artClientTrafficQuery(String rawTable,String artTable,String app,String appid,String iI,boolean isBus,String sTime,String eTime,String ifGrp)
			{
				StringBuffer cliTQry = new StringBuffer();
				cliTQry.append("select sum(nullif(octets, -1)), B.COLLECTION_TIME,'").append(art_ctraff).append("' from ");
				cliTQry.append( artTable );
				cliTQry.append( " as A join ");
				cliTQry.append( rawTable );
				cliTQry.append(" as B on A.UID=B.UID where B.COLLECTION_TIME>='");
				cliTQry.append( sTime );
				cliTQry.append( "' and B.COLLECTION_TIME <'");
				cliTQry.append( eTime);
				cliTQry.append("'  and NBAR_APP_ID = '");
				cliTQry.append( appid );		
				cliTQry.append("' and ");
				if("AvcIN".equals(app)){
					cliTQry.append(" SRC_IF ");
				}
				else if("AvcOUT".equals(app)){
					cliTQry.append(" DST_IF ");
				}
				if(isBus){
					cliTQry.append(ifGrp);
				}
				else{
					cliTQry.append(" = '"+iI+"'");
				}
				cliTQry.append(" group by  B.COLLECTION_TIME , date_trunc('MINUTE',B.COLLECTION_TIME)");
				NF_LOGGER.finer(" artClientTrafficQuery VW : " + cliTQry.toString());
				return cliTQry.toString();
				
				
			}
			/**
			 * Same shape as artADQuery, summing server_bytes with -1 excluded and labelling rows
			 * with art_straff.
			 */
			public String artServerTrafficQuery(String rawTable,String artTable,String app,String appid,String iI,boolean isBus,String sTime,String eTime,String ifGrp)
			{
				StringBuffer serTQry = new StringBuffer();
				serTQry.append("select sum(nullif(server_bytes, -1)), B.COLLECTION_TIME,'").append(art_straff).append("' from ");
				serTQry.append( artTable );
				serTQry.append( " as A join ");
				serTQry.append( rawTable );
				serTQry.append(" as B on A.UID=B.UID where B.COLLECTION_TIME>='");
				serTQry.append( sTime );
				serTQry.append( "' and B.COLLECTION_TIME <'");
				serTQry.append( eTime);
				serTQry.append("'  and NBAR_APP_ID = '");
				serTQry.append( appid );			
				serTQry.append("' and ");
				if("AvcIN".equals(app)){
					serTQry.append(" SRC_IF ");
				}
				else if("AvcOUT".equals(app)){
					serTQry.append(" DST_IF ");
				}
				if(isBus){
					serTQry.append(ifGrp);
				}
				else{
					serTQry.append(" = '"+iI+"'");
				}
				serTQry.append(" group by  B.COLLECTION_TIME , date_trunc('MINUTE',B.COLLECTION_TIME)");
				NF_LOGGER.finer(" artServerTrafficQuery VW : " + serTQry.toString());
				return serTQry.toString();
				
				
			}
			
			
			
			
			/**
			 * Per-minute ad_sum totals for each destination address, optionally limited to the
			 * addresses in iplist, ordered by total descending; topN does not enter the SQL.
			 */
			public String artServerQuery(String app,String rawTable,String artTable,String iI,boolean isBus,String sTime,String eTime,String ifGrp,long topN,Vector iplist){
				StringBuffer serQry = new StringBuffer();
				// One expression serves the select alias COLTIME and the GROUP BY, so the two
				// always match and rows fall into whole-minute buckets.
				String timeExpr = "date_trunc('MINUTE',B.COLLECTION_TIME)";
				serQry.append("select SUM(NULLIF(ad_sum, -1)) as n, ").append(timeExpr).append(" as COLTIME");
				String selCol = "dst_addr_id";
				if(NetFlowUtil.ipv6Chk){
					selCol = "IPV6_DST_ADDR";
				}
				serQry.append(",").append(selCol).append(" from ");
				serQry.append( artTable );
				serQry.append( " as A join ");
				serQry.append( rawTable );
			    serQry.append(" as B on A.UID=B.UID where B.COLLECTION_TIME>='");
				serQry.append(  sTime );
				serQry.append( "' and B.COLLECTION_TIME <'");
				serQry.append( eTime);
				serQry.append( "' and  " );
				if("AvcIN".equals(app)){
					serQry.append(" SRC_IF ");
				}
				else if("AvcOUT".equals(app)){
					serQry.append(" DST_IF ");
				}
				if(isBus){
					serQry.append(ifGrp);
				}
				else{
					serQry.append(" = '"+iI+"'");
				}			
				// A null or empty iplist adds no address condition, leaving every destination in
				// range.
				long ipCount = iplist != null ? iplist.size() : 0;
				// IPv6 addresses are wrapped in single quotes, while the non-IPv6 id values are
				// written bare.
				String colsep = NetFlowUtil.ipv6Chk ? "'" : ""; 
				if(ipCount > 0){
					serQry.append(" and ( ");
					// Each list element is cast to String, so iplist must hold only Strings; for
					// two IPv6 entries x and y this writes and ( IPV6_DST_ADDR = 'x' OR
					// IPV6_DST_ADDR = 'y' ).
					serQry.append(selCol).append(" = ").append(colsep).append((String)iplist.get(0)).append(colsep);
					for(int kk = 1;kk < ipCount;kk++)
					{
						serQry.append(" OR ").append(selCol).append(" = ").append(colsep).append((String)iplist.get(kk)).append(colsep);
					}
					serQry.append(" )");			
				}
				
				// Grouping by minute and address yields one row per address per minute; n is the
				// alias of the summed ad_sum.
				serQry.append(" group by ").append(timeExpr).append(",").append(selCol).append(" order by n desc");
				NF_LOGGER.finer("cliQry Graph VW: " + serQry.toString());
				return serQry.toString();
			}
			
			
			
			/**
			 * Mirror of artServerQuery that groups on the source address column instead of the
			 * destination.
			 */
			public String artClientQuery(String app,String rawTable,String artTable,String iI,boolean isBus,String sTime,String eTime,String ifGrp,long topN,Vector iplist){
				StringBuffer cliQry = new StringBuffer();
				String timeExpr = "date_trunc('MINUTE',B.COLLECTION_TIME)";
				cliQry.append("select SUM(NULLIF(ad_sum, -1)) as n, ").append(timeExpr).append(" as COLTIME");
				String selCol = "src_addr_id";
				if(NetFlowUtil.ipv6Chk){
					selCol = "IPV6_SRC_ADDR";
				}
				cliQry.append(",").append(selCol).append(" from ");
				cliQry.append( artTable );
				cliQry.append( " as A join ");
				cliQry.append( rawTable );
			    cliQry.append(" as B on A.UID=B.UID where B.COLLECTION_TIME>='");
				cliQry.append(  sTime );
				cliQry.append( "' and B.COLLECTION_TIME <'");
				cliQry.append( eTime);
				cliQry.append( "' and  " );
				if("AvcIN".equals(app)){
					cliQry.append(" SRC_IF ");
				}
				else if("AvcOUT".equals(app)){
					cliQry.append(" DST_IF ");
				}
				if(isBus){
					cliQry.append(ifGrp);
				}
				else{
					cliQry.append(" = '"+iI+"'");
				}			
				long ipCount = iplist != null ? iplist.size() : 0;
				String colsep = NetFlowUtil.ipv6Chk ? "'" : ""; 
				if(ipCount > 0){
					cliQry.append(" and ( ");
					cliQry.append(selCol).append(" = ").append(colsep).append((String)iplist.get(0)).append(colsep);
					for(int kk = 1;kk < ipCount;kk++)
					{
						cliQry.append(" OR ").append(selCol).append(" = ").append(colsep).append((String)iplist.get(kk)).append(colsep);
					}
					cliQry.append(" )");			
				}
				
				cliQry.append(" group by ").append(timeExpr).append(",").append(selCol).append(" order by n desc");
				NF_LOGGER.finer("cliQry Graph VW: " + cliQry.toString());
				return cliQry.toString();
			}
			
			
			
			
			
			
			
			
			/**
			 * Paged list of per-address, per-application totals for clients (source side) or
			 * servers (destination side), ordered by summed ad_sum (colc) descending.
			 */
			public String artIndivitualQuery(String app,String rawTable,String artTable,String sTime,String eTime,String iI,String gType,long topN,long pageCount,boolean isBus,String ifGrp){
				StringBuilder sb = new StringBuilder();
				// pageCount starts at 1; with topN 10, page 3 gives startRow 20 and, through
				// getLimitSuffix(20, 11), the suffix OFFSET 20 fetch next 11 rows only.
				long startRow = (pageCount-1)*topN;
				if("client".equals(gType)){
					sb.append("select sum(octets) as n, src_addr_id as cola, nbar_app_id as colb, sum(nullif(ad_sum, -1)) as colc ");			  	
					// With IPv6 on, IPV6_SRC_ADDR is selected after colc in addition to
					// src_addr_id, and it is added to the GROUP BY below to keep the query valid.
					if(NetFlowUtil.ipv6Chk)
					{
						sb.append(", IPV6_SRC_ADDR ");
					
					}
			    	sb.append(" from ").append(artTable);
			    	sb.append(" as A join ").append(rawTable).append(" as B on A.UID=B.UID ");
			    	sb.append("where B.COLLECTION_TIME>='").append(sTime).append("' and B.COLLECTION_TIME <'").append(eTime).append("' and  ");
			    	if("AvcIN".equals(app)){
						sb.append("SRC_IF");
					}
					else if("AvcOUT".equals(app)){
						sb.append("DST_IF");
					}
					if(isBus){
						sb.append(ifGrp);
					}else{
						sb.append(" = '"+iI+"'");
					}
				    sb.append("  group by src_addr_id,nbar_app_id ");
			    	if(NetFlowUtil.ipv6Chk)
					{
						sb.append(",IPV6_SRC_ADDR ");
					}
				    // Ordering is by colc, the summed ad_sum, not by the traffic total n.
				    sb.append(" order by colc desc ");
				    // One row more than topN is requested for the page.
				    sb.append(getLimitSuffix(startRow, 1L+topN));
				}
			    else if("server".equals(gType)){
			    	// The server variant sums server_bytes for n and groups on the destination
			    	// address instead.
			    	sb.append("select sum(server_bytes) as n, dst_addr_id as cola, nbar_app_id as colb, sum(nullif(ad_sum, -1)) as colc ");
			    	if(NetFlowUtil.ipv6Chk)
					{
					    sb.append(", IPV6_DST_ADDR ");
					}
					sb.append(" from ").append(artTable);
					sb.append(" as A join ").append(rawTable).append(" as B on A.UID=B.UID ");
					sb.append("where B.COLLECTION_TIME>='").append(sTime).append("' and B.COLLECTION_TIME <'").append(eTime).append("' and  ");
					if("AvcIN".equals(app)){
						sb.append("SRC_IF");
					}
					else if("AvcOUT".equals(app)){
						sb.append("DST_IF");
					}
					if(isBus){
						sb.append(ifGrp);
					}else{
						sb.append(" = '"+iI+"'");
					}
					sb.append(" group by dst_addr_id,nbar_app_id");
			    	if(NetFlowUtil.ipv6Chk)
					{
						sb.append(",IPV6_DST_ADDR ");
					}
					sb.append(" order by colc desc ");	
					sb.append(getLimitSuffix(startRow, 1L+topN)); 
			    }
				// A gType other than "client" or "server" leaves the builder empty, so an empty
				// string is logged and returned.
				NF_LOGGER.finer(" indvQry Report VW : " + sb.toString());
				return sb.toString();
				
			}
			
			/**
			 * Paged top list of addresses by summed ad_sum, using only the IPv6 column when the
			 * flag is set rather than adding it next to the id column.
			 */
			public String getTopNClientServer(String app,String rawTable,String artTable,String sTime,String eTime,String iI,String gType,long topN,long pageCount,boolean isBus,String ifGrp){
				StringBuilder sb = new StringBuilder();
				// Same paging arithmetic as artIndivitualQuery: (pageCount-1)*topN rows are
				// skipped and topN+1 are fetched.
				long startRow = (pageCount-1)*topN;
				if("client".equals(gType)){
					String selCol = "SRC_ADDR_ID";
					sb.append("select ");
					if(NetFlowUtil.ipv6Chk){
						selCol = "IPV6_SRC_ADDR";
					}
					sb.append(selCol).append(", SUM(NULLIF(AD_SUM, -1)) as COLC");
					sb.append(" from ").append(artTable);
					sb.append(" as A join ").append(rawTable).append(" as B on A.UID=B.UID ");
					sb.append("where B.COLLECTION_TIME>='").append(sTime).append("' and B.COLLECTION_TIME <'").append(eTime).append("' and  ");
					if("AvcIN".equals(app)){
						sb.append("SRC_IF");
					}
					else if("AvcOUT".equals(app)){
						sb.append("DST_IF");
					}
					if(isBus){
						sb.append(ifGrp);
					}else{
						sb.append(" = '"+iI+"'");
					}
				    // nbar_app_id is grouped but not selected, so one address can appear once per
				    // application it used, each row with its own COLC.
				    sb.append(" group by ").append(selCol).append(",nbar_app_id").append(" order by COLC desc ");	
				    sb.append(getLimitSuffix(startRow, 1L+topN));
				}
				else if("server".equals(gType)){
					String selCol = "DST_ADDR_ID";
					sb.append("select ");
					if(NetFlowUtil.ipv6Chk){
						selCol = "IPV6_DST_ADDR";
					}
					sb.append(selCol).append(", SUM(NULLIF(AD_SUM, -1)) as COLC");
					sb.append(" from ").append(artTable);
					sb.append(" as A join ").append(rawTable).append(" as B on A.UID=B.UID ");
					sb.append("where B.COLLECTION_TIME>='").append(sTime).append("' and B.COLLECTION_TIME <'").append(eTime).append("' and  ");
					if("AvcIN".equals(app)){
						sb.append("SRC_IF");
					}
					else if("AvcOUT".equals(app)){
						sb.append("DST_IF");
					}
					if(isBus){
						sb.append(ifGrp);
					}else{
						sb.append(" = '"+iI+"'");
					}
				    sb.append(" group by ").append(selCol).append(",nbar_app_id").append(" order by COLC desc ");	
				    sb.append(getLimitSuffix(startRow, 1L+topN));  
				}
				NF_LOGGER.finer("indvQry Top N Report VW: " + sb.toString());
				return  sb.toString();
			}

			/**
			 * Builds the paging clause from a row offset and a row count; both numbers are written
			 * in decimal as passed.
			 */
			public String getLimitSuffix(long stRow,long enRow){
		    
			    // A negative count switches paging off and returns an empty string, so the
			    // caller's query is left unlimited.
			    if(enRow < 0)
			    {
			      return "";
			    }
			    // For stRow 0 and enRow 25 this returns OFFSET 0 fetch next 25 rows only; no space
			    // is added before it, so callers must end their text with one, as the ORDER BY
			    // strings above do.
			    return "OFFSET " + stRow + " fetch next " +enRow + " rows only";
		    
			    }
	

}
