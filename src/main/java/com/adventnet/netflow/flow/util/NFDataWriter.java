package com.adventnet.netflow.flow.util;

import com.adventnet.netflow.utils.RawStrBuilder;

/**
 * A writer of raw rows: the packet handlers save each flow's row to it.
 */
public interface NFDataWriter
{
    void save(RawStrBuilder row);
}
