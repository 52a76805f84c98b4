/*
 * Formats a flow's switched time as a date string through the flow's own formatter.
 */
package com.adventnet.netflow.meta;

import com.adventnet.netflow.flow.packets.V9_Flow;

/**
 * A switched-time field (milliseconds since the exporter booted) as a timestamp; a column
 * without a field takes the flow time.
 */
public class TimeStringizer extends LongDataStringizer
{
    public String getValue(long[] index, String defVal, V9_Flow flow)
    {
        // The field is an offset from boot, so bootTime 1,000,000 plus a field of 2,500 gives
        // 1,002,500.
        long time = index == null ? flow.getFlowTime() : flow.bootTime + flow.getLongValue(index, 0);
        return flow.getDateFormatString(time);
    }
}
