/*
 * Reads a v9 data record lazily. It keeps the datagram buffer, the record's offset in it and the
 * template, and each getter looks up the field's place in the template and decodes the bytes at
 * call time. It extends V5_Flow so the v5 counting code can take it. Only what the decoder sets
 * directly (times, interface ids, counts) lives in the inherited fields; inherited fields such as
 * srcport stay unset, and the other values must be read through the overridden getters.
 */
package com.adventnet.netflow.flow.packets;

import com.adventnet.netflow.flow.struct.Address;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.utils.Util;

/**
 * One NetFlow v9 data record with the template it was decoded by. Its fields are read from the
 * record bytes at the places the template gives, by the v9 field types; its interface ids, times
 * and counts are a v5 flow's, so that it is counted as one.
 */
public class V9_Flow extends V5_Flow
{
    /**
     * The NetFlow v9 field type numbers of the fields this class reads.
     */
    public static final long IN_BYTES = 1, IN_PKTS = 2, PROTOCOL = 4, SRC_TOS = 5, TCP_FLAGS = 6, L4_SRC_PORT = 7,
            IPV4_SRC_ADDR = 8, SRC_MASK = 9, INPUT_SNMP = 10, L4_DST_PORT = 11, IPV4_DST_ADDR = 12, DST_MASK = 13,
            OUTPUT_SNMP = 14, IPV4_NEXT_HOP = 15, LAST_SWITCHED = 21, FIRST_SWITCHED = 22, IPV6_SRC_ADDR = 27,
            IPV6_DST_ADDR = 28, IPV6_SRC_MASK = 29, IPV6_DST_MASK = 30, SRC_MAC = 56, DST_MAC = 57, IPV6_NEXT_HOP = 62;

    protected TemplateRecord template;
    /**
     * The datagram buffer itself, not a copy. Every getter reads it, so its bytes must stay
     * unchanged while the flow is in use.
     */
    protected byte[] data;
    protected int offset;
    /**
     * The exporter's boot time in ms; the record's switched times count from it.
     */
    public long bootTime;

    /**
     * Cached separately from V5_Flow's, for the same lazy lookup.
     */
    private Long app_id = null;

    public V9_Flow(TemplateRecord template, byte[] data, int offset, long flowTime, long bootTime)
    {
        this.template = template;
        this.data = data;
        this.offset = offset;
        this.flowTime = flowTime;
        // data and offset are assigned above, before these reads. A missing switched field
        // defaults to flowTime - bootTime, so the time becomes flowTime. For example, bootTime
        // 1,000,000, flowTime 1,600,000 and FIRST_SWITCHED 550,000 give a start of 1,550,000, and
        // no LAST_SWITCHED gives an end of 1,600,000.
        this.actualFlowStTime = bootTime + getLongValue(template.getFieldInfo(FIRST_SWITCHED), flowTime - bootTime);
        this.actualFlowEdTime = bootTime + getLongValue(template.getFieldInfo(LAST_SWITCHED), flowTime - bootTime);
        this.bootTime = bootTime;
    }

    public TemplateRecord getTemplate()
    {
        return template;
    }

    /**
     * The unsigned number at the place given ({offset, length}), or def when the place is null.
     */
    public long getLongValue(long[] fieldInfo, long def)
    {
        if (fieldInfo == null) {
            return def;
        }
        long value = 0;
        int start = offset + (int) fieldInfo[0];
        // Reads big-endian and unsigned for up to 7 bytes; for example, bytes 01 F4 give 500. Only
        // the first 8 bytes of a longer field are used, and an 8-byte value with the top bit set
        // comes out negative.
        for (int i = 0; i < fieldInfo[1] && i < 8; i++) {
            value = (value << 8) | (data[start + i] & 0xff);
        }
        return value;
    }

    /**
     * The bytes at the place given, or null when the place is null.
     */
    public byte[] getBytes(long[] fieldInfo)
    {
        if (fieldInfo == null) {
            return null;
        }
        byte[] b = new byte[(int) fieldInfo[1]];
        // Returns a copy, so the result stays valid after the buffer is reused.
        System.arraycopy(data, offset + (int) fieldInfo[0], b, 0, b.length);
        return b;
    }

    private long field(long type)
    {
        return getLongValue(template.getFieldInfo(type), 0);
    }

    private Address address(long v4Type, long v6Type)
    {
        byte[] b = getBytes(template.getFieldsInfo(new long[] {v4Type, v6Type}));
        // IPv4 wins over IPv6 when both are present; with neither, an empty Address is returned.
        return b == null ? new Address() : new Address(b);
    }

    /**
     * The ifIndex of the input and of the output interface, as the record gives them.
     */
    public long getInIfIndex()
    {
        return field(INPUT_SNMP);
    }

    public long getOutIfIndex()
    {
        return field(OUTPUT_SNMP);
    }

    /**
     * IPv4 source only; a record that carries just an IPv6 address gives 0.
     */
    public long getSrcAddrlong()
    {
        return field(IPV4_SRC_ADDR);
    }

    public long getDstAddrlong()
    {
        return field(IPV4_DST_ADDR);
    }

    public Address getSrcAddr()
    {
        return address(IPV4_SRC_ADDR, IPV6_SRC_ADDR);
    }

    public Address getDstAddr()
    {
        return address(IPV4_DST_ADDR, IPV6_DST_ADDR);
    }

    public Address getNextHopAddr()
    {
        return address(IPV4_NEXT_HOP, IPV6_NEXT_HOP);
    }

    public long getSrcPort()
    {
        return field(L4_SRC_PORT);
    }

    public long getDstPort()
    {
        return field(L4_DST_PORT);
    }

    public long getProto()
    {
        return field(PROTOCOL);
    }

    public long getTOS()
    {
        return field(SRC_TOS);
    }

    public long getSrcMask()
    {
        return getLongValue(template.getFieldsInfo(new long[] {SRC_MASK, IPV6_SRC_MASK}), 0);
    }

    public long getDstMask()
    {
        return getLongValue(template.getFieldsInfo(new long[] {DST_MASK, IPV6_DST_MASK}), 0);
    }

    /**
     * Looked up once by protocol, ports and addresses, and kept for the record.
     */
    public long getFlowAppID()
    {
        if (app_id == null) {
            // Same side effect as in V5_Flow: port becomes the lower port, set on the first call
            // only.
            port = Math.min(getSrcPort(), getDstPort());
            app_id = NetFlowCacheMgr.getSingletonInstance().getAppId(getProto(), getSrcPort(), getDstPort(), getSrcAddr(), getDstAddr());
        }
        return app_id;
    }

    public String getSrcMacAddress()
    {
        byte[] mac = getBytes(template.getFieldInfo(SRC_MAC));
        return mac == null ? "NA--" : Util.getMACStr(mac);
    }

    public String getDstMacAddress()
    {
        byte[] mac = getBytes(template.getFieldInfo(DST_MAC));
        return mac == null ? "NA--" : Util.getMACStr(mac);
    }
}
