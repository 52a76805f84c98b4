/*
 * Decodes NetFlow v9 datagrams by walking the flowsets after the header. Template sets become
 * TemplateRecords in a map shared by all decoder instances, and data sets are cut into records of
 * their template's length. Each record becomes a flow whose interfaces are mapped to ids; it is
 * written as a raw row when raw storage is on, and passed with its byte and packet counts to a
 * per-exporter V5_Packet for counting. The header hooks, readField and isFixedLength are
 * protected, so a format with another header or field layout can reuse the walk.
 */
package com.adventnet.netflow.flow.packets;

import com.adventnet.netflow.flow.packets.ipfix.IPFIX_Flow;
import com.adventnet.netflow.flow.util.NFDataWriter;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.NetFlowWriter;
import com.adventnet.netflow.flow.util.Router;
import com.adventnet.netflow.flow.util.TRHandler;
import com.adventnet.netflow.utils.Util;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Decodes NetFlow v9 datagrams. Template flowsets are kept per exporter and source id; each data
 * record of a template received before becomes a V9_Flow (a WlcFlow from a WLC) written as a raw
 * row of the table the exporter's writer takes, and counted as a v5 flow is. Records whose
 * template has not come yet are dropped, and so are those of two unmanaged interfaces.
 */
public class V9_Packet extends AbstractFlowPacket
{
    private static final Logger NFLOGGER = Logger.getLogger("com.adventnet.netflow.flow.v9packet");
    private static final NetFlowUtil NUTIL = NetFlowUtil.getInstance();

    /**
     * wtpMacAddress: the access point a WLC record came through.
     */
    private static final long WTP_MAC_ADDRESS = 367;

    /**
     * By "exporter/source id/template id".
     */
    protected static final ConcurrentHashMap<String, TemplateRecord> templates = new ConcurrentHashMap<String, TemplateRecord>();

    /**
     * By exporter: the v5 decoder whose counting (one-minute and ten-minute counters,
     * applications, conversations, alerts) the records go through; it keeps no raw rows.
     */
    private final HashMap<String, V5_Packet> counters = new HashMap<String, V5_Packet>();

    /**
     * Set by reinitPacket and valid only for the datagram being processed; buf is the datagram's
     * own array.
     */
    protected String routerIP;
    protected byte[] buf;
    protected int len;

    public long flowCnt = 0;
    public long templateCnt = 0;
    public long packCnt = 0;

    public void reinitPacket(DatagramPacket p)
    {
        routerIP = p.getAddress().getHostAddress();
        buf = p.getData();
        len = p.getLength();
    }

    /**
     * The header's length, the id of its template flowsets, its source id and the time the
     * exporter booted (ms).
     */
    protected int headerSize()
    {
        return 20;
    }

    protected long templateSetId()
    {
        return 0;
    }

    protected long sourceId()
    {
        // The source id sits at bytes 16 to 19 of the 20-byte header. It keeps templates from
        // different sources of one exporter apart.
        return Util.to_number(buf, 16, 4);
    }

    protected long bootTime()
    {
        // Export seconds since the epoch (bytes 8 to 11) in ms, minus the uptime (bytes 4 to 7).
        // For example, 1,700,000,000 s and an uptime of 60,000 ms give 1,699,999,940,000.
        return Util.to_number(buf, 8, 4) * 1000 - Util.to_number(buf, 4, 4);
    }

    public void process()
    {
        try {
            if (len < headerSize()) {
                // A datagram shorter than the header is counted as error 1, and nothing is read.
                NUTIL.addToErrorBag(routerIP, 1);
                return;
            }
            packCnt++;
            String key = routerIP + "/" + sourceId() + "/";
            for (int p = headerSize(); p + 4 <= len; ) {
                long setId = Util.to_number(buf, p, 2);
                int setLen = (int) Util.to_number(buf, p + 2, 2);
                // A set length under 4 would never move p forward, and one past len would read
                // beyond the datagram. Either stops the datagram as error 2, but the sets already
                // read are kept.
                if (setLen < 4 || p + setLen > len) {
                    NFLOGGER.severe("Receiving corrupted packet " + len + " from " + routerIP);
                    NUTIL.addToErrorBag(routerIP, 2);
                    return;
                }
                // Set ids 1 to 255, other than the template set id, are skipped; ids of 256 and up
                // are data sets named by their template id.
                if (setId == templateSetId()) {
                    readTemplates(key, p + 4, p + setLen);
                } else if (setId >= 256) {
                    readData(templates.get(key + setId), p + 4, p + setLen);
                }
                p += setLen;
            }
        } catch (Exception e) {
            NFLOGGER.severe(" Exception while adding raw data to DB" + e.getMessage());
            NUTIL.addToErrorBag(routerIP, -1);
        }
    }

    private void readTemplates(String key, int p, int end)
    {
        while (p + 4 <= end) {
            long id = Util.to_number(buf, p, 2);
            int count = (int) Util.to_number(buf, p + 2, 2);
            // Ids under 256 are not templates, which also covers zero padding at the end of the
            // set; the rest of the set is skipped.
            if (id < 256) {
                return;
            }
            long[] types = new long[count];
            long[] lengths = new long[count];
            p += 4;
            for (int i = 0; i < count; i++) {
                p = readField(types, lengths, i, p);
            }
            // A template resent with the same id replaces the old one. isFixedLength lets a
            // subclass refuse a template, and that template's data is then dropped as if no
            // template had arrived.
            if (isFixedLength(lengths)) {
                templates.put(key + id, new TemplateRecord(id, types, lengths));
                templateCnt++;
            }
        }
    }

    /**
     * Reads the type and length of field i at p; returns where the next field starts.
     */
    protected int readField(long[] types, long[] lengths, int i, int p)
    {
        types[i] = Util.to_number(buf, p, 2);
        lengths[i] = Util.to_number(buf, p + 2, 2);
        return p + 4;
    }

    protected boolean isFixedLength(long[] lengths)
    {
        return true;
    }

    private void readData(TemplateRecord tr, int p, int end)
    {
        if (tr == null) {
            NFLOGGER.fine("Data records before their template from " + routerIP + " dropped");
            return;
        }
        int size = (int) tr.getRecordLength();
        Router router = NUTIL.getRouterHash().get(routerIP);
        NFDataWriter writer = NetFlowWriter.getTableWriterInstance(routerIP);
        boolean isRawEnabled = checkRawEnabled(routerIP);
        // Created on first use for each exporter and kept across datagrams in this decoder, so its
        // counting state builds up per exporter.
        V5_Packet counter = counters.computeIfAbsent(routerIP, ip -> new V5_Packet(ip, null, 0, TRHandler.getHandlerInstance(), 0, 0));
        // One time is used for every record of the set: as flow time, raw row time and interface
        // lookup time.
        long time = System.currentTimeMillis();
        // size > 0 stops a zero-length template from looping forever; leftover bytes shorter than
        // one record, such as padding, are ignored.
        for (; size > 0 && p + size <= end; p += size) {
            V9_Flow flow = newFlow(tr, p, time, router);
            long[] value = NUTIL.getInterfaceID(routerIP, flow.getInIfIndex(), flow.getOutIfIndex(), time, 0);
            long srcIfst = NUTIL.getInterfaceState(value[0]);
            long dstIfst = NUTIL.getInterfaceState(value[1]);
            // A record is dropped only when both its interfaces have a non-zero state; if either
            // is in state 0, the record is kept.
            if (srcIfst != 0 && dstIfst != 0) {
                continue;
            }
            flow.inIfID = value[0];
            flow.outIfID = value[1];
            flowCnt++;
            if (isRawEnabled) {
                custStrBuilder.clear();
                FlowString fs = NUTIL.getFSInstance();
                try {
                    // WlcFlow is tested first so that its own overload is used; a flow of neither
                    // checked type takes the V9_Flow overload.
                    if (flow instanceof WlcFlow) {
                        fs.getFlowRecord((WlcFlow) flow, -1, writer.getNFTableDef(), custStrBuilder);
                    } else if (flow instanceof IPFIX_Flow) {
                        fs.getFlowRecord((IPFIX_Flow) flow, -1, writer.getNFTableDef(), custStrBuilder);
                    } else {
                        fs.getFlowRecord(flow, -1, writer.getNFTableDef(), custStrBuilder);
                    }
                    custStrBuilder.setFlowTime(time);
                    writer.save(custStrBuilder);
                } catch (RuntimeException ex) {
                    // a row that could not be built whole is not stored; the flow is still counted
                }
            }
            // Counts come from IN_BYTES and IN_PKTS, or 0 when the template lacks them. The
            // record's AS numbers are not read; DEFAULT_AS is passed instead.
            long octets = flow.getLongValue(tr.getFieldInfo(V9_Flow.IN_BYTES), 0);
            long packets = flow.getLongValue(tr.getFieldInfo(V9_Flow.IN_PKTS), 0);
            flow.updateFlowVal(octets, packets);
            counter.flowSpliting(flow, value, octets, packets, srcIfst, dstIfst, DEFAULT_AS, TRHandler.getHandlerInstance());
        }
    }

    protected V9_Flow newFlow(TemplateRecord tr, int p, long time, Router router)
    {
        if (router != null && router.isWLCRouter()) {
            long[] ap = tr.getFieldInfo(WTP_MAC_ADDRESS);
            // The access point MAC is read from the wtpMacAddress field inside this record; a
            // template without that field gives NA.
            String apmac = ap == null ? "NA" : Util.getMACStr(Arrays.copyOfRange(buf, p + (int) ap[0], p + (int) (ap[0] + ap[1])));
            return new WlcFlow(tr, buf, p, time, bootTime(), String.valueOf(router.id), apmac);
        }
        return new V9_Flow(tr, buf, p, time, bootTime());
    }

    /**
     * Read-and-reset: flow, template, total and packet counters in that order.
     */
    public ArrayList getProccessingDetails()
    {
        ArrayList det = new ArrayList();
        det.add(flowCnt);
        det.add(templateCnt);
        det.add(flowCnt);
        det.add(packCnt);
        flowCnt = 0;
        templateCnt = 0;
        packCnt = 0;
        return det;
    }
}
