/*
 * Walks each datagram with one read position, p, over the buffer reinitPacket installs, so
 * reinitPacket must precede every process call on an instance. process reads the datagram header
 * and dispatches each standard sample: flow samples go through readFlowSample and readHeader into
 * an SFlowSample that addSample spreads over the interface LinkTops, and generic counter records
 * go to addCounters. All reads advance p through u32, which throws when the datagram runs out;
 * process catches that and drops the rest of the datagram. lastCounters is static and shared by
 * all instances, while the cursor fields belong to one.
 */
package com.adventnet.netflow.sflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.flow.packets.AbstractFlowPacket;
import com.adventnet.netflow.flow.util.FlowHolder;
import com.adventnet.netflow.flow.util.LinkTops;
import com.adventnet.netflow.flow.util.NFDataWriter;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.NetFlowWriter;
import com.adventnet.netflow.flow.util.RawDump;
import com.adventnet.netflow.flow.util.TRHandler;
import com.adventnet.netflow.smedia.SocialMediaDataHandler;
import com.adventnet.netflow.utils.Util;

import java.net.DatagramPacket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Decodes sFlow v5 datagrams. Each flow sample (its sampled header, IPv4 record and router data)
 * becomes an SFlowSample whose volume is the sampled frame's length times the sampling rate; it
 * goes, as a v5 flow does, to the one-minute counters, users' traffic, application hashes and
 * conversation lists of its interfaces and to the agent's raw rows. Each generic interface
 * counter sample adds the growth of the interface's octet and packet counters since the agent's
 * previous sample to the interface's counter-sample minutes.
 */
public class SFPacket extends AbstractFlowPacket implements SFlowConstants
{
    /**
     * sFlow datagrams of the agents that report each flow twice (their addresses here) count half
     * of the sampled volume.
     */
    public static final Set<String> DOUBLECOUNTTRAFFIC = ConcurrentHashMap.newKeySet();

    /**
     * The addresses of the sFlow agents.
     */
    public static final Set<String> SFLOWROUTERS = ConcurrentHashMap.newKeySet();

    private static final Logger sfLogger = Logger.getLogger("com.adventnet.netflow.flow.sflow");
    private static final NetFlowUtil NUTIL = NetFlowUtil.getInstance();

    /**
     * "agent/ifIndex" to the last {in octets, in packets, out octets, out packets} it reported.
     */
    private static final ConcurrentHashMap<String, long[]> lastCounters = new ConcurrentHashMap<String, long[]>();

    private final TRHandler trHandler;
    private final Object[] convArray = new Object[(int) NetFlowUtil.getTopCount()];
    private FlowHolder removedFlow = null;
    private NFDataWriter writer = null;
    private boolean isRawEnabled = false;

    /**
     * Per-datagram state set by reinitPacket: the sender's address, the datagram buffer, the
     * datagram's length within that buffer and the read position.
     */
    private String routerIP;
    private byte[] buf;
    private int len;
    private int p;

    public long flowCnt = 0;
    public long packCnt = 0;

    public SFPacket(TRHandler trHandler)
    {
        this.trHandler = trHandler;
    }

    /**
     * Loads the addresses of the sFlow agents known (NetFlow_Router SFLOW_STATUS 1).
     */
    public static void populateSflowRouter()
    {
        // Adds without clearing, so repeat calls only add; on failure the trace is printed and the
        // rows read so far stay in the set.
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select ROUTER_IP from NetFlow_Router where SFLOW_STATUS = 1")) {
            while (rs.next()) {
                SFLOWROUTERS.add(rs.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reinitPacket(DatagramPacket pkt)
    {
        routerIP = pkt.getAddress().getHostAddress();
        buf = pkt.getData();
        len = pkt.getLength();
        isRawEnabled = checkRawEnabled(routerIP);
    }

    private long u32()
    {
        // Checks against len, not the buffer's size, because the datagram may fill only part of
        // its buffer; the exception ends process through its catch.
        if (p + 4 > len) {
            throw new IllegalArgumentException("sFlow datagram ends early");
        }
        p += 4;
        return Util.to_number(buf, p - 4, 4);
    }

    private byte[] bytes(int at, int n)
    {
        return Arrays.copyOfRange(buf, at, at + n);
    }

    public void process()
    {
        try {
            // The datagram header after the version word: agent address type, agent address of 4
            // or 16 bytes and sub-agent id (both skipped), sequence number, uptime and sample
            // count.
            p = 4;
            int agentLength = u32() == SFLADDRESSTYPE_IP_V6 ? 16 : 4;
            p += agentLength + 4;
            long seqNo = u32();
            long upTime = u32();
            long samples = u32();
            packCnt++;
            SFLOWROUTERS.add(routerIP);
            writer = NetFlowWriter.getTableWriterInstance(routerIP);
            long time = System.currentTimeMillis();
            long flows = flowCnt;
            for (long i = 0; i < samples; i++) {
                long tag = u32();
                // The sample ends at its length past the current position; setting p to it
                // afterwards keeps the walk aligned whatever the reader consumed, and a length
                // past the datagram makes any further read throw.
                int next = (int) u32() + p;
                // The top 20 bits of the tag are the enterprise and the low 12 the format; only
                // enterprise 0 keeps its format, any other becomes -1 and its sample is skipped.
                long format = (tag >>> 12) == 0 ? tag : -1;
                if (format == SFLFLOW_SAMPLE || format == SFLFLOW_SAMPLE_EXPANDED) {
                    readFlowSample(format == SFLFLOW_SAMPLE_EXPANDED, time, time - upTime);
                } else if (format == SFLCOUNTERS_SAMPLE || format == SFLCOUNTERS_SAMPLE_EXPANDED) {
                    readCounterSample(format == SFLCOUNTERS_SAMPLE_EXPANDED, time);
                }
                p = next;
            }
            // Reached only when the whole datagram decodes; on a failure, samples already added
            // stay in the interface counters and flowCnt but are not reported here.
            NUTIL.incrementFlowsCount(routerIP, seqNo, flowCnt - flows, time, true);
        } catch (Exception e) {
            sfLogger.severe("Receiving corrupted sFlow datagram from " + routerIP + ": " + e.getMessage());
            NUTIL.addToErrorBag(routerIP, -1);
        }
    }

    private void readFlowSample(boolean expanded, long time, long bootTime)
    {
        SFlowSample s = new SFlowSample();
        s.dcd_srcIP = new SFLAddress();
        s.dcd_dstIP = new SFLAddress();
        p += expanded ? 12 : 8;
        s.meanSkipCount = u32();
        s.samplePool = u32();
        s.dropEvents = u32();
        if (expanded) {
            p += 4;
        }
        // In the compact form the top two bits of the interface word carry its format, so the mask
        // leaves the ifIndex; the expanded form has a separate format word, skipped just above,
        // and its value is masked the same way.
        long input = u32() & 0x3FFFFFFF;
        if (expanded) {
            p += 4;
        }
        long output = u32() & 0x3FFFFFFF;
        long records = u32();
        for (long i = 0; i < records; i++) {
            long tag = u32();
            int next = (int) u32() + p;
            // Each record ends at next and p is reset to it, so readHeader need not move past the
            // header bytes and unknown records are stepped over.
            if (tag == SFLFLOW_HEADER) {
                readHeader(s);
            } else if (tag == SFLFLOW_IPV4) {
                // The IPv4 record and the header record set many of the same fields, so with both
                // present whichever comes later in the sample wins.
                s.sampledPacketSize = u32();
                s.dcd_ipProtocol = u32();
                s.dcd_srcIP = new SFLAddress(bytes(p, 4));
                s.dcd_dstIP = new SFLAddress(bytes(p + 4, 4));
                p += 8;
                s.srcport = u32();
                s.dstport = u32();
                s.tcpFlags = u32();
                s.tos = u32();
            } else if (tag == SFLFLOW_EX_ROUTER) {
                int n = u32() == SFLADDRESSTYPE_IP_V6 ? 16 : 4;
                s.nextHop = new SFLAddress(bytes(p, n));
                p += n;
                s.srcMask = u32();
                s.dstMask = u32();
            }
            p = next;
        }
        s.routerIP = new SFLAddress(routerIP).getLongValue();
        s.flowTime = time;
        s.bootTime = bootTime;
        // value holds the input and output interface ids; a sample whose two interfaces both have
        // a nonzero state is dropped before anything is counted.
        long[] value = NUTIL.getInterfaceID(routerIP, input, output, time, 1);
        long srcIfst = NUTIL.getInterfaceState(value[0]);
        if (srcIfst != 0 && NUTIL.getInterfaceState(value[1]) != 0) {
            return;
        }
        s.inputPort = value[0];
        s.outputPort = value[1];
        addSample(s, value, srcIfst);
    }

    /**
     * The sampled packet's header: Ethernet (with a VLAN tag or not), IPv4 or IPv6, then the TCP
     * or UDP ports.
     */
    private void readHeader(SFlowSample s)
    {
        s.headerProtocol = u32();
        s.sampledPacketSize = u32();
        s.stripped = u32();
        // end bounds every read of the header bytes; p itself stays at their start, the caller
        // moving past them.
        int end = (int) u32() + p;
        int off = p;
        // Without an Ethernet header the record's protocol alone decides IPv4 or IPv6; any other
        // protocol, or an Ethernet header too short, returns early, leaving addresses and ports as
        // they were.
        long type = s.headerProtocol == SFLHEADER_IPv6 ? ETHERTYPE_IPV6 : ETHERTYPE_IP;
        if (s.headerProtocol == SFLHEADER_ETHERNET_ISO8023 && off + 14 <= end) {
            s.setDstMacAddress(bytes(off, 6));
            s.setSrcMacAddress(bytes(off + 6, 6));
            type = Util.to_number(buf, off + 12, 2);
            off += 14;
            // An 802.1Q tag adds four bytes; the real EtherType is the last two of them.
            if (type == ETHERTYPE_8021Q && off + 4 <= end) {
                type = Util.to_number(buf, off + 2, 2);
                off += 4;
            }
        } else if (s.headerProtocol != SFLHEADER_IPv4 && s.headerProtocol != SFLHEADER_IPv6) {
            return;
        }
        if (type == ETHERTYPE_IP && off + 20 <= end) {
            s.tos = Util.to_number(buf, off + 1, 1);
            s.dcd_ipProtocol = Util.to_number(buf, off + 9, 1);
            s.dcd_srcIP = new SFLAddress(bytes(off + 12, 4));
            s.dcd_dstIP = new SFLAddress(bytes(off + 16, 4));
            // The IPv4 header length is the low nibble of its first byte in 4-byte words: 0x45
            // gives 5 × 4 = 20, so the ports start 20 bytes in.
            readPorts(s, off + (int) (Util.to_number(buf, off, 1) & 0xf) * 4, end);
        } else if (type == ETHERTYPE_IPV6 && off + 40 <= end) {
            // Traffic class spans the first two bytes after the 4-bit version: 0x6AB0 >> 4 is
            // 0x6AB, masked to 0xAB. Ports are taken right after the fixed 40-byte header.
            s.tos = (Util.to_number(buf, off, 2) >> 4) & 0xff;
            s.dcd_ipProtocol = Util.to_number(buf, off + 6, 1);
            s.dcd_srcIP = new SFLAddress(bytes(off + 8, 16));
            s.dcd_dstIP = new SFLAddress(bytes(off + 24, 16));
            readPorts(s, off + 40, end);
        }
    }

    private void readPorts(SFlowSample s, int off, int end)
    {
        // Ports only for TCP (6) and UDP (17) with four bytes left; TCP flags are byte 13 of the
        // TCP header.
        if ((s.dcd_ipProtocol == 6 || s.dcd_ipProtocol == 17) && off + 4 <= end) {
            s.srcport = Util.to_number(buf, off, 2);
            s.dstport = Util.to_number(buf, off + 2, 2);
            if (s.dcd_ipProtocol == 6 && off + 14 <= end) {
                s.tcpFlags = Util.to_number(buf, off + 13, 1);
            }
        }
    }

    private void addSample(SFlowSample s, long[] value, long srcIfst)
    {
        long volume = s.getFlowVolume();
        long packets = s.getPackets();
        LinkTops srcLinkTops = trHandler.getLinkTops(value[0], false, s, false);
        LinkTops dstLinkTops = trHandler.getLinkTops(value[1], false, s, false);
        srcLinkTops.addToSrcOctetCount(volume, packets, s.getFlowTime());
        dstLinkTops.addToDstOctetCount(volume, packets, s.getFlowTime());
        RawDump.flow_count++;
        RawDump.flow_count1++;
        flowCnt++;
        if (isRawEnabled) {
            custStrBuilder.clear();
            NUTIL.getFSInstance().getFlowString(s, custStrBuilder);
            custStrBuilder.setFlowTime(s.getFlowTime());
            writer.save(custStrBuilder);
        }
        SocialMediaDataHandler.getInstance().addSocialMediaData(s, volume);
        Long appID = s.getFlowAppID();
        srcLinkTops.addToAppInHash(appID, volume);
        dstLinkTops.addToAppOutHash(appID, volume);
        if (removedFlow == null) {
            removedFlow = new FlowHolder(volume, s);
        } else {
            removedFlow.setHolderVal(volume, s);
        }
        // removedFlow is one holder reused across samples; with a nonzero input state the sample
        // skips the in list and its own holder goes straight to the out check below.
        if (srcIfst == 0) {
            removedFlow = srcLinkTops.addToInConvList(removedFlow, convArray);
        }
        // Whatever holder the in list hands back, possibly another flow, is offered to the out
        // list of that holder's own output interface when its state is 0; the result becomes the
        // holder refilled by the next sample.
        if (removedFlow != null && !removedFlow.isNullObj() && NUTIL.getInterfaceState(removedFlow.getOutInf()) == 0) {
            removedFlow = trHandler.getLinkTops(removedFlow.getOutInf(), false, s, false).addToOutConvList(removedFlow, convArray);
        }
    }

    private void readCounterSample(boolean expanded, long time)
    {
        p += expanded ? 12 : 8;
        long records = u32();
        for (long i = 0; i < records; i++) {
            long tag = u32();
            int length = (int) u32();
            // Only generic records of at least 88 bytes lying wholly inside the datagram are read,
            // since addCounters reads at fixed offsets within those 88 bytes without checks.
            if (tag == SFLCOUNTERS_GENERIC && length >= 88 && p + 88 <= len) {
                addCounters(time);
            }
            p += length;
        }
    }

    /**
     * From the generic interface counters at p: ifIndex (0), ifInOctets (24), unicast, multicast
     * and broadcast packets in (32, 36, 40), ifOutOctets (56) and the packets out (64, 68, 72).
     */
    private void addCounters(long time)
    {
        long ifIndex = Util.to_number(buf, p, 4);
        long[] now = {Util.to_number(buf, p + 24, 8), Util.to_number(buf, p + 32, 4) + Util.to_number(buf, p + 36, 4) + Util.to_number(buf, p + 40, 4),
            Util.to_number(buf, p + 56, 8), Util.to_number(buf, p + 64, 4) + Util.to_number(buf, p + 68, 4) + Util.to_number(buf, p + 72, 4)};
        // put stores the new values and returns the agent's previous ones; the first sample of an
        // interface only sets this baseline.
        long[] last = lastCounters.put(routerIP + "/" + ifIndex, now);
        if (last == null) {
            return;
        }
        SFlowSample s = new SFlowSample();
        s.flowTime = time;
        long ifID = NUTIL.getInterfaceID(routerIP, ifIndex, ifIndex, time, 1)[0];
        LinkTops linkTops = trHandler.getLinkTops(ifID, false, s, false);
        // Deltas below zero, as after a counter reset, count as 0: last 1000 octets and now 1500
        // adds 500; now 200 adds 0.
        linkTops.addToCSOctetCount(true, Math.max(now[0] - last[0], 0), Math.max(now[1] - last[1], 0), time);
        linkTops.addToCSOctetCount(false, Math.max(now[2] - last[2], 0), Math.max(now[3] - last[3], 0), time);
    }

    /**
     * Read-and-reset: flow, template, total and packet counters in that order.
     */
    public ArrayList getProccessingDetails()
    {
        ArrayList det = new ArrayList();
        det.add(flowCnt);
        det.add(0L);
        det.add(flowCnt);
        det.add(packCnt);
        flowCnt = 0;
        packCnt = 0;
        return det;
    }
}
