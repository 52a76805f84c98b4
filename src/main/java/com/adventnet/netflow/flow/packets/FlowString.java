/*
 * Turns a flow of each supported kind (v5, sFlow sample, v9, IPFIX, WLC, cloud flow) into one
 * comma-separated raw row appended to the given builder; each database has its own subclass.
 */
package com.adventnet.netflow.flow.packets;

import com.adventnet.netflow.cloudflow.vpc.beans.CloudFlow;
import com.adventnet.netflow.flow.packets.ipfix.IPFIX_Flow;
import com.adventnet.netflow.meta.NFTableDef;
import com.adventnet.netflow.sflow.SFlowSample;
import com.adventnet.netflow.utils.CustomStrBuilder;

/**
 * Builds the comma-separated raw row of a flow in the format of one database; one subclass a
 * database.
 */
public abstract class FlowString
{
    public abstract void getFlowString(V5_Flow flow, CustomStrBuilder sb);

    public abstract void getFlowString(SFlowSample flow, CustomStrBuilder sb);

    /**
     * V9_Packet passes uid -1 and its writer's table definition, and clears sb before each call.
     */
    public abstract void getFlowRecord(V9_Flow flow, long uid, NFTableDef tbl, CustomStrBuilder sb);

    public abstract void getFlowRecord(IPFIX_Flow flow, long uid, NFTableDef tbl, CustomStrBuilder sb);

    public abstract void getFlowRecord(WlcFlow flow, long uid, NFTableDef tbl, CustomStrBuilder sb);

    public abstract void getCloudFlowString(CloudFlow flow, CustomStrBuilder sb);
}
