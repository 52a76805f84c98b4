/*
 * Takes the address bytes at the field's place and formats them through Address; a template
 * without the field gives the column default instead.
 */
package com.adventnet.netflow.meta;

import com.adventnet.netflow.flow.packets.V9_Flow;
import com.adventnet.netflow.flow.struct.Address;

/**
 * An address field as dotted (IPv4) or colon (IPv6) text, the form PostgreSQL inet columns take.
 */
public class InetAddrStringizer extends LongDataStringizer
{
    public String getValue(long[] index, String defVal, V9_Flow flow)
    {
        return index == null ? defVal : new Address(flow.getBytes(index)).getInetAddrStr();
    }
}
