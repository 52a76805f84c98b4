/*
 * Writes the flow's output interface as decimal text, so the column is filled whatever fields the
 * template carries.
 */
package com.adventnet.netflow.meta;

import com.adventnet.netflow.flow.packets.V9_Flow;

/**
 * The id of the flow's output interface, which the collector gave it from the record's ifIndex.
 * index and defVal are not used.
 */
public class DstIfStringizer extends LongDataStringizer
{
    public String getValue(long[] index, String defVal, V9_Flow flow)
    {
        return String.valueOf(flow.getOutIf());
    }
}
