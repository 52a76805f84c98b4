/*
 * Holds one AWS network interface. The interface id, AWS id, DNS name and status are fixed in the
 * constructor. The remaining fields, such as VPC, subnet, region, credential and collection state,
 * are set later through setters.
 */
package com.adventnet.netflow.cloudflow.vpc.beans;

/**
 * One AWS network interface whose flow logs are collected (a row of NetFlow_NetworkInterface).
 */
public class NWInterfaceBean
{
    /**
     * These four are final because they identify the interface. Every other field stays null until
     * its setter is called.
     */
    private final Long interfaceID;
    private final String intfAwsID;
    private final String intfDnsName;
    private final Long intfStatus;
    private Long vpcID;
    private String instanceID;
    private Long subnetID;
    /**
     * Null until set. CloudFlowCollector treats a null state like any non-zero state, so the
     * interface is not queued for polling.
     */
    private Long state;
    /**
     * The key CloudFlowCollector looks up in CloudFlowUtil's credential list to find the
     * interface's polling time. An id with no credential there means the interface is not polled.
     */
    private Long credID;
    private Long collectorStatus;
    /**
     * Region the interface belongs to, null until setRegionID is called.
     */
    private Long regionID;
    private String intfIP;
    private Long aggregationInterval;
    private String flowLogId;

    public NWInterfaceBean(Long interfaceID, String intfAwsID, String intfDnsName, Long intfStatus)
    {
        this.interfaceID = interfaceID;
        this.intfAwsID = intfAwsID;
        this.intfDnsName = intfDnsName;
        this.intfStatus = intfStatus;
    }

    public Long getInterfaceID()
    {
        return interfaceID;
    }

    public String getIntfAwsID()
    {
        return intfAwsID;
    }

    public Long getVPCID()
    {
        return vpcID;
    }

    public void setVPCID(Long vpcID)
    {
        this.vpcID = vpcID;
    }

    public void setInstanceID(String instanceID)
    {
        this.instanceID = instanceID;
    }

    public Long getSunbetID()
    {
        return subnetID;
    }

    public void setSunbetID(Long subnetID)
    {
        this.subnetID = subnetID;
    }

    /**
     * 0 collecting, 2 stopped, 3 removed.
     */
    public Long getState()
    {
        return state;
    }

    public void setState(Long state)
    {
        this.state = state;
    }

    public Long getCredID()
    {
        return credID;
    }

    public void setCredID(Long credID)
    {
        this.credID = credID;
    }

    public void setCollectorStatus(Long collectorStatus)
    {
        this.collectorStatus = collectorStatus;
    }

    public Long getRegionID()
    {
        return regionID;
    }

    public void setRegionID(Long regionID)
    {
        this.regionID = regionID;
    }

    public void setIntfIP(String intfIP)
    {
        this.intfIP = intfIP;
    }

    public void setAggregationInterval(Long aggregationInterval)
    {
        this.aggregationInterval = aggregationInterval;
    }

    public void setFlowLogId(String flowLogId)
    {
        this.flowLogId = flowLogId;
    }
}
