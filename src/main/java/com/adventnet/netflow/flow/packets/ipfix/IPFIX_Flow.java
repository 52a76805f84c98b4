/*
 * Adds nothing to V9_Flow, so the template, buffer, offset and both times go straight to the v9
 * decoding, while IPFIX records still get a type of their own.
 */
package com.adventnet.netflow.flow.packets.ipfix;

import com.adventnet.netflow.flow.packets.TemplateRecord;
import com.adventnet.netflow.flow.packets.V9_Flow;

/**
 * One IPFIX data record with its template; the IPFIX information elements below 128 are the v9
 * field types, so it reads its fields as a v9 record does.
 */
public class IPFIX_Flow extends V9_Flow
{
    public IPFIX_Flow(TemplateRecord template, byte[] data, int offset, long flowTime, long bootTime)
    {
        super(template, data, offset, flowTime, bootTime);
    }
}
