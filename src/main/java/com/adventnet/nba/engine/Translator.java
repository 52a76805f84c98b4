/*
 * Builds one field-id map per flow from FieldCatalog ids and the flow's getters, and wraps it with
 * the bytes and the flow time in a single Record.
 */
package com.adventnet.nba.engine;

import com.adventnet.nba.data.Record;
import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.netflow.flow.packets.Flow;
import com.adventnet.netflow.flow.packets.TemplateRecord;
import com.adventnet.netflow.flow.packets.V5_Flow;

import java.util.HashMap;

/**
 * Turns a flow (with its template, for a template-based one) into the records the engine's
 * sessions take: one record a flow.
 */
public class Translator {

    private static Translator translator = null;

    public static synchronized Translator getInstance() {
        if (translator == null) {
            translator = new Translator();
        }
        return translator;
    }

    /**
     * The addresses go under IP or IPV6 by the source's family, as numbers. The bytes are those of
     * a v5 flow (a v9 or IPFIX flow, whose fields its template gives, is one); other flows' are 0.
     */
    public Record[] translate(Flow flow, TemplateRecord template) {
        FieldCatalog fc = FieldCatalog.getInstance();
        // Each entry holds one value, or source then destination (input then output for
        // interfaces).
        HashMap<Long, Object[]> values = new HashMap<Long, Object[]>();
        // FieldCatalog.getInstance loads the ids on first use, so this works before the engine
        // builds its catalogs.
        values.put(fc.getId("APP"), new Object[]{flow.getFlowAppID()});
        values.put(fc.getId("TOS"), new Object[]{flow.getTOS()});
        values.put(fc.getId("PROTOCOL"), new Object[]{flow.getProto()});
        // Both ports are kept, in that order, so Rule matches a port range through either end.
        values.put(fc.getId("PORT"), new Object[]{flow.getSrcPort(), flow.getDstPort()});
        // The source alone picks the family; the destination is put under the same field.
        values.put(fc.getId(flow.getSrcAddr().isIPV6() ? "IPV6" : "IP"), new Object[]{flow.getSrcAddr().getAddrBigInt(), flow.getDstAddr().getAddrBigInt()});
        values.put(fc.getId("INTF"), new Object[]{flow.getInIf(), flow.getOutIf()});
        long bytes = (flow instanceof V5_Flow) ? ((V5_Flow) flow).dOctets : 0L;
        return new Record[]{new Record(values, bytes, flow.getFlowTime())};
    }
}
