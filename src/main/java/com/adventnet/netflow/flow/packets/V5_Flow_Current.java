/*
 * Shifts a flow so it ends now while keeping its length: first 1,000 and last 4,000 give a start
 * of now minus 3,000.
 */
package com.adventnet.netflow.flow.packets;

/**
 * For a router whose clock is off: the flow ends now and keeps the duration its record states.
 */
public class V5_Flow_Current extends AbstractV5_Flow
{
    protected void setTimes(V5_Flow flow, long first, long last)
    {
        long now = System.currentTimeMillis();
        flow.actualFlowEdTime = now;
        flow.actualFlowStTime = now - (last - first);
        flow.flowTime = now;
    }
}
