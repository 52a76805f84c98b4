/*
 * Renders the getsrcResolvedBy() value of a V9 or IPFIX flow packet as its decimal string through
 * String.valueOf, with one overload for each packet type.
 */
package com.adventnet.netflow.meta;

import com.adventnet.netflow.flow.packets.V9_Flow;
import com.adventnet.netflow.flow.packets.ipfix.IPFIX_Flow;

public class SrcResolvedByStringizer extends LongDataStringizer {
   public String getValue(final long[] index , String defVal , V9_Flow pkt) {
      return String.valueOf(pkt.getsrcResolvedBy());
   }
   public String getValue(final long[] index , String defVal , IPFIX_Flow pkt) {
      return String.valueOf(pkt.getsrcResolvedBy());
   }
}
