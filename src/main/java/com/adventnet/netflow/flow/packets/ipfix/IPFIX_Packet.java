/*
 * Overrides only the hooks where IPFIX differs from v9, so the parsing loop in V9_Packet reads
 * IPFIX without change. The hooks set the header size, the template set id, where the source id
 * sits, how far one field spec reaches, which templates are kept and which record type is built.
 */
package com.adventnet.netflow.flow.packets.ipfix;

import com.adventnet.netflow.flow.packets.TemplateRecord;
import com.adventnet.netflow.flow.packets.V9_Flow;
import com.adventnet.netflow.flow.packets.V9_Packet;
import com.adventnet.netflow.flow.util.Router;
import com.adventnet.netflow.utils.Util;

/**
 * Decodes IPFIX messages as V9_Packet does v9 ones: a 16-byte header, template sets of id 2,
 * enterprise-specific fields (whose 4-byte enterprise number follows), and records as IPFIX_Flow.
 * A template with a variable-length field is not kept. The records' times are absolute
 * (flowStartMilliseconds/flowEndMilliseconds), so their boot time is 0.
 */
public class IPFIX_Packet extends V9_Packet
{
    protected int headerSize()
    {
        return 16;
    }

    protected long templateSetId()
    {
        return 2;
    }

    protected long sourceId()
    {
        // The observation domain id is read from the 4 bytes at offset 12 of the 16-byte header.
        return Util.to_number(buf, 12, 4);
    }

    protected long bootTime()
    {
        return 0;
    }

    protected int readField(long[] types, long[] lengths, int i, int p)
    {
        p = super.readField(types, lengths, i, p);
        // Bit 15 of the element id is the enterprise bit; when it is set, p moves 4 bytes past
        // where the v9 read left it, e.g. for id 0x8001.
        return (types[i] & 0x8000) != 0 ? p + 4 : p;
    }

    protected boolean isFixedLength(long[] lengths)
    {
        for (long length : lengths) {
            // One field of length 65535 is enough to reject the whole template.
            if (length == 65535) {
                return false;
            }
        }
        return true;
    }

    protected V9_Flow newFlow(TemplateRecord tr, int p, long time, Router router)
    {
        return new IPFIX_Flow(tr, buf, p, time, bootTime());
    }
}
