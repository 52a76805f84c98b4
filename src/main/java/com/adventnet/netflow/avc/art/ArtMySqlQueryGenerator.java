/*
 * Builds MySQL query text for the ART reports: a MERGE temp table over a set of tables, per-minute
 * series of single ART_Flow counters, per-address client and server series, top-N lists and a
 * paged detail listing. Every report query joins the ART table (alias A) with the raw flow table
 * (alias B) on UID, bounds B.COLLECTION_TIME by the caller's start and end strings, and filters on
 * SRC_IF or DST_IF according to the app direction, against either one interface index or a
 * caller-built group clause. The static NetFlowUtil.ipv6Chk flag decides at each call whether
 * address columns come from the IPv6 columns through getIPV6Column or from the numeric id columns
 * through NetFlowUtil.INET_NTOA. Time buckets come from groupByExpressionForTime and
 * selectExpressionForTime. All parameters are written into the text as given, and each finished
 * query is logged at FINER before it is returned.
 */
package com.adventnet.netflow.avc.art;

import com.adventnet.nba.util.NbaUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.meta.NFTableDef;
import com.adventnet.netflow.meta.NFTableQueryInfo;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Overrides the ArtQueryGenerator builders with MySQL syntax; the label fields hbcolDisp, art_ad,
 * art_cnd, art_snd, art_retrans, art_newconn, art_trans, art_ctraff and art_straff are not
 * declared here and are written into queries as quoted constant columns.
 */
public class ArtMySqlQueryGenerator extends ArtQueryGenerator
{
    /**
     * Every builder logs its finished query here at FINER, so the SQL text only appears when the
     * com.adventnet.netflow logger is set to FINER or lower.
     */
    private static final Logger NF_LOGGER = Logger.getLogger("com.adventnet.netflow");
    /**
     * Definition of the ART_Flow table, read only by getCreateTableMySql as the DDL template that
     * gets renamed for temp tables.
     */
    private NFTableDef artTbl = null;
    /**
     * Fetches the ART_Flow definition from the NFTableQueryInfo singleton when the generator is
     * built; if that lookup yields null, the later call in getCreateTableMySql throws, the
     * exception is caught, and null is returned in place of the DDL.
     */
    public ArtMySqlQueryGenerator(){
        if( artTbl == null){
            artTbl = NFTableQueryInfo.getInstance().getTableDef("ART_Flow");
        }
    }

    /**
     * Takes the MySQL CREATE TABLE text of ART_Flow and passes it, with the ART_Flow table name
     * and tempTableName, to NbaUtil.findAndReplace so the temp name takes the place of the
     * original. Any exception is printed and the method returns null.
     */
    private String getCreateTableMySql(String tempTableName)
    {
        try
        {
            	String tableQry = artTbl.getMySqlCreateTableQuery();
            	return (NbaUtil.findAndReplace(tableQry, artTbl.getTableName(), tempTableName));
        }
        catch ( Exception exp )
        {
            exp.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a MERGE table definition over every key of tables: the renamed ART_Flow DDL, then
     * INSERT_METHOD=LAST so MySQL routes inserts to the last listed table, then the UNION list.
     * Keys are taken in LinkedHashMap insertion order, so the last key inserted becomes the insert
     * target; map values are never read.
     */
    @Override
    public String getARTTempCreateTableQuery(String tempTableName, LinkedHashMap tables)
    {
        // The builder is declared outside the try so that whatever was appended before an
        // exception is still logged and returned.
        StringBuilder createTbl = new StringBuilder ();
        try
        {
            Iterator tableNames = tables.keySet().iterator();
            // create table qry
            createTbl.append(getCreateTableMySql(tempTableName));
            // These table options are appended directly after the CREATE TABLE text, so they
            // follow its closing parenthesis as MySQL table options.
            createTbl.append("INSERT_METHOD=LAST ");
            createTbl.append("TYPE=MERGE UNION=(");
            // counter starts at the map size and the loop stops once it reaches 1, so every key
            // except the last is written with a trailing comma; for keys t1, t2, t3 it writes
            // "t1," and "t2," and leaves t3 for the next step.
            for (int counter = tables.size(); tableNames.hasNext() && counter > 1; --counter)
            {
                createTbl.append(tableNames.next()).append(",");
            }
            // The last key closes the list, giving UNION=(t1,t2,t3). With an empty map this next()
            // throws NoSuchElementException, which is caught and printed, and the text built so
            // far is returned with UNION=( left open.
            createTbl.append(tableNames.next()).append(")");
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        // The query is logged even when it is partial, since logging happens after the catch.
        NF_LOGGER.finer("ART TempTable Query MySQL: " + createTbl.toString());
        return createTbl.toString();
    }

    /**
     * Builds the paged detail listing for one NBAR application id. Each row carries per-flow
     * counters, the seven HB values and the sum, max and min triples joined into comma-separated
     * strings, and source and destination address text, with OCTETS summed as n and SERVER_BYTES
     * as m. Grouping by every non-summed alias merges rows whose values are all identical, and
     * ordering by n puts the heaviest first.
     */
    @Override
    public String artReportDetailQuery(String app, long app_id, String rawTable, String artTable,
            String sTime, String eTime, String ifIdx, boolean isBus, long startRow, long endRow,
            String ifGrp)
    {
        StringBuilder artQry = new StringBuilder();
        String srcAddr, dstAddr;
        // ipv6Chk is read on each call, so the address format follows the static flag's current
        // value rather than its value when the generator was built.
        srcAddr = (NetFlowUtil.ipv6Chk) ? getIPV6Column("IPV6_SRC_ADDR")
                : NetFlowUtil.INET_NTOA + "(SRC_ADDR_ID)";
        dstAddr = (NetFlowUtil.ipv6Chk) ? getIPV6Column("IPV6_DST_ADDR")
                : NetFlowUtil.INET_NTOA + "(DST_ADDR_ID)";
        artQry.append("select SUM(OCTETS) as n, SUM(SERVER_BYTES) as m, NBAR_APP_ID as cola,");
        artQry.append(" CLIENT_PKTS as colb, SERVER_PKTS as colc, RETRANSMISSIONS as cold, TRANSACTIONS as cole,");
        artQry.append(" NEW_CONNECTIONS as colf, RESPONSES as colg,");
        artQry.append(" CONCAT(HB1,', ',HB2,', ',HB3,', ',HB4,', ',HB5,', ',HB6,', ',HB7) as colhb");
        artQry.append(",CONCAT(RT_SUM,', ',RT_MAX,', ',RT_MIN) as colrt, CONCAT(AD_SUM,', ',AD_MAX,', ',AD_MIN) as colad, ");
        artQry.append("CONCAT(TD_SUM,', ',TD_MAX,', ',TD_MIN) as coltd, CONCAT(ND_SUM,', ',ND_MAX,',',ND_MIN) as colnd, ");
        artQry.append("CONCAT(CND_SUM,', ',CND_MAX,', ',CND_MIN) as colcnd, CONCAT(SND_SUM,', ',SND_MAX,', ',SND_MIN) as colsnd,");
        artQry.append(srcAddr).append(" as colsip, ").append(dstAddr).append(" as coldip ");
        artQry.append("from " + artTable + " as A join " + rawTable + " as B on A.UID=B.UID"
                + " where ");
        // app chooses the interface column: AvcIN filters on the source interface and AvcOUT on
        // the destination; any other value writes no column at all, leaving only the text that
        // follows.
        if ("AvcIN".equals(app))
        {
            artQry.append(" SRC_IF ");
        }
        else if ("AvcOUT".equals(app))
        {
            artQry.append(" DST_IF ");
        }
        // With isBus, ifGrp is appended verbatim right after the column, so it must carry its own
        // operator and values; otherwise the single ifIdx is compared as a quoted string.
        if (isBus)
        {
            artQry.append(ifGrp);
        }
        else
        {
            artQry.append(" = '" + ifIdx + "'");
        }
        // BETWEEN includes both ends of the window, whereas the other builders in this class use
        // >= start and < end.
        artQry.append(" and B.COLLECTION_TIME between '");
        artQry.append(sTime).append("' and '").append(eTime).append("' and NBAR_APP_ID=")
                .append(app_id);
        // MySQL accepts select aliases in GROUP BY, which is why the group list can name cola to
        // coldip instead of the full expressions.
        artQry.append(" group by cola,colb,colc,cold,cole,colf,colg,colhb,colrt,colad,coltd,colnd,colcnd,colsnd,colsip,coldip");
        // MySQL reads LIMIT as the row count and OFFSET as the rows skipped, so endRow acts as a
        // page size: startRow 20 with endRow 10 returns result rows 21 to 30.
        artQry.append(" order by n desc limit ").append(endRow).append(" offset ").append(startRow);
        NF_LOGGER.finer("artReportDetailQuery:" + artQry.toString());
        return artQry.toString();
    }
    
    /**
     * Generic per-minute series: col is placed inside SUM and dispCol is selected as the third
     * column, both written into the text unchanged, so callers pass SQL expressions. An appid of
     * "-2" drops the application filter and gives the series across all applications.
     */
    @Override
    public String getArtClientADQuery(String rawTable, String artTable, String app, String appid,
            String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp, String col, String dispCol)
    {
        // The series builders below all share this layout: select, join on UID, half-open time
        // window, optional application id, interface column, interface value or group, then the
        // per-minute grouping.
        StringBuffer adQry = new StringBuffer();
        // select SUM(n) ,B.COLLECTION_TIME
        adQry.append("select SUM(").append(col).append("),B.COLLECTION_TIME,")
                .append(dispCol).append(" from ");
        adQry.append(artTable);
        // from ART_TABLE as A join RAW_TABLE as B
        adQry.append(" as A join ");
        adQry.append(rawTable);
        // on A.UID=B.UID
        adQry.append(" as B on A.UID=B.UID");
        adQry.append(" where B.COLLECTION_TIME>='");
        // where B.TIME>='
        adQry.append(sTime);
        // B.TIME<'idx'
        adQry.append("' and B.COLLECTION_TIME <'");
        adQry.append(eTime);
        // and A.APPLICATION = 'value'
        if (!"-2".equalsIgnoreCase(appid))
        {
            adQry.append("'  and NBAR_APP_ID = '");
            adQry.append(appid);
        }
        adQry.append("' and  ");
        // Besides AvcIN and AvcOUT, this builder accepts ApplicationIN and ApplicationOUT, matched
        // case-insensitively, for the same source and destination interface columns.
        if ("AvcIN".equals(app) || "ApplicationIN".equalsIgnoreCase(app))
        {
            adQry.append(" SRC_IF ");
        }
        else if ("AvcOUT".equals(app) || "ApplicationOUT".equalsIgnoreCase(app))
        {
            adQry.append(" DST_IF ");
        }
        // if business group list is there or interface
        if (isBus)
        {
            adQry.append(ifGrp);
        }
        else
        {
            adQry.append(" = '" + ifIdx + "'");
        }
        // Rows are bucketed by the minute key from groupByExpressionForTime with unit 1, so each
        // result row covers one minute of collection time.
        adQry.append(" group by ").append(
                groupByExpressionForTime("B", "B.COLLECTION_TIME", 1L));
        NF_LOGGER.finer("artClientADQuery MYSQL:" + adQry.toString());
        return adQry.toString();
    }
    
    /**
     * Per-minute sums of the seven HB columns for one application or, with appid -2, for all of
     * them, followed by one quoted label per hbcolDisp entry so that every row carries the display
     * names beside the seven values.
     */
    @Override
    public String artClientADQuery(String rawTable, String artTable, String app, String appid,
            String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        StringBuffer adQry = new StringBuffer();
        // select B.COLLECTION_TIME, SUM(HB1..HB7)
        adQry.append("select B.COLLECTION_TIME");
        adQry.append(", SUM(HB1), SUM(HB2),SUM(HB3),SUM(HB4),SUM(HB5),SUM(HB6),SUM(HB7)");
        // The first label is written before the loop so each later label gets a leading comma;
        // hbcolDisp needs at least one entry, or the [0] index throws.
        adQry.append(",'").append(hbcolDisp[0]).append("'");
        for (int i = 1; i < hbcolDisp.length; i++)
        {
            adQry.append(",'").append(hbcolDisp[i]).append("'");
        }
        adQry.append(" from ");
        adQry.append(artTable);
        // from ART_TABLE as A join RAW_TABLE as B
        adQry.append(" as A join ");
        adQry.append(rawTable);
        // on A.UID=B.UID
        adQry.append(" as B on A.UID=B.UID");
        adQry.append(" where B.COLLECTION_TIME>='");
        // where B.TIME>='
        adQry.append(sTime);
        // B.TIME<'idx'
        adQry.append("' and B.COLLECTION_TIME <'");
        adQry.append(eTime);
        // and A.APPLICATION = 'value'
        if (!"-2".equalsIgnoreCase(appid))
        {
            adQry.append("'  and NBAR_APP_ID = '");
            adQry.append(appid);
        }
        adQry.append("' and  ");
        if ("AvcIN".equals(app) || "ApplicationIN".equalsIgnoreCase(app))
        {
            adQry.append(" SRC_IF ");
        }
        else if ("AvcOUT".equals(app) || "ApplicationOUT".equalsIgnoreCase(app))
        {
            adQry.append(" DST_IF ");
        }
        // if business group list is there or interface
        if (isBus)
        {
            adQry.append(ifGrp);
        }
        else
        {
            adQry.append(" = '" + ifIdx + "'");
        }
        // The grouping expression is the same as in getArtClientADQuery, so both queries produce
        // identical minute keys for the same rows.
        adQry.append(" group by ").append(
                groupByExpressionForTime("B", "B.COLLECTION_TIME", 1L));
        NF_LOGGER.finer("artClientADQuery MYSQL:" + adQry.toString());
        return adQry.toString();
    }

    /**
     * Per-minute sum of AD_SUM for one application, with the art_ad label as a constant third
     * column. appid is always written as a filter here; this builder has no -2 case.
     */
    @Override
    public String artADQuery(String rawTable, String artTable, String app, String appid,
            String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        // NULLIF turns -1 values into NULL, which SUM skips: rows with 5, -1 and 7 give 12 rather
        // than 11, and a minute holding only -1 rows gives NULL.
        StringBuffer adQry = new StringBuffer();
        // select SUM(n) ,B.COLLECTION_TIME
        adQry.append("select SUM(NULLIF(AD_SUM, -1)), B.COLLECTION_TIME")
                .append(",'").append(art_ad).append("' from ");
        adQry.append(artTable);
        // from ART_TABLE as A join RAW_TABLE as B
        adQry.append(" as A join ");
        adQry.append(rawTable);
        // on A.UID=B.UID
        adQry.append(" as B on A.UID=B.UID");
        adQry.append(" where B.COLLECTION_TIME>='");
        // where B.TIME>='
        adQry.append(sTime);
        // B.TIME<'idx'
        adQry.append("' and B.COLLECTION_TIME <'");
        adQry.append(eTime);
        // and A.APPLICATION = 'value'
        adQry.append("'  and NBAR_APP_ID = '");
        adQry.append(appid);
        adQry.append("' and  ");
        // Only AvcIN and AvcOUT select an interface column in this builder and the ones after it.
        if ("AvcIN".equals(app))
        {
            adQry.append(" SRC_IF ");
        }
        else if ("AvcOUT".equals(app))
        {
            adQry.append(" DST_IF ");
        }
        // if business group list is there or interface 
        if (isBus)
        {
            adQry.append(ifGrp);
        }
        else
        {
            adQry.append(" = '" + ifIdx + "'");
        }
        // One row per minute, keyed the same way as the other series builders.
        adQry.append(" group by ").append(
                groupByExpressionForTime("B", "B.COLLECTION_TIME", 1L));
        NF_LOGGER.finer("artADQuery MySQL:" + adQry.toString());
        return adQry.toString();
    }

    /**
     * Same shape as artADQuery for CND_SUM under the art_cnd label; -1 readings are removed by
     * NULLIF before summing.
     */
    @Override
    public String artCNDQuery(String rawTable, String artTable, String app, String appid,
            String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        StringBuffer cndQry = new StringBuffer();
        // select SUM(n) ,B.COLLECTION_TIME
        cndQry.append("select SUM(NULLIF(CND_SUM, -1)), B.COLLECTION_TIME")
                .append(",'").append(art_cnd).append("' from ");
        cndQry.append(artTable);
        // from ART_TABLE as A join RAW_TABLE as B
        cndQry.append(" as A join ");
        cndQry.append(rawTable);
        // on A.UID=B.UID
        cndQry.append(" as B on A.UID=B.UID");
        cndQry.append(" where B.COLLECTION_TIME>='");
        // where B.TIME>='
        cndQry.append(sTime);
        // B.TIME<'idx'
        cndQry.append("' and B.COLLECTION_TIME <'");
        cndQry.append(eTime);
        // and A.APPLICATION = 'value'
        cndQry.append("'  and NBAR_APP_ID = '");
        // appid is written as a quoted string literal; its closing quote comes from the start of
        // the next append.
        cndQry.append(appid);
        cndQry.append("' and ");
        if ("AvcIN".equals(app))
        {
            cndQry.append(" SRC_IF ");
        }
        else if ("AvcOUT".equals(app))
        {
            cndQry.append(" DST_IF ");
        }
        //if business group list is there or interface
        if (isBus)
        {
            cndQry.append(ifGrp);
        }
        else
        {
            cndQry.append(" = '" + ifIdx + "'");
        }
        cndQry.append(" group by ").append(
                groupByExpressionForTime("B", "B.COLLECTION_TIME", 1L));
        NF_LOGGER.finer("artCNDQuery MyQL:" + cndQry.toString());
        return cndQry.toString();
    }

    /**
     * SND_SUM counterpart of artADQuery, labelled with art_snd, with the same half-open time
     * window and interface filter.
     */
    @Override
    public String artSNDQuery(String rawTable, String artTable, String app, String appid,
            String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        StringBuffer sndQry = new StringBuffer();
        // select SUM(n) ,B.COLLECTION_TIME
        sndQry.append("select SUM(NULLIF(SND_SUM, -1)), B.COLLECTION_TIME")
                .append(",'").append(art_snd).append("' from ");
        sndQry.append(artTable);
        // from ART_TABLE as A join RAW_TABLE as B
        sndQry.append(" as A join ");
        sndQry.append(rawTable);
        // on A.UID=B.UID
        sndQry.append(" as B on A.UID=B.UID");
        sndQry.append(" where B.COLLECTION_TIME>='");
        // where B.TIME>='
        sndQry.append(sTime);
        // B.TIME<'idx'
        sndQry.append("' and B.COLLECTION_TIME <'");
        sndQry.append(eTime);
        // and A.APPLICATION = 'value'
        sndQry.append("'  and NBAR_APP_ID = '");
        sndQry.append(appid);
        sndQry.append("' and  ");
        if ("AvcIN".equals(app))
        {
            sndQry.append(" SRC_IF ");
        }
        else if ("AvcOUT".equals(app))
        {
            sndQry.append(" DST_IF ");
        }
        //if business group list is there or interface
        if (isBus)
        {
            sndQry.append(ifGrp);
        }
        else
        {
            sndQry.append(" = '" + ifIdx + "'");
        }
        sndQry.append(" group by ").append(
                groupByExpressionForTime("B", "B.COLLECTION_TIME", 1L));
        NF_LOGGER.finer("artSNDQuery MySQL:" + sndQry.toString());
        return sndQry.toString();
    }

    /**
     * Per-minute RETRANSMISSIONS for one application under the art_retrans label; the join, window
     * and interface filter match artADQuery, and -1 readings are excluded before summing.
     */
    @Override
    public String artRETRANSQuery(String rawTable, String artTable, String app, String appid,
            String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        StringBuffer retQry = new StringBuffer();
        // select SUM(n) ,B.COLLECTION_TIME
        retQry.append("select SUM(NULLIF(RETRANSMISSIONS, -1)), B.COLLECTION_TIME")
                .append(",'").append(art_retrans).append("' ").append(
                        " from ");
        retQry.append(artTable);
        // from ART_TABLE as A join RAW_TABLE as B
        retQry.append(" as A join ");
        retQry.append(rawTable);
        // on A.UID=B.UID
        retQry.append(" as B on A.UID=B.UID");
        retQry.append(" where B.COLLECTION_TIME>='");
        // where B.TIME>='
        retQry.append(sTime);
        // B.TIME<'idx'
        retQry.append("' and B.COLLECTION_TIME <'");
        retQry.append(eTime);
        // and A.APPLICATION = 'value'
        retQry.append("'  and NBAR_APP_ID = '");
        retQry.append(appid);
        retQry.append("' and ");
        if ("AvcIN".equals(app))
        {
            retQry.append(" SRC_IF ");
        }
        else if ("AvcOUT".equals(app))
        {
            retQry.append(" DST_IF ");
        }
        // if business group list is there or normal interface
        if (isBus)
        {
            retQry.append(ifGrp);
        }
        else
        {
            retQry.append(" = '" + ifIdx + "'");
        }
        retQry.append(" group by ").append(
                groupByExpressionForTime("B", "B.COLLECTION_TIME", 1L));
        NF_LOGGER.finer("artRETRANSQuery MySQL:" + retQry.toString());
        return retQry.toString();
    }

    /**
     * Per-minute NEW_CONNECTIONS for one application under the art_newconn label; -1 readings are
     * excluded by NULLIF.
     */
    @Override
    public String artNewConsQuery(String rawTable, String artTable, String app, String appid,
            String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        StringBuffer ncQry = new StringBuffer();
        // select SUM(n) ,B.COLLECTION_TIME
        ncQry.append("select SUM(NULLIF(NEW_CONNECTIONS, -1)), B.COLLECTION_TIME")
                .append(",'").append(art_newconn).append("' from ");
        ncQry.append(artTable);
        // from ART_TABLE as A join RAW_TABLE as B
        ncQry.append(" as A join ");
        ncQry.append(rawTable);
        // on A.UID=B.UID
        ncQry.append(" as B on A.UID=B.UID");
        ncQry.append(" where B.COLLECTION_TIME>='");
        // where B.TIME>='
        ncQry.append(sTime);
        // B.TIME<'idx'
        ncQry.append("' and B.COLLECTION_TIME <'");
        ncQry.append(eTime);
        // and A.APPLICATION = 'value'
        ncQry.append("'  and NBAR_APP_ID = '");
        ncQry.append(appid);
        ncQry.append("' and ");
        if ("AvcIN".equals(app))
        {
            ncQry.append(" SRC_IF ");
        }
        else if ("AvcOUT".equals(app))
        {
            ncQry.append(" DST_IF ");
        }
        //if business group list is there or normal interface
        if (isBus)
        {
            ncQry.append(ifGrp);
        }
        else
        {
            ncQry.append(" = '" + ifIdx + "'");
        }
        ncQry.append(" group by ").append(
                groupByExpressionForTime("B", "B.COLLECTION_TIME", 1L));
        NF_LOGGER.finer("artNewConsQuery PSQL:" + ncQry.toString());
        return ncQry.toString();
    }

    /**
     * Per-minute TRANSACTIONS for one application under the art_trans label, built the same way as
     * the other single-counter series.
     */
    @Override
    public String artTransactionQuery(String rawTable, String artTable, String app, String appid,
            String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        StringBuffer trnQry = new StringBuffer();
        // select SUM(n) ,B.COLLECTION_TIME
        trnQry.append("select SUM(NULLIF(TRANSACTIONS, -1)), B.COLLECTION_TIME")
                .append(",'").append(art_trans).append("' ").append(
                        " from ");
        trnQry.append(artTable);
        // from ART_TABLE as A join RAW_TABLE as B
        trnQry.append(" as A join ");
        trnQry.append(rawTable);
        // on A.UID=B.UID
        trnQry.append(" as B on A.UID=B.UID");
        trnQry.append(" where B.COLLECTION_TIME>='");
        // where B.TIME>='
        trnQry.append(sTime);
        // B.TIME<'idx'
        trnQry.append("' and B.COLLECTION_TIME <'");
        trnQry.append(eTime);
        // and A.APPLICATION = 'value'
        trnQry.append("'  and NBAR_APP_ID = '");
        trnQry.append(appid);
        trnQry.append("' and ");
        if ("AvcIN".equals(app))
        {
            trnQry.append(" SRC_IF ");
        }
        else if ("AvcOUT".equals(app))
        {
            trnQry.append(" DST_IF ");
        }
        // if business group list is there or normal interface
        if (isBus)
        {
            trnQry.append(ifGrp);
        }
        else
        {
            trnQry.append(" = '" + ifIdx + "'");
        }
        trnQry.append(" group by ").append(
                groupByExpressionForTime("B", "B.COLLECTION_TIME", 1L));
        NF_LOGGER.finer("artTransactionQuery MySQL:" + trnQry.toString());
        return trnQry.toString();
    }

    /**
     * Per-minute sum of OCTETS for one application under the art_ctraff label; OCTETS is the same
     * column that artReportDetailQuery sums as n.
     */
    @Override
    public String artClientTrafficQuery(String rawTable, String artTable, String app, String appid,
            String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        StringBuffer cliTQry = new StringBuffer();
        // select SUM(n) ,B.COLLECTION_TIME
        cliTQry.append("select SUM(NULLIF(OCTETS, -1)), B.COLLECTION_TIME")
                .append(",'").append(art_ctraff).append("' from ");
        cliTQry.append(artTable);
        // from ART_TABLE as A join RAW_TABLE as B
        cliTQry.append(" as A join ");
        cliTQry.append(rawTable);
        // on A.UID=B.UID
        cliTQry.append(" as B on A.UID=B.UID");
        cliTQry.append(" where B.COLLECTION_TIME>='");
        // where B.TIME>='
        cliTQry.append(sTime);
        // B.TIME<'idx'
        cliTQry.append("' and B.COLLECTION_TIME <'");
        cliTQry.append(eTime);
        // and A.APPLICATION = 'value'
        cliTQry.append("'  and NBAR_APP_ID = '");
        cliTQry.append(appid);
        cliTQry.append("' and ");
        if ("AvcIN".equals(app))
        {
            cliTQry.append(" SRC_IF ");
        }
        else if ("AvcOUT".equals(app))
        {
            cliTQry.append(" DST_IF ");
        }
        // if business group list is there or normal interface
        if (isBus)
        {
            cliTQry.append(ifGrp);
        }
        else
        {
            cliTQry.append(" = '" + ifIdx + "'");
        }
        cliTQry.append(" group by ").append(
                groupByExpressionForTime("B", "B.COLLECTION_TIME", 1L));
        NF_LOGGER.finer("artClientTrafficQuery PSQL:" + cliTQry.toString());
        return cliTQry.toString();
    }

    /**
     * Per-minute sum of SERVER_BYTES for one application under the art_straff label; it pairs with
     * artClientTrafficQuery, which sums OCTETS.
     */
    @Override
    public String artServerTrafficQuery(String rawTable, String artTable, String app, String appid,
            String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        StringBuffer serTQry = new StringBuffer();
        // select SUM(n) ,B.COLLECTION_TIME
        serTQry.append("select SUM(NULLIF(SERVER_BYTES, -1)), B.COLLECTION_TIME")
                .append(",'").append(art_straff).append("' from ");
        serTQry.append(artTable);
        // from ART_TABLE as A join RAW_TABLE as B
        serTQry.append(" as A join ");
        serTQry.append(rawTable);
        // on A.UID=B.UID
        serTQry.append(" as B on A.UID=B.UID");
        serTQry.append(" where B.COLLECTION_TIME>='");
        // where B.TIME>='
        serTQry.append(sTime);
        // B.TIME<'idx'
        serTQry.append("' and B.COLLECTION_TIME <'");
        serTQry.append(eTime);
        // and A.APPLICATION = 'value'
        serTQry.append("'  and NBAR_APP_ID = '");
        serTQry.append(appid);
        serTQry.append("' and ");
        if ("AvcIN".equals(app))
        {
            serTQry.append(" SRC_IF ");
        }
        else if ("AvcOUT".equals(app))
        {
            serTQry.append(" DST_IF ");
        }
        // if business group list is there or normal interface
        if (isBus)
        {
            serTQry.append(ifGrp);
        }
        else
        {
            serTQry.append(" = '" + ifIdx + "'");
        }
        serTQry.append(" group by ").append(
                groupByExpressionForTime("B", "B.COLLECTION_TIME", 1L));
        NF_LOGGER.finer("artServerTrafficQuery PSQL:" + serTQry.toString());
        return serTQry.toString();
    }

    /**
     * Per-minute, per-destination sum of AD_SUM across all applications: COLTIME is the minute key
     * from selectExpressionForTime and COLA is the destination address text. Grouping on both
     * yields one row per address per minute, ordered highest first.
     */
    @Override
    public String artServerQuery(String app, String rawTable, String artTable, String ifIdx,
            boolean isBus, String sTime, String eTime, String ifGrp, long topN, Vector iplist)
    {
        StringBuffer serQry = new StringBuffer();
        // select SUM(AD_SUM)n, B.COLLECTION_TIME, DST_ADDR_ID
        serQry.append("select SUM(NULLIF(AD_SUM, -1)) as n, ")
                .append(
                        selectExpressionForTime("B", "B.COLLECTION_TIME", 1L))
                .append(" as COLTIME");
        // selCol is used both in the select list and in the iplist filter. Under IPv4 the select
        // wraps it in INET_NTOA while the filter compares the raw DST_ADDR_ID, so IPv4 entries
        // must be numeric ids; under IPv6 both use the inetipv6_ntop text form.
        String selCol = "DST_ADDR_ID"; 
        if (NetFlowUtil.ipv6Chk)
        {
            selCol = getIPV6Column("IPV6_DST_ADDR");
            serQry.append(",").append(selCol);
        }
        else
        {
            serQry.append(", ").append(NetFlowUtil.INET_NTOA).append("(").append(selCol).append(")");
        }
        serQry.append(" as COLA from ");
        // from ART_TABLE as A join RAW_TABLE as B
        serQry.append(artTable);
        serQry.append(" as A join ");
        serQry.append(rawTable);
        // on A.UID=B.UID
        serQry.append(" as B on A.UID=B.UID");
        // where B.TIME>='
        serQry.append(" where B.COLLECTION_TIME>='");
        serQry.append(sTime);
        // B.TIME<'idx'
        serQry.append("' and B.COLLECTION_TIME <'");
        serQry.append(eTime);
        serQry.append("' and  ");
        if ("AvcIN".equals(app))
        {
            serQry.append(" SRC_IF ");
        }
        else if ("AvcOUT".equals(app))
        {
            serQry.append(" DST_IF ");
        }
        //if business group list is there or normal interface 
        if (isBus)
        {
            serQry.append(ifGrp);
        }
        else
        {
            serQry.append(" = '" + ifIdx + "'");
        }
        // A null or empty iplist adds no address filter, so every destination in the window is
        // returned.
        long ipCount = (iplist != null) ? iplist.size() : 0;
        // IPv6 values are compared as quoted text and IPv4 ids as bare numbers; entries a and b
        // give " and ( col = 'a' OR col = 'b' )" under IPv6. Each element is cast to String, so
        // any other element type throws ClassCastException.
        String colsep = NetFlowUtil.ipv6Chk ? "'" : "";
        if (ipCount > 0)
        {
            serQry.append(" and ( ");
            serQry.append(selCol).append(" = ").append(colsep).append((String) iplist.get(0)).append(
                    colsep);
            for (int k = 1; k < ipCount; k++)
            {
                serQry.append(" OR ").append(selCol).append(" = ").append(colsep).append(
                        (String) iplist.get(k)).append(colsep);
            }
            serQry.append(" )");
        }
        // group by time slot and address, order by n DESC
        serQry.append(" group by COLTIME, COLA order by n desc");
        NF_LOGGER.finer("server Graph MySQL: " + serQry.toString());
        return serQry.toString();
    }

    /**
     * Source-side mirror of artServerQuery: per-minute AD_SUM per client address, drawn from
     * SRC_ADDR_ID or IPV6_SRC_ADDR, with the same iplist handling and ordering.
     */
    @Override
    public String artClientQuery(String app, String rawTable, String artTable, String ifIdx,
            boolean isBus, String sTime, String eTime, String ifGrp, long topN, Vector iplist)
    {
        StringBuffer cliQry = new StringBuffer();
        // select SUM(AD_SUM) as n, B.COLLECTION_TIME, SRC_ADDR_ID
        cliQry.append("select SUM(NULLIF(AD_SUM, -1)) as n, ")
                .append(
                        selectExpressionForTime("B", "B.COLLECTION_TIME", 1L))
                .append(" as COLTIME");
        String selCol = "SRC_ADDR_ID";
        if (NetFlowUtil.ipv6Chk)
        {
            selCol = getIPV6Column("IPV6_SRC_ADDR");
            cliQry.append(",").append(selCol);
        }
        else
        {
            cliQry.append(", ").append(NetFlowUtil.INET_NTOA).append("(").append(selCol).append(
                    ")");
        }
        cliQry.append(" as COLA from ");
        // from ART_TABLE as A join RAW_TABLE as B
        cliQry.append(artTable);
        cliQry.append(" as A join ");
        cliQry.append(rawTable);
        // on A.UID=B.UID
        cliQry.append(" as B on A.UID=B.UID");
        // where B.TIME>='
        cliQry.append(" where B.COLLECTION_TIME>='");
        cliQry.append(sTime);
        // B.TIME<'idx'
        cliQry.append("' and B.COLLECTION_TIME <'");
        cliQry.append(eTime);
        cliQry.append("' and  ");
        if ("AvcIN".equals(app))
        {
            cliQry.append(" SRC_IF ");
        }
        else if ("AvcOUT".equals(app))
        {
            cliQry.append(" DST_IF ");
        }
        //if business group list is there or normal interface  
        if (isBus)
        {
            cliQry.append(ifGrp);
        }
        else
        {
            cliQry.append(" = '" + ifIdx + "'");
        }
        // Same rule as the server query: a null list gives ipCount 0 and skips the filter, and
        // IPv4 entries are matched against the numeric SRC_ADDR_ID.
        long ipCount = (iplist != null) ? iplist.size() : 0;
        String colsep = NetFlowUtil.ipv6Chk ? "'" : "";
        if (ipCount > 0)
        {
            cliQry.append(" and ( ");
            cliQry.append(selCol).append(" = ").append(colsep).append((String) iplist.get(0)).append(
                    colsep);
            for (int k = 1; k < ipCount; k++)
            {
                cliQry.append(" OR ").append(selCol).append(" = ").append(colsep).append(
                        (String) iplist.get(k)).append(colsep);
            }
            cliQry.append(" )");
        }
        // group by time slot and address, order by n DESC
        cliQry.append(" group by COLTIME, COLA order by n desc");
        NF_LOGGER.finer("cliQry Graph MySQL: " + cliQry.toString());
        return cliQry.toString();
    }

    /**
     * Top-N list for one interface and window, by client when gType is "client" or by server when
     * it is "server"; any other gType returns an empty string. Rows are grouped by address and
     * application id, carry summed bytes as n and summed AD_SUM as colc, and are ordered by colc
     * rather than n.
     */
    public String artIndivitualQuery(String app, String rawTable, String artTable, String sTime,
            String eTime, String ifIdx, String gType, long topN, long pageCount, boolean isBus, String ifGrp)
    {
        StringBuilder sb = new StringBuilder();
        if ("client".equals(gType))
        {
            sb
                    .append("select SUM(OCTETS) as n, ")
                    .append("SRC_ADDR_ID as cola, ")
                    .append("NBAR_APP_ID as colb, SUM(NULLIF(AD_SUM, -1)) as colc");
            // colsipv6 is always selected: the inetipv6_ntop text under IPv6, and SRC_ADDR_ID a
            // second time under IPv4, so the client branch has the same column layout in both
            // modes.
            String selCol = "SRC_ADDR_ID";
            if (NetFlowUtil.ipv6Chk)
            {
                selCol = getIPV6Column("IPV6_SRC_ADDR");
            }
            sb.append(",").append(selCol).append(" as colsipv6");
            sb.append(" from ").append(artTable).append(" as A join ").append(rawTable).append(
                    " as B on A.UID=B.UID ").append("where B.COLLECTION_TIME>='")
                    .append(sTime).append("' and B.COLLECTION_TIME <'").append(eTime).append("' and  ");
            // The column is written without surrounding spaces: the preceding text ends in spaces,
            // but with isBus ifGrp is joined directly onto SRC_IF or DST_IF and must begin with a
            // space or an operator.
            if ("AvcIN".equals(app))
            {
                sb.append("SRC_IF");
            }
            else if ("AvcOUT".equals(app))
            {
                sb.append("DST_IF");
            }
            //if business group list is there or normal interface
            if (isBus)
            {
                sb.append(ifGrp);
            }
            else
            {
                sb.append(" = '" + ifIdx + "'");
            }
            // Under IPv6 the text address joins the grouping so that each distinct IPv6 address
            // stays its own row.
            if (NetFlowUtil.ipv6Chk)
            {
                sb.append(" group by cola,colb,colsipv6 ");
                sb.append("order by colc desc limit ").append(topN);
            }
            else
            {
                sb.append(" group by cola,colb ");
                sb.append("order by colc desc limit ").append(topN);
            }
        }
        else if ("server".equals(gType))
        {
            // The server branch sums SERVER_BYTES instead of OCTETS and adds coldipv6 only under
            // IPv6, so its column count differs between the two modes, unlike the client branch.
            sb.append("select sum(SERVER_BYTES) as n, ");
            sb.append("DST_ADDR_ID as cola, ");
            sb.append("NBAR_APP_ID as colb, SUM(NULLIF(AD_SUM, -1)) as colc ");
            if (NetFlowUtil.ipv6Chk)
            {
                sb.append(",").append(getIPV6Column("IPV6_DST_ADDR")).append(" as coldipv6");
            }
            sb.append(" from ").append(artTable).append(" as A join ").append(rawTable).append(
                    " as B on A.UID=B.UID ").append("where B.COLLECTION_TIME>='")
                    .append(sTime).append("' and B.COLLECTION_TIME <'").append(eTime).append("' and  ");
            if ("AvcIN".equals(app))
            {
                sb.append("SRC_IF");
            }
            else if ("AvcOUT".equals(app))
            {
                sb.append("DST_IF");
            }
            //if business group list is there or normal interface
            if (isBus)
            {
                sb.append(ifGrp);
            }
            else
            {
                sb.append(" = '" + ifIdx + "'");
            }
            // Ordering by colc with limit topN keeps the topN address and application pairs with
            // the largest summed AD_SUM.
            if (NetFlowUtil.ipv6Chk)
            {
                sb.append(" group by cola,colb,coldipv6 ");
                sb.append("order by colc desc limit ").append(topN);
            }
            else
            {
                sb.append(" group by cola,colb ");
                sb.append("order by colc desc limit ").append(topN);
            }
        }
        NF_LOGGER.finer("indvQry Report MySql: " + sb.toString());
        return sb.toString();
    }

    /**
     * Returns only the address (COLA) and summed AD_SUM (COLC) of the topN clients or servers,
     * without splitting by application. Under IPv4 COLA is the raw numeric id rather than
     * INET_NTOA text, which is the form that the iplist filters in artServerQuery and
     * artClientQuery compare against; under IPv6 it is the inetipv6_ntop text they quote.
     */
    public String getTopNClientServer(String app, String rawTable, String artTable, String sTime,
            String eTime, String ifIdx, String gType, long topN, long pageCount, boolean isBus, String ifGrp)
    {
        StringBuilder sb = new StringBuilder();
        if ("client".equals(gType))
        {
            sb.append("select ");
            if (NetFlowUtil.ipv6Chk)
            {
                sb.append(getIPV6Column("IPV6_SRC_ADDR"));
            }
            else
            {
                sb.append("SRC_ADDR_ID");
            }
            sb.append(" as COLA").append(", SUM(NULLIF(AD_SUM, -1)) as COLC");
            sb.append(" from ").append(artTable).append(" as A join ").append(rawTable).append(
                    " as B on A.UID=B.UID ").append("where B.COLLECTION_TIME>='")
                    .append(sTime).append("' and B.COLLECTION_TIME <'").append(eTime).append("' and  ");
            if ("AvcIN".equals(app))
            {
                sb.append("SRC_IF");
            }
            else if ("AvcOUT".equals(app))
            {
                sb.append("DST_IF");
            }
            //if business group list is there or normal interface
            if (isBus)
            {
                sb.append(ifGrp);
            }
            else
            {
                sb.append(" = '" + ifIdx + "'");
            }
            // If gType is neither "client" nor "server", sb stays empty and an empty string is
            // returned.
            sb.append(" group by COLA").append(" order by COLC desc limit ").append(
                    topN);
        }
        else if ("server".equals(gType))
        {
            sb.append("select ");
            if (NetFlowUtil.ipv6Chk)
            {
                sb.append(getIPV6Column("IPV6_DST_ADDR"));
            }
            else
            {
                sb.append("DST_ADDR_ID");
            }
            sb.append(" as COLA").append(", SUM(NULLIF(AD_SUM, -1)) as COLC");
            sb.append(" from ").append(artTable).append(" as A join ").append(rawTable).append(
                    " as B on A.UID=B.UID ").append("where B.COLLECTION_TIME>='")
                    .append(sTime).append("' and B.COLLECTION_TIME <'").append(eTime).append("' and  ");
            if ("AvcIN".equals(app))
            {
                sb.append("SRC_IF");
            }
            else if ("AvcOUT".equals(app))
            {
                sb.append("DST_IF");
            }
            //if business group list is there or normal interface
            if (isBus)
            {
                sb.append(ifGrp);
            }
            else
            {
                sb.append(" = '" + ifIdx + "'");
            }
            sb.append(" group by COLA").append(" order by COLC desc limit ").append(
                    topN);
        }
        NF_LOGGER.finer("indvQry Top N Report MySql: " + sb.toString());
        return sb.toString();
    }

    /**
     * Builds a per-minute bucket key as text: the date as %Y%m%d joined with hour*10000 +
     * floor(minute/timeUnit)*100, formatted as %H%i%s. With timeUnit 1, a row at 14:37:52 gives
     * 140000 + 3700 = 143700, so the key ends in 143700 and every row of that minute shares it.
     */
    public String groupByExpressionForTime(final String tblName, final String colname,
            long timeUnit)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("concat(DATE_FORMAT(").append(colname).append(" ,");
        sb.append("'").append("%Y%m%d").append("'),time_format(hour(").append(colname).append(
                ")*10000+floor(minute(B.COLLECTION_TIME)/");
        // Seconds in the key are always 00, since only the hour and minute feed the number that
        // time_format renders.
        sb.append(timeUnit).append(" )*100 , '%H%i%s'))");
        return sb.toString();
    }

    /**
     * Select-side twin of the group key, used as COLTIME so that GROUP BY COLTIME buckets rows per
     * minute. With timeUnit 1, 09:05:30 gives 90000 + 500 = 90500, which time_format renders as
     * 090500 after the date part.
     */
    public String selectExpressionForTime(final String tblName, final String colname,
            final long timeUnit)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("concat(date_format(").append(colname).append(", '%Y%m%d'),time_format(hour(")
                .append(colname).append(")*10000+floor(minute(").append(colname).append(")/")
                .append(timeUnit).append(" )*1*100");
        sb.append(" , '%H%i%s'))");
        return sb.toString();
    }

    /**
     * Wraps a column in the SQL function inetipv6_ntop; every IPv6 address column in the builders
     * above is produced here, so that function must exist in the database for those queries to
     * run.
     */
    public String getIPV6Column(String col)
    {
        return (new StringBuilder("inetipv6_ntop(")).append(col).append(")").toString();
    }

    /**
     * IPv4 counterpart, wrapping the column in the function named by NetFlowUtil.INET_NTOA; the
     * builders above write the same wrapping inline rather than calling this method.
     */
    public String getIPV4Column(String col)
    {
        return (new StringBuilder(NetFlowUtil.INET_NTOA)).append("(").append(col).append(")")
                .toString();
    }

}
