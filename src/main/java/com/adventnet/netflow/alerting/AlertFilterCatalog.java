/*
 * Loads alert profiles from the database, turns each into a Rule whose field ranges come from its
 * application, DSCP, port/protocol, IP and device criteria, and compiles the collected rules into
 * a RulesSession kept in the static rses. reinit drives the flow: selectConf fills a fresh RuleSet
 * from one joined query, then build indexes the session's fields and publishes it. The same
 * instance supplies the conversions the loader needs, turning text into numbers through each
 * field's formatizer and application names into ids. selectConf sets loadFailed and reinit reads
 * it right after, so the two share that flag and must run in that order.
 */
package com.adventnet.netflow.alerting;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nba.dstruct.BigIntegerRange;
import com.adventnet.nba.dstruct.LongRange;
import com.adventnet.nba.engine.NbaPersistenceRemote;
import com.adventnet.nba.meta.Field;
import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.nba.meta.Formatizer;
import com.adventnet.nba.rules.Rule;
import com.adventnet.nba.rules.RuleSet;
import com.adventnet.nba.rules.RulesSession;
import com.adventnet.nba.util.NbaUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Only one instance exists, built by getInstance; the private constructor keeps callers from
 * making others.
 */
public class AlertFilterCatalog {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static AlertFilterCatalog alc = null;

    /**
     * The compiled session in use; build replaces it with a new object rather than changing it,
     * and it stays null until the first reinit publishes one.
     */
    public static RulesSession rses = null;

    /**
     * Receives the one-line report of a failed load; the stack trace is printed to standard error
     * separately.
     */
    Logger nfLogger = Logger.getLogger("com.adventnet.netflow");

    /**
     * Set by selectConf when the last load ended with an exception.
     */
    private boolean loadFailed = false;

    /**
     * Creates the instance on the first call and returns that same object on every later one; the
     * loader reaches tolong, toBigInteger and getAppID through this method, which resolves to the
     * same instance.
     */
    public static AlertFilterCatalog getInstance() {
        if (alc == null) {
            alc = new AlertFilterCatalog();
        }
        return alc;
    }

    /**
     * Adds the id only when Field.isValid accepts it, so the set holds accepted field ids alone.
     */
    private void addField(Long field, HashSet<Long> fieldset) {

        if (!Field.isValid(field)) {
            return;
        }
        
        fieldset.add(field);
    }

    private AlertFilterCatalog() {
     }
    
    /**
     * Rules that Rule.isValid rejects are dropped without any log, so the rule set holds only
     * rules that pass that check.
     */
    public void add(Rule rule, RuleSet rset) {

        if (!Rule.isValid(rule)) {
            return;
        }
        rset.add(rule);
    }

    /**
     * Loads every matching profile (key -1) into a brand-new RuleSet rather than the published
     * one, so rules of profiles no longer returned by the query disappear on the next successful
     * reinit.
     */
    public void reinit() {
        RuleSet rset = new RuleSet(true);
        selectConf(-1L, rset);
        // A failed load keeps the published rule set; only the first load publishes a partial one.
        if (!loadFailed || rses == null) {
            build(rset);
        }
    }

    /**
     * Compiles the rule set into a new RulesSession, attaches the set of field ids its index uses,
     * and only then stores it in rses, so readers of rses never see a session that has not been
     * built or still lacks its field list.
     */
    private void build(RuleSet rset) {

        RulesSession newRule = new RulesSession(rset);
        newRule.build();
        if (newRule.getRuleSetIndex() != null) {
            // Copying the index's field array into a HashSet collapses repeated ids; when there is
            // no index the session gets no field list at all.
            HashSet<Long> fldList = new HashSet<Long>(Arrays.asList(newRule.getRuleSetIndex().getFieldList()));
            newRule.setFieldLst(fldList);
        }

        rses = newRule;
    }

    /**
     * Builds rules for the profiles the query returns and adds them to rulest. The profile table
     * and its five criteria tables come back in one DataObject joined on PROFILE_ID, and each
     * table's rows are then picked out per profile in memory by a PROFILE_ID criteria.
     */
    private void selectConf(long key, RuleSet rulest) {
        SelectQuery sqry = new SelectQueryImpl(new Table("AlertProfile"));
        sqry.addSelectColumn(new Column(null, "*"));
        String[] pivot = {"PROFILE_ID"};
        sqry.addJoin(new Join("AlertProfile", "ApplicationCriteria", pivot, pivot, 1));
        sqry.addJoin(new Join("AlertProfile", "PortProtocolCriteria", pivot, pivot, 1));
        sqry.addJoin(new Join("AlertProfile", "DSCPCriteria", pivot, pivot, 1));
        sqry.addJoin(new Join("AlertProfile", "AlertIPCriteria", pivot, pivot, 1));
        sqry.addJoin(new Join("AlertProfile", "AlertProfileToDevice", pivot, pivot, 1));
        sqry.setCriteria(new Criteria(new Column("AlertProfile", "STATE"), new Long(0), 0));
        sqry.setCriteria(sqry.getCriteria().and(new Criteria(new Column("AlertProfile", "DEVICE_TYPE_ID"), 10L, 0)));

        // The PROFILE_ID filter is and-ed onto the STATE and DEVICE_TYPE_ID criteria, so a
        // single-profile load still has to pass both of them.
        if (key != -1L) {
            sqry.setCriteria(sqry.getCriteria().and(new Criteria(new Column("AlertProfile", "PROFILE_ID"), new Long(key), 0)));
        }
        // Any exception from a row ends the whole load. Rules already added to rulest stay there,
        // but the load is marked as failed so reinit does not build the partial rule set.
        loadFailed = false;
        try {
            // All rows arrive in this one call; the loops below only filter the returned
            // DataObject, and the only further queries are the getAppID lookups, one per
            // application criterion.
            DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);
            Iterator i = sqrydo.getRows("AlertProfile");
            long cnt = 0L;
            boolean criteriaflag = false;
            while (i.hasNext()) {
                cnt = 0L;
                // each profile needs its own criteria to become a rule
                criteriaflag = false;
                Row row = (Row) i.next();
                if (row != null) {

                    Long fid = (Long) row.get("PROFILE_ID");
                    String name = (String) row.get("PROFILE_NAME");
                    Long ctgy = new Long(101);
                    String desp = "";
                    Long state = (Long) row.get("STATE");
                    if (fid != null) {
                        // Unboxing TRAFFIC_TYPE throws NullPointerException when the column is
                        // null, which ends the whole load through the catch below; the same holds
                        // for the other unboxed Long columns read in the criteria loops.
                        long traffic = (Long) row.get("TRAFFIC_TYPE");

                        Rule rule = new Rule();
                        rule.setId(fid);
                        rule.setName(name);
                        rule.setDesp(desp);
                        rule.setCtgy(ctgy);
                        // The profile's STATE is inverted into the rule's state: 0 becomes 1 and
                        // any other value becomes 0.
                        if (state == 0) {
                            rule.setState(1L);
                        } else {
                            rule.setState(0L);
                        }
                        Iterator j = null;
                        // Each application criterion becomes a point on the APP field, using the
                        // numeric id that getAppID and tolong derive from the stored name; a name
                        // with no id, or an id tolong rejects, adds no range but still sets
                        // criteriaflag.
                        j = sqrydo.getRows("ApplicationCriteria", new Criteria(new Column("ApplicationCriteria", "PROFILE_ID"), fid, 0));
                        long subcnt = 0L;
                        while (j.hasNext()) {

                            subcnt = 0L;
                            Row subrow = (Row) j.next();
                            if (subrow != null) {

                                criteriaflag = true;
                                Long field = FieldCatalog.getInstance().getId("APP");
                                String point = AlertFilterCatalog.getInstance().getAppID((String) subrow.get("APPLN_NAME"));
                                Long flag = new Long(0);
                                if ((point != null)) {
                                    LongRange r = new LongRange();
                                    long p = AlertFilterCatalog.getInstance().tolong(field, point);
                                    if (p != -1) {
                                        r.setPointString(point);
                                        r.setPoint(p);
                                        if (flag == 1) {
                                            r.setExcl(true);
                                        }
                                        rule.add(field, r);
                                    }
                                }
                            }
                            subcnt++;
                        }

                        Iterator j1 = null;
                        j1 = sqrydo.getRows("DSCPCriteria", new Criteria(new Column("DSCPCriteria", "PROFILE_ID"), fid, 0));
                        long subcnt1 = 0L;
                        while (j1.hasNext()) {
                            subcnt1 = 0L;
                            Row subrow = (Row) j1.next();
                            if (subrow != null) {
                                criteriaflag = true;
                                Long field = FieldCatalog.getInstance().getId("TOS");

                                // A DSCP value covers the four TOS byte values sharing its upper
                                // six bits: for DSCP 46, tos is 46 << 2 = 184 and the end is 184 ^
                                // 3 = 187, giving the range 184 to 187. XOR with 3 acts as adding
                                // 3 because the shift leaves the two low bits zero.
                                long dscpP = (Long) subrow.get("DSCP_POINT");
                                long tos = (long) (dscpP << 2);

                                String point = Long.toString(tos);
                                String point1 = Long.toString(tos ^ 3L);
                                long startDscp = AlertFilterCatalog.getInstance().tolong(field, point);
                                long endDscp = AlertFilterCatalog.getInstance().tolong(field, point1);
                                Long flag = new Long(0);
                                LongRange r = new LongRange();
                                r.setStartString(point);
                                r.setEndString(point1);
                                r.setStart(startDscp);
                                r.setEnd(endDscp);
                                if (flag == 1) {
                                    r.setExcl(true);
                                }
                                rule.add(field, r);

                            }

                            subcnt1++;
                        }

                        Iterator j3 = null;
                        j3 = sqrydo.getRows("PortProtocolCriteria", new Criteria(new Column("PortProtocolCriteria", "PROFILE_ID"), fid, 0));
                        long subcnt3 = 0L;
                        while (j3.hasNext()) {
                            subcnt3 = 0L;
                            Row subrow = (Row) j3.next();
                            if (subrow != null) {
                                criteriaflag = true;
                                // Each row yields a PROTOCOL point from PROT_ID and, only when
                                // that converts, a PORT range from START_PORT to END_PORT; a row
                                // whose protocol fails to convert adds neither.
                                Long field = FieldCatalog.getInstance().getId("PROTOCOL");

                                String point = Long.toString((Long) (subrow.get("PROT_ID")));
                                Long flag = new Long(0);
                                if ((point != null)) {
                                    LongRange r = new LongRange();
                                    long p = AlertFilterCatalog.getInstance().tolong(field, point);
                                    if (p != -1L) {
                                        r.setPointString(point);
                                        r.setPoint(p);
                                        if (flag == 1) {
                                            r.setExcl(true);
                                        }
                                        rule.add(field, r);

                                        Long field1 = FieldCatalog.getInstance().getId("PORT");
                                        String point1 = Long.toString((Long) (subrow.get("START_PORT")));
                                        String point2 = Long.toString((Long) (subrow.get("END_PORT")));
                                        Long flag1 = new Long(0);
                                        LongRange r1 = new LongRange();
                                        long start = AlertFilterCatalog.getInstance().tolong(field1, point1);
                                        long end = AlertFilterCatalog.getInstance().tolong(field1, point2);
                                        r1.setStartString(point1);
                                        r1.setEndString(point2);
                                        r1.setStart(start);
                                        r1.setEnd(end);
                                        if (flag1 == 1) {
                                            r1.setExcl(true);
                                        }
                                        rule.add(field1, r1);
                                    }
                                }
                            }
                            subcnt3++;
                        }

                        Iterator j2 = null;
                        j2 = sqrydo.getRows("AlertIPCriteria", new Criteria(new Column("AlertIPCriteria", "PROFILE_ID"), fid, 0));
                        long subcnt2 = 0L;
                        while (j2.hasNext()) {

                            subcnt2 = 0L;
                            Row subrow = (Row) j2.next();
                            if (subrow != null) {
                                criteriaflag = true;
                                String point = "";
                                point = (String) subrow.get("START_IP");
                                // field starts as the IP field id and may be swapped to the IPV6
                                // id below; it is declared inside the loop, so a swap in one row
                                // does not carry into the next.
                                Long field = FieldCatalog.getInstance().getId("IP");
                                long ip_type = (Long) subrow.get("IP_TYPE");
                                // IP_TYPE 82 is a single address, 83 a START_IP to END_IP range
                                // and 84 a START_IP network with IP_MASK; any other value adds no
                                // range although the row has already set criteriaflag.
                                if (ip_type == 82) {
                                    //for single ip 
                                    Long flag = new Long(0);

                                    if (point != null) {
                                        // An address containing ':' is treated as IPv6 and
                                        // converted to a BigInteger on the IPV6 field; anything
                                        // else is converted to a long on the IP field.
                                        if (!point.contains(":")) {
                                            LongRange r = new LongRange();

                                            long p = AlertFilterCatalog.getInstance().tolong(field, point);
                                            if (p != -1) {
                                                r.setPointString(point);
                                                r.setPoint(p);
                                                if (flag == 1) {
                                                    r.setExcl(true);
                                                }
                                                rule.add(field, r);

                                            }

                                        } //v6
                                        else {
                                            field = FieldCatalog.getInstance().getId("IPV6");
                                            BigIntegerRange b = new BigIntegerRange();
                                            BigInteger address = AlertFilterCatalog.getInstance().toBigInteger(field, point);

                                            if (address != null) {
                                                b.setPointString(point);
                                                b.setPoint(address);
                                                if (flag == 1) {
                                                    b.setExcl(true);
                                                }
                                                rule.add(field, b);

                                            }
                                        }
                                    }

                                } else if (ip_type == 83) {
                                    //ip range
                                    String start = "";
                                    String end = "";
                                    start = (String) subrow.get("START_IP");
                                    end = (String) subrow.get("END_IP");
                                    Long flag = new Long(0);
                                    if (start != null && end != null) {
                                        // Only the start address decides the family, so both ends
                                        // are converted with that family's field.
                                        if (!start.contains(":")) {
                                            LongRange r = new LongRange();
                                            long s = AlertFilterCatalog.getInstance().tolong(field, start);
                                            long e = AlertFilterCatalog.getInstance().tolong(field, end);
                                            if (s != -1 && e != -1) {
                                                r.setStartString(start);
                                                r.setEndString(end);
                                                r.setStart(s);
                                                r.setEnd(e);
                                                if (flag == 1) {
                                                    r.setExcl(true);
                                                }
                                                rule.add(field, r);
                                            }
                                        } else {
                                            //v6
                                            field = FieldCatalog.getInstance().getId("IPV6");
                                            BigIntegerRange b = new BigIntegerRange();
                                            BigInteger startBig = AlertFilterCatalog.getInstance().toBigInteger(field, start);
                                            BigInteger endBig = AlertFilterCatalog.getInstance().toBigInteger(field, end);
                                            if (startBig != null && endBig != null) {
                                                b.setStartString(start);
                                                b.setEndString(end);
                                                b.setStart(startBig);
                                                b.setEnd(endBig);
                                                if (flag == 1) {
                                                    b.setExcl(true);
                                                }
                                                rule.add(field, b);

                                            }
                                        }

                                    }
                                } else if (ip_type == 84) {
                                    String net = "";
                                    String mask = "";
                                    net = (String) subrow.get("START_IP");
                                    mask = (String) subrow.get("IP_MASK");
                                    Long flag = new Long(0);
                                    if (net != null && mask != null) {
                                        if (!net.contains(":")) {
                                            // The mask goes through the IP field's formatizer just
                                            // like an address, and the range bounds come from
                                            // NbaUtil.getNetIp and NbaUtil.getBroadcastIp applied
                                            // to the pair; this range gets no start or end
                                            // strings.
                                            long n = AlertFilterCatalog.getInstance().tolong(field, net);
                                            long m = AlertFilterCatalog.getInstance().tolong(field, mask);
                                            if (n != -1 && m != -1) {
                                                LongRange r = new LongRange();
                                                r.setStart(NbaUtil.getNetIp(n, m));
                                                r.setEnd(NbaUtil.getBroadcastIp(n, m));
                                                if (flag == 1) {
                                                    r.setExcl(true);
                                                }
                                                rule.add(field, r);

                                            }
                                        } else {
                                            //v6
                                            field = FieldCatalog.getInstance().getId("IPV6");
                                            BigInteger netBig = AlertFilterCatalog.getInstance().toBigInteger(field, net);
                                            // A non-numeric IPv6 mask, or one outside the byte
                                            // range other than 128, throws and ends the whole load.
                                            // A prefix of 128 covers only the address itself.
                                            boolean hostMask = "128".equals(mask);
                                            byte maskByte = hostMask ? (byte) 0 : Byte.parseByte(mask);
                                            if (netBig != null) {
                                                BigIntegerRange b = new BigIntegerRange();
                                                // With hostMask, NbaUtil is bypassed and maskByte
                                                // goes unused, start and end both being netBig.
                                                b.setStart(hostMask ? netBig : NbaUtil.getNetIp(netBig, maskByte));
                                                b.setEnd(hostMask ? netBig : NbaUtil.getBroadcast(netBig, maskByte));
                                                if (flag == 1) {
                                                    b.setExcl(true);
                                                }
                                                rule.add(field, b);

                                            }
                                        }

                                    }
                                }


                            }
                            subcnt2++;
                        }
                        // A profile becomes a rule only if at least one of the four criteria
                        // tables had a row for it; device rows alone do not qualify, and they are
                        // attached only after this test.
                        if (criteriaflag) {

                            Iterator k = null;
                            k = sqrydo.getRows("AlertProfileToDevice", new Criteria(new Column("AlertProfileToDevice", "PROFILE_ID"), fid, 0));
                            long subcnt4 = 0L;
                            while (k.hasNext()) {
                                subcnt4 = 0L;
                                Row subrow4 = (Row) k.next();
                                if (subrow4 != null) {
                                    // Each device becomes a point on the INTF field taken from
                                    // DEVICE_ID; ids 0 and -1 are skipped.
                                    Long field4 = FieldCatalog.getInstance().getId("INTF");
                                    long point4 = Long.valueOf((Long) subrow4.get("DEVICE_ID"));
                                    Long flag4 = new Long(0);
                                    if (point4 != 0 && point4 != -1) {
                                        LongRange r4 = new LongRange();
                                        r4.setPointString(Long.toString(point4));
                                        r4.setPoint(point4);
                                        if (flag4 == 1) {
                                            r4.setExcl(true);
                                        }
                                        rule.add(field4, r4);

                                    }
                                }
                                subcnt++;
                            }

                            // Reaching here means the rule passed the criteriaflag test; add can
                            // still drop it if Rule.isValid rejects it.
                            add(rule, rulest);

                        }

                    }

                }

                cnt++;
            }
        } catch (Exception ex) {
            // The exception is logged and not rethrown, so reinit returns normally and relies on
            // loadFailed alone to learn of the failure.
            loadFailed = true;
            nfLogger.severe("Alert profile load failed: " + ex);
            ex.printStackTrace();
        }

    }

    /**
     * Converts text for field fid into a long, using the field's formatizer when it has one and
     * Long.parseLong in decimal otherwise. -1 marks every failure: a null fid, a null formatizer
     * result, or any exception thrown while looking up or converting. Callers therefore cannot
     * tell a real value of -1 from a failure.
     */
    public long tolong(Long fid, String value) {

        if (fid == null) {
            return -1L;
        }

        Formatizer format = null;
        try {
            Field field = FieldCatalog.getInstance().get(fid);
            format = field.getFormatizer();
            if (format == null) {
                return Long.parseLong(value);
            }
            Long val = format.toLong(value);

            return val == null ? -1 : val.longValue();
        } catch (Exception nfex) {
            nfex.printStackTrace();
        }

        return -1L;
    }

    /**
     * Runs its own query for APP_NAME in ApplicationNames and returns the first matching row's
     * APP_ID as a decimal string, so an APP_ID of 80 gives "80"; it returns null when no row
     * matches or when the query or conversion throws.
     */
    public String getAppID(String appName) {
        try {
            SelectQuery sqry = new SelectQueryImpl(new Table("ApplicationNames"));
            sqry.addSelectColumn(new Column(null, "*"));
            sqry.setCriteria(new Criteria(new Column("ApplicationNames", "APP_NAME"), appName, 0));
            DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);
            Iterator itr = sqrydo.getRows("ApplicationNames");
            if (itr.hasNext()) {
                Row row = (Row) itr.next();
                return Long.toString((Long) (row.get("APP_ID")));
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return null;
    }

    /**
     * Works like tolong but yields a BigInteger, as used here for IPv6 values; without a
     * formatizer the text is parsed as a decimal BigInteger, and null rather than -1 marks
     * failure, including a null fid or any exception.
     */
    public BigInteger toBigInteger(Long fid, String value) {

        if (fid == null) {
            return null;
        }

        Formatizer format = null;
        try {
            Field field = FieldCatalog.getInstance().get(fid);
            format = field.getFormatizer();
            if (format == null) {
                return new BigInteger(value);
            }
            BigInteger val = format.toBigInteger(value);

            return val == null ? null : val;
        } catch (Exception nfex) {
            nfex.printStackTrace();

        }

        return null;
    }
}
