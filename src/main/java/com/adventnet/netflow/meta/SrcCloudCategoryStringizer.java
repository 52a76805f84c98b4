/*
 * Returns the flow's source cloud category as the column text for both V9_Flow and IPFIX_Flow
 * records, without using the index or default arguments.
 */
package com.adventnet.netflow.meta;

import com.adventnet.netflow.flow.packets.V9_Flow;
import com.adventnet.netflow.flow.packets.ipfix.IPFIX_Flow;

public class SrcCloudCategoryStringizer extends LongDataStringizer{

    @Override
    public String getValue(long[] index, String defVal, V9_Flow flow) {
        return flow.getSrcCloudCategory();
    }
    
    @Override
    public String getValue (long[] index, String defVal, IPFIX_Flow flow){
        return flow.getSrcCloudCategory();
    }
    
}
