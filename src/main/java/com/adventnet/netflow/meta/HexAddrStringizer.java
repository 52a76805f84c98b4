/*
 * A template without the field gives the column default. Otherwise the raw address bytes at index
 * are converted by Util.toHexString.
 */
package com.adventnet.netflow.meta;

import com.adventnet.netflow.flow.packets.V9_Flow;
import com.adventnet.netflow.utils.Util;

/**
 * An address field as hex digits, the form SQL Server binary columns are loaded from.
 */
public class HexAddrStringizer extends LongDataStringizer
{
    public String getValue(long[] index, String defVal, V9_Flow flow)
    {
        return index == null ? defVal : Util.toHexString(flow.getBytes(index));
    }
}
