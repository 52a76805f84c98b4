/*
 * Callers pick an overload by what they have: a uid and a flow for a whole row, or a field place,
 * a default and a flow for one column. IPFIX flows have a separate overload of their own.
 */
package com.adventnet.netflow.meta;

import com.adventnet.netflow.flow.packets.V9_Flow;
import com.adventnet.netflow.flow.packets.ipfix.IPFIX_Flow;

/**
 * Turns a template-based flow record into raw-row text: a whole row for a table that names one
 * formatizer, or one column's value from the place of its template field.
 */
public interface NFDataFormatizer
{
    String getValue(long uid, V9_Flow flow);

    String getValue(long[] index, String defVal, V9_Flow flow);

    String getValue(long[] index, String defVal, IPFIX_Flow flow);
}
