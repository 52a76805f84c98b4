/*
 * A base formatizer whose per-column method reads the field at index as a long, with a null index
 * standing for a template that lacks the field. The IPFIX overload reuses the V9 path by passing
 * its flow on as a V9_Flow.
 */
package com.adventnet.netflow.meta;

import com.adventnet.netflow.flow.packets.V9_Flow;
import com.adventnet.netflow.flow.packets.ipfix.IPFIX_Flow;

/**
 * A numeric template field as decimal text; the column's default when the template lacks the
 * field. The column formatizers that take their value from the flow itself extend it.
 */
public class LongDataStringizer implements NFDataFormatizer
{
    /**
     * The uid and then every field of the record, each as its number.
     */
    public String getValue(long uid, V9_Flow flow)
    {
        StringBuilder row = new StringBuilder(String.valueOf(uid));
        // Fields follow the template's order and are separated by commas; for example, uid 7 with
        // two fields holding 6 and 443 gives "7,6,443".
        for (long type : flow.getTemplate().getFieldTypes()) {
            row.append(',').append(flow.getLongValue(flow.getTemplate().getFieldInfo(type), 0));
        }
        return row.toString();
    }

    public String getValue(long[] index, String defVal, V9_Flow flow)
    {
        return index == null ? defVal : String.valueOf(flow.getLongValue(index, 0));
    }

    public String getValue(long[] index, String defVal, IPFIX_Flow flow)
    {
        // The cast selects the V9 overload, so a subclass that overrides only that one also covers
        // IPFIX flows.
        return getValue(index, defVal, (V9_Flow) flow);
    }
}
