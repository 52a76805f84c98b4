/*
 * Ignores index and defVal and writes the flow's own application id as decimal text, whatever the
 * template holds.
 */
package com.adventnet.netflow.meta;

import com.adventnet.netflow.flow.packets.V9_Flow;

/**
 * The application id of the flow, looked up by its protocol, ports and addresses.
 */
public class AppIdStringizer extends LongDataStringizer
{
    public String getValue(long[] index, String defVal, V9_Flow flow)
    {
        return String.valueOf(flow.getFlowAppID());
    }
}
