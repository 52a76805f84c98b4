/*
 * Builds SQL text for application response time reports: per-application totals, per-record
 * detail, per-minute series for each delay and counter, histogram bucket series, and top client
 * and server lists. Every query goes through the from helper, which joins the ART table to the raw
 * flow table on UID and filters by time, application and interface. Paging comes from
 * getLimitSuffix. Values are spliced into the SQL as literals, so callers pass times, indexes and
 * ifGrp already formatted. The subclasses that getInstance may return can override the public
 * methods and the protected labels.
 */
package com.adventnet.netflow.avc.art;

import com.adventnet.netflow.flow.collector.VWServiceUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * The application response time report SQL: one instance, in the dialect of the store in use,
 * picked again after reinitInstance: VW while it is active, MySQL (dbType 2), else this class's
 * own, PostgreSQL. The ART table A joins the raw table B on UID.
 */
public class ArtQueryGenerator
{
    private static final Logger NF_LOGGER = Logger.getLogger("com.adventnet.netflow");
    private static ArtQueryGenerator singletonInst = null;
    /**
     * Cuts each raw collection time down to its minute, so every per-minute series groups on the
     * same buckets; date_trunc is PostgreSQL syntax.
     */
    private static final String MINUTE = "date_trunc('minute', B.COLLECTION_TIME)";

    /**
     * The series labels of the graphs: the response time buckets HB1..HB7, then one a measure.
     */
    protected String[] hbcolDisp = {"HB1", "HB2", "HB3", "HB4", "HB5", "HB6", "HB7"};
    /**
     * Labels are emitted inside single quotes as literal columns, so a label must not contain an
     * apostrophe.
     */
    protected String art_ad = "Application Delay";
    protected String art_cnd = "Client Network Delay";
    protected String art_snd = "Server Network Delay";
    protected String art_retrans = "Retransmissions";
    protected String art_newconn = "New Connections";
    protected String art_trans = "Transactions";
    protected String art_ctraff = "Client Traffic";
    protected String art_straff = "Server Traffic";

    /**
     * The subclass is chosen on the first call and kept until reinitInstance clears it, so a
     * change of store or of VW state is seen only after that.
     */
    public static synchronized ArtQueryGenerator getInstance()
    {
        if (singletonInst == null) {
            if (VWServiceUtil.isVWDB()) {
                singletonInst = new ArtVWQueryGenerator();
            } else if (NetFlowUtil.dbType == 2) {
                singletonInst = new ArtMySqlQueryGenerator();
            } else {
                singletonInst = new ArtQueryGenerator();
            }
        }
        return singletonInst;
    }

    protected ArtQueryGenerator()
    {
    }

    public void reinitInstance()
    {
        // This only clears the reference; the next getInstance picks the class again.
        singletonInst = null;
    }

    /**
     * A view over the tables, in the map's order.
     */
    public String getARTTempCreateTableQuery(String tempTableName, LinkedHashMap tables)
    {
        // Only the map's keys are used. For example, keys T1 and T2 give " CREATE VIEW v AS
        // SELECT * FROM T1 UNION ALL  SELECT * FROM T2". The map must hold at least one table, or
        // nothing follows AS.
        StringBuilder createTbl = new StringBuilder(" CREATE VIEW ").append(tempTableName).append(" AS ");
        for (Iterator it = tables.keySet().iterator(); it.hasNext();) {
            // The separator is added only while another key follows, so the text never ends with
            // UNION ALL.
            createTbl.append(" SELECT * FROM ").append(it.next()).append(it.hasNext() ? " UNION ALL " : "");
        }
        NF_LOGGER.finer("ART TempTable Query PSQL: " + createTbl);
        return createTbl.toString();
    }

    /**
     * " from A join B where" the time range [sTime, eTime), the application unless appid is null
     * or "-2" (all), and the interface (or the business view's ifGrp) on the side app names: SRC_IF
     * for AvcIN and ApplicationIN, DST_IF for AvcOUT and ApplicationOUT.
     */
    private String from(String rawTable, String artTable, String app, String appid, String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        // The aliases A and B are fixed here, and MINUTE relies on B being the raw table.
        StringBuilder sb = new StringBuilder(" from ").append(artTable).append(" as A join ").append(rawTable);
        // The range is half-open: a row stamped exactly eTime is left out, so back-to-back ranges
        // do not count it twice. sTime and eTime are inserted between quotes exactly as given.
        sb.append(" as B on A.UID=B.UID where B.COLLECTION_TIME>='").append(sTime).append("' and B.COLLECTION_TIME <'").append(eTime).append("'");
        // artReportQuery, hostQuery and both top lists pass null here, so they always cover every
        // application.
        if (appid != null && !"-2".equals(appid)) {
            sb.append(" and NBAR_APP_ID = '").append(appid).append("'");
        }
        // "AvcOUT" is matched case-sensitively but "ApplicationOUT" ignoring case; any other app
        // value, including null, filters on SRC_IF.
        sb.append("AvcOUT".equals(app) || "ApplicationOUT".equalsIgnoreCase(app) ? " and DST_IF " : " and SRC_IF ");
        // For a business view, ifGrp is appended unchanged, so it must start with its own
        // operator, such as "in (3, 4)". Otherwise ifIdx is compared as a quoted string.
        sb.append(isBus ? ifGrp : " = '" + ifIdx + "'");
        return sb.toString();
    }

    /**
     * Per application: n (bytes), NBAR_APP_ID, client packets, server packets, retransmissions,
     * transactions, new connections, responses.
     */
    public String artReportQuery(String app, String rawTable, String artTable, String sTime, String eTime, String ifIdx, boolean isBus, long startRow, long endRow, String ifGrp)
    {
        // nullif turns the -1 marker into NULL so that sum skips it; OCTETS is summed without
        // nullif and becomes n, the sort key.
        StringBuilder artQry = new StringBuilder("select sum(OCTETS) as n, NBAR_APP_ID as cola, sum(nullif(CLIENT_PKTS, -1)) as colb, sum(nullif(SERVER_PKTS, -1)) as colc");
        artQry.append(", sum(nullif(RETRANSMISSIONS, -1)) as cold, sum(nullif(TRANSACTIONS, -1)) as cole, sum(nullif(NEW_CONNECTIONS, -1)) as colf, sum(nullif(RESPONSES, -1)) as colg");
        artQry.append(from(rawTable, artTable, app, null, ifIdx, isBus, sTime, eTime, ifGrp));
        // The second limit argument is a row count, not an end row: startRow 20 and endRow 10 give
        // " limit 10 offset 20", taken after the heaviest applications are sorted first.
        artQry.append(" group by NBAR_APP_ID order by n desc").append(getLimitSuffix(startRow, endRow));
        NF_LOGGER.finer("artReportQuery PSQL: " + artQry);
        return artQry.toString();
    }

    /**
     * The application's ART records: n, server bytes, NBAR_APP_ID, the counters, the histogram
     * and the "sum, max, min" of each delay, then the source and destination addresses.
     */
    public String artReportDetailQuery(String app, long app_id, String rawTable, String artTable, String sTime, String eTime, String ifIdx, boolean isBus, long startRow, long endRow, String ifGrp)
    {
        StringBuilder artQry = new StringBuilder("select sum(OCTETS) as n, sum(nullif(SERVER_BYTES, -1)) as m, NBAR_APP_ID as cola, CLIENT_PKTS as colb, SERVER_PKTS as colc,");
        artQry.append(" RETRANSMISSIONS as cold, TRANSACTIONS as cole, NEW_CONNECTIONS as colf, RESPONSES as colg,");
        // concat_ws joins the seven buckets into one text column, such as "3, 0, 1, 0, 0, 0, 0".
        // It skips NULLs, so a NULL bucket shortens the list instead of leaving a gap.
        artQry.append(" concat_ws(', ', HB1, HB2, HB3, HB4, HB5, HB6, HB7) as colhb");
        String[] delays = {"rt", "ad", "td", "nd", "cnd", "snd"};
        for (String d : delays) {
            // Each delay d gives text such as "concat_ws(', ', ad_SUM, ad_MAX, ad_MIN) as colad";
            // the lower-case prefixes match the columns because unquoted identifiers are
            // case-folded.
            artQry.append(", concat_ws(', ', ").append(d).append("_SUM, ").append(d).append("_MAX, ").append(d).append("_MIN) as col").append(d);
        }
        artQry.append(", ").append(NetFlowUtil.INET_NTOA).append("(SRC_ADDR_ID) as colsip, ").append(NetFlowUtil.INET_NTOA).append("(DST_ADDR_ID) as coldip");
        artQry.append(from(rawTable, artTable, app, String.valueOf(app_id), ifIdx, isBus, sTime, eTime, ifGrp));
        // Every output that is not aggregated is grouped, so only OCTETS and SERVER_BYTES are
        // summed; records that differ in any counter, bucket, delay or address stay on separate
        // rows.
        artQry.append(" group by cola, colb, colc, cold, cole, colf, colg, colhb, colrt, colad, coltd, colnd, colcnd, colsnd, colsip, coldip");
        artQry.append(" order by n desc").append(getLimitSuffix(startRow, endRow));
        NF_LOGGER.finer("artReportDetailQuery PSQL: " + artQry);
        return artQry.toString();
    }

    /**
     * A series by minute: the sum of col (its -1 markers left out), the minute, the label.
     */
    private String series(String col, String label, String rawTable, String artTable, String app, String appid, String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        // The label is a constant third column, so results from several series can be told apart
        // after they are merged.
        String qry = "select sum(nullif(" + col + ", -1)), " + MINUTE + " as COLTIME, '" + label + "'" + from(rawTable, artTable, app, appid, ifIdx, isBus, sTime, eTime, ifGrp) + " group by COLTIME order by COLTIME";
        NF_LOGGER.finer("ART series PSQL: " + qry);
        return qry;
    }

    /**
     * By minute: the sum of col, the minute, and dispCol (a label or a column).
     */
    public String getArtClientADQuery(String rawTable, String artTable, String app, String appid, String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp, String col, String dispCol)
    {
        // Unlike series, col is summed as given, without nullif, so -1 values are counted. "group
        // by 2, 3" refers by position to COLTIME and dispCol, which is why dispCol may be either a
        // label or a column.
        return "select sum(" + col + "), " + MINUTE + " as COLTIME, " + dispCol + from(rawTable, artTable, app, appid, ifIdx, isBus, sTime, eTime, ifGrp) + " group by 2, 3 order by 2";
    }

    /**
     * By minute: the minute, the sums of the buckets HB1..HB7 and their labels.
     */
    public String artClientADQuery(String rawTable, String artTable, String app, String appid, String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        // Produces 15 columns: COLTIME, seven bucket sums, then seven labels, with the i-th sum
        // paired with the i-th label. Only COLTIME is grouped, because the labels are constants.
        StringBuilder adQry = new StringBuilder("select ").append(MINUTE).append(" as COLTIME");
        for (int i = 1; i <= 7; i++) {
            adQry.append(", sum(nullif(HB").append(i).append(", -1))");
        }
        // The number of labels follows hbcolDisp's length, so that array must stay at seven
        // entries to match the sums.
        for (String label : hbcolDisp) {
            adQry.append(", '").append(label).append("'");
        }
        adQry.append(from(rawTable, artTable, app, appid, ifIdx, isBus, sTime, eTime, ifGrp)).append(" group by COLTIME order by COLTIME");
        return adQry.toString();
    }

    public String artADQuery(String rawTable, String artTable, String app, String appid, String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        // This wrapper and the seven after it differ only in the column summed and the label
        // shown; each keeps series' nullif and per-minute grouping.
        return series("AD_SUM", art_ad, rawTable, artTable, app, appid, ifIdx, isBus, sTime, eTime, ifGrp);
    }

    public String artCNDQuery(String rawTable, String artTable, String app, String appid, String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        return series("CND_SUM", art_cnd, rawTable, artTable, app, appid, ifIdx, isBus, sTime, eTime, ifGrp);
    }

    public String artSNDQuery(String rawTable, String artTable, String app, String appid, String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        return series("SND_SUM", art_snd, rawTable, artTable, app, appid, ifIdx, isBus, sTime, eTime, ifGrp);
    }

    public String artRETRANSQuery(String rawTable, String artTable, String app, String appid, String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        return series("RETRANSMISSIONS", art_retrans, rawTable, artTable, app, appid, ifIdx, isBus, sTime, eTime, ifGrp);
    }

    public String artNewConsQuery(String rawTable, String artTable, String app, String appid, String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        return series("NEW_CONNECTIONS", art_newconn, rawTable, artTable, app, appid, ifIdx, isBus, sTime, eTime, ifGrp);
    }

    public String artTransactionQuery(String rawTable, String artTable, String app, String appid, String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        return series("TRANSACTIONS", art_trans, rawTable, artTable, app, appid, ifIdx, isBus, sTime, eTime, ifGrp);
    }

    public String artClientTrafficQuery(String rawTable, String artTable, String app, String appid, String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        // Client traffic sums OCTETS, the same total the summary report calls n.
        return series("OCTETS", art_ctraff, rawTable, artTable, app, appid, ifIdx, isBus, sTime, eTime, ifGrp);
    }

    public String artServerTrafficQuery(String rawTable, String artTable, String app, String appid, String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp)
    {
        return series("SERVER_BYTES", art_straff, rawTable, artTable, app, appid, ifIdx, isBus, sTime, eTime, ifGrp);
    }

    /**
     * By minute and address (the listed ones when iplist holds some): the application delay, the
     * minute, the address.
     */
    private String hostQuery(String addr, String app, String rawTable, String artTable, String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp, Vector iplist)
    {
        // Only the application delay is summed, per minute and address; the address is shown
        // through INET_NTOA but filtered on its raw column.
        StringBuilder qry = new StringBuilder("select sum(nullif(AD_SUM, -1)) as n, ").append(MINUTE).append(" as COLTIME, ");
        qry.append(NetFlowUtil.INET_NTOA).append("(").append(addr).append(") as COLA");
        qry.append(from(rawTable, artTable, app, null, ifIdx, isBus, sTime, eTime, ifGrp));
        // The list becomes one parenthesized OR group: two entries a and b give " and ( X = 'a' OR
        // X = 'b' )". A null or empty list adds no filter at all.
        for (int k = 0; iplist != null && k < iplist.size(); k++) {
            // Apostrophes in each entry are doubled so that the entry stays a single string
            // literal.
            qry.append(k == 0 ? " and ( " : " OR ").append(addr).append(" = '").append(((String) iplist.get(k)).replace("'", "''")).append("'");
            qry.append(k == iplist.size() - 1 ? " )" : "");
        }
        // Rows are ordered by delay across all minutes, not by time, so a caller that needs a time
        // line must sort again.
        qry.append(" group by COLTIME, COLA order by n desc");
        NF_LOGGER.finer("ART host graph PSQL: " + qry);
        return qry.toString();
    }

    public String artServerQuery(String app, String rawTable, String artTable, String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp, long topN, Vector iplist)
    {
        // Servers are the destination side and clients the source side, the same mapping that
        // artIndivitualQuery and getTopNClientServer use.
        return hostQuery("DST_ADDR_ID", app, rawTable, artTable, ifIdx, isBus, sTime, eTime, ifGrp, iplist);
    }

    public String artClientQuery(String app, String rawTable, String artTable, String ifIdx, boolean isBus, String sTime, String eTime, String ifGrp, long topN, Vector iplist)
    {
        return hostQuery("SRC_ADDR_ID", app, rawTable, artTable, ifIdx, isBus, sTime, eTime, ifGrp, iplist);
    }

    /**
     * Page pageCount of the clients ("client") or servers ("server") by application delay: n
     * (client or server bytes), address, NBAR_APP_ID, application delay; empty for another gType.
     */
    public String artIndivitualQuery(String app, String rawTable, String artTable, String sTime, String eTime, String ifIdx, String gType, long topN, long pageCount, boolean isBus, String ifGrp)
    {
        // Any gType other than the exact lower-case "client" or "server" returns an empty string,
        // which the caller must check for before running it.
        if (!"client".equals(gType) && !"server".equals(gType)) {
            return "";
        }
        boolean client = "client".equals(gType);
        // Client rows are weighed by OCTETS, and server rows by SERVER_BYTES with the -1 markers
        // dropped.
        StringBuilder sb = new StringBuilder("select sum(").append(client ? "OCTETS" : "nullif(SERVER_BYTES, -1)").append(") as n, ");
        sb.append(NetFlowUtil.INET_NTOA).append(client ? "(SRC_ADDR_ID)" : "(DST_ADDR_ID)").append(" as cola, NBAR_APP_ID as colb, sum(nullif(AD_SUM, -1)) as colc");
        sb.append(from(rawTable, artTable, app, null, ifIdx, isBus, sTime, eTime, ifGrp));
        // pageCount starts at 1, and one more row than topN is fetched, which shows whether
        // another page exists: topN 10 and pageCount 3 give " limit 11 offset 20".
        sb.append(" group by cola, colb order by colc desc").append(getLimitSuffix((pageCount - 1) * topN, topN + 1));
        NF_LOGGER.finer("indvQry Report PSQL: " + sb);
        return sb.toString();
    }

    /**
     * Page pageCount of the clients or servers by their application delay: address, delay.
     */
    public String getTopNClientServer(String app, String rawTable, String artTable, String sTime, String eTime, String ifIdx, String gType, long topN, long pageCount, boolean isBus, String ifGrp)
    {
        if (!"client".equals(gType) && !"server".equals(gType)) {
            return "";
        }
        StringBuilder sb = new StringBuilder("select ").append(NetFlowUtil.INET_NTOA).append("client".equals(gType) ? "(SRC_ADDR_ID)" : "(DST_ADDR_ID)");
        sb.append(" as COLA, sum(nullif(AD_SUM, -1)) as COLC").append(from(rawTable, artTable, app, null, ifIdx, isBus, sTime, eTime, ifGrp));
        // Grouping only by address merges all applications into one total per host; paging works
        // as in artIndivitualQuery.
        sb.append(" group by COLA order by COLC desc").append(getLimitSuffix((pageCount - 1) * topN, topN + 1));
        NF_LOGGER.finer("indvQry Top N Report PSQL: " + sb);
        return sb.toString();
    }

    /**
     * enRow rows from row stRow; all rows when enRow is negative.
     */
    public String getLimitSuffix(long stRow, long enRow)
    {
        // (0, 25) gives " limit 25 offset 0"; (5, -1) gives "", and stRow is then ignored.
        return enRow < 0 ? "" : " limit " + enRow + " offset " + stRow;
    }
}
