/*
 * Uses the record's first and last switched times as they are, and counts the flow at its last
 * switched time.
 */
package com.adventnet.netflow.flow.packets;

/**
 * Gives a v5 flow the times its record states: it ends at its last switched time.
 */
public class V5_Flow_Actual extends AbstractV5_Flow
{
    protected void setTimes(V5_Flow flow, long first, long last)
    {
        flow.actualFlowStTime = first;
        flow.actualFlowEdTime = last;
        flow.flowTime = last;
    }
}
