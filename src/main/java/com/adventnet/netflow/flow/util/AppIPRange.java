/*
 * build reads all of ApplicationNames and turns each row's address settings into a start and end
 * address of this instance's family. The new list replaces the old one only when the whole read
 * succeeds; after a failure the old list stays. The lookups scan the list in full and return the
 * smallest APP_ID whose protocol, port and address all match, using long bounds for IPv4 and
 * BigInteger bounds for IPv6.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The applications of ApplicationNames that are defined by addresses of one family (0 IPv4, 1
 * IPv6): a single address, a network with its mask, or a start and end address.
 */
public class AppIPRange
{
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
    private final long family;
    private List<IPAddressApp> apps = new ArrayList<IPAddressApp>();

    public AppIPRange(long family)
    {
        this.family = family;
    }

    public void build()
    {
        List<IPAddressApp> built = new ArrayList<IPAddressApp>();
        SelectQuery query = new SelectQueryImpl(new Table("ApplicationNames"));
        query.addSelectColumn(new Column("ApplicationNames", "*"));
        try {
            DataObject dobj = NetFlowPersistenceRemote.getPersistence().get(query);
            Iterator it = dobj.getRows("ApplicationNames");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String[] range = getRange((String) row.get("IP_ADDRESS"), (String) row.get("IP_NETWORK"), (String) row.get("IP_NETMASK"), (String) row.get("IP_START_ADDRESS"), (String) row.get("IP_END_ADDRESS"));
                // A colon in the first address marks an IPv6 row; rows of the other family are
                // skipped, e.g. "::1" for a family 0 instance.
                if (range == null || (range[0].indexOf(':') != -1) != (family == 1)) {
                    continue;
                }
                // Unboxing throws on a null PORT, END_PORT or PROT_ID, which aborts the build and
                // keeps the old list.
                long port = (Long) row.get("PORT");
                long endPort = (Long) row.get("END_PORT");
                long prot = (Long) row.get("PROT_ID");
                Long appId = (Long) row.get("APP_ID");
                String name = (String) row.get("APP_NAME");
                if (family == 1) {
                    built.add(new IPAddressApp(port, endPort, prot, new BigInteger(IPRangeServer.ipToHex(range[0]), 16), new BigInteger(IPRangeServer.ipToHex(range[1]), 16), appId, name));
                } else {
                    built.add(new IPAddressApp(port, endPort, prot, IPRangeServer.getAddrLong(range[0]), IPRangeServer.getAddrLong(range[1]), appId, name));
                }
            }
            // The list is assigned only after every row is read, so lookups never see a half-built
            // list.
            apps = built;
        } catch (Exception e) {
            nfLogger.log(Level.SEVERE, "Unable to load the address based applications", e);
        }
    }

    /**
     * The first and last address a row covers, or null for a row without addresses ("-1" or
     * empty).
     */
    private static String[] getRange(String ip, String network, String mask, String start, String end)
    {
        // The address settings are tried in this order: a single address, then a network with its
        // mask, then a start and end address.
        if (isSet(ip)) {
            return new String[] {ip, ip};
        }
        if (isSet(network) && isSet(mask)) {
            if (network.indexOf(':') != -1) {
                // For IPv6 the mask column holds a prefix length and is parsed as a number; for
                // IPv4 it is passed on as text.
                return IPRangeServer.getMinMaxIPV6(network, IPRangeServer.getMaskIpv6(Long.parseLong(mask)));
            }
            return IPRangeServer.getMinMaxForEntireNetwork(network, mask);
        }
        if (isSet(start) && isSet(end)) {
            return new String[] {start, end};
        }
        return null;
    }

    private static boolean isSet(String value)
    {
        // Null, empty and "-1" all count as not set.
        return value != null && value.length() > 0 && !"-1".equals(value);
    }

    public boolean hasIPConfig()
    {
        return !apps.isEmpty();
    }

    /**
     * The lowest id of the applications of the protocol that hold either port and either address.
     */
    public Long lookupIPProtoPort(long prot, long sport, long dport, long srcIP, long dstIP)
    {
        Long found = null;
        for (IPAddressApp app : apps) {
            // Either end may match: the port of one end and the address of the other end also
            // qualify.
            if (app.getProtocol() == prot && (app.isPortInRange(sport) || app.isPortInRange(dport))
                    && ((app.getStartIPAddress() <= srcIP && srcIP <= app.getEndIPAddress()) || (app.getStartIPAddress() <= dstIP && dstIP <= app.getEndIPAddress()))
                    && (found == null || app.getAppID() < found)) {
                found = app.getAppID();
            }
        }
        return found;
    }

    public Long lookupIPV6ProtoPort(long prot, long sport, long dport, BigInteger srcIP, BigInteger dstIP)
    {
        Long found = null;
        for (IPAddressApp app : apps) {
            if (app.getProtocol() == prot && (app.isPortInRange(sport) || app.isPortInRange(dport))
                    && (inRange(app, srcIP) || inRange(app, dstIP)) && (found == null || app.getAppID() < found)) {
                found = app.getAppID();
            }
        }
        return found;
    }

    private static boolean inRange(IPAddressApp app, BigInteger ip)
    {
        // Both bounds are inclusive.
        return app.getStartIP6Address().compareTo(ip) <= 0 && app.getEndIP6Address().compareTo(ip) >= 0;
    }
}
