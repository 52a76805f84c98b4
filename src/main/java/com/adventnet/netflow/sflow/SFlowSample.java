/*
 * Carries one decoded sFlow flow sample as a Flow. Its fields are set from outside and read back
 * through the Flow getters. Counts are scaled by meanSkipCount, so one sample stands for that many
 * packets. The byte volume is halved for routers listed in SFPacket.DOUBLECOUNTTRAFFIC. The
 * application id is looked up once from the shared NetFlowCacheMgr and then kept. A sample is one
 * instant, so start and end time are both flowTime.
 */
package com.adventnet.netflow.sflow;

import com.adventnet.netflow.flow.packets.Flow;
import com.adventnet.netflow.flow.struct.Address;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.ipgrp.IpGroupApi;
import com.adventnet.netflow.utils.Util;

import java.util.logging.Logger;

public class SFlowSample extends Flow{
      // got from the flow sample
    public long getSrcPort () { return srcport; }
    public long getDstPort () { return dstport; }
    public long getProto () { return dcd_ipProtocol; }
    public long getTOS () {return tos;}

    public long getSrcAS () { return src_as; }
    public long getDstAS () { return dst_as; }
    // source address
    public Address getSrcAddr() { return dcd_srcIP; }
    // destination address
    public Address getDstAddr() { return dcd_dstIP; }
    /**
     * dcd_srcIP and dcd_dstIP must be set before calling, since neither is checked for null.
     */
    public long getSrcAddrlong() { return dcd_srcIP.getLongValue(); }
    public long getDstAddrlong() { return dcd_dstIP.getLongValue(); }
    // next hop
    public Address getNextHopAddr() { return nextHop; }
    public long getInIf () { return inputPort; }
    public long getOutIf () { return outputPort; }
    public long getFlowTime () { return flowTime; }
    public long getSrcMask () { return srcMask; }
    public long getDstMask () { return dstMask; }

    /**
     * Returns 0 when no next hop was recorded.
     */
    public Long getNHLong()
    {
        if(nextHop != null)
        {
                    return new Long(nextHop.address.longValue());
        }

        return new Long(0L);
    }

    public Long getTCPFlags()
      {
         return new Long(tcpFlags);
      }
      public long getRouterIPLong()
    {
        return this.routerIP;
    }
    /**
     * Each sample counts as meanSkipCount packets, so a skip count of 512 reports 512.
     */
    public long getPackets()
    {
        return (this.meanSkipCount);
    }
    public long getActualFlowStartTime ()
    {
        return flowTime;
    }
     public long getActualFlowEndTime ()
    {
        return flowTime;
    }
     public long getBootTime ()
    {
        return this.bootTime;
    }
    @Override
     public long getSrcASID()
    {
        return this.srcASID;
    }
    @Override
    public long getDstASID()
    {
        return this.dstASID;
        }
    public boolean isSrcIPV6()
    {
       return dcd_srcIP.isIPV6();
    }
    public boolean isDstIPV6()
    {
       return dcd_dstIP.isIPV6();
    }
    public byte[] getIPV6SrcAddrByte()
    {
        return this.getSrcAddr().getBytes();
    }
    public byte[] getIPV6DstAddrByte()
    {
        return this.getDstAddr().getBytes();
    }
    public String getSrcHexStr()
    {
        return this.getSrcAddr().getHexString();
    }
    public String getDstHexStr()
    {
        return this.getDstAddr().getHexString();
    }
        private NetFlowCacheMgr cache = null;
	Logger sfLogger = null;

	/**
	 * Binds the shared cache used by getFlowAppID.
	 */
	public SFlowSample()
	{
	    this.cache = NetFlowCacheMgr.getSingletonInstance();
		sfLogger = Logger.getLogger("com.adventnet.netflow.flow.sflow");
	}

	public void setGroupID(long id)
	{
	    this.groupID = id;
	}
    public void setFlowTime(long time)
    {
        this.flowTime = time ;
    }
    /**
     * Has the same effect as setFlowTime.
     */
    public void updateFlowTime(long flowTim)
    {
        this.flowTime =  flowTim;
    }
    /**
     * Volume is the sampled packet size times the skip count, e.g. 1500 × 512 = 768000. If the
     * router's address string is in DOUBLECOUNTTRAFFIC, integer division halves it to 384000.
     */
    public Long getFlowVolume()
    {
        Long flowVolume = new Long(sampledPacketSize) * meanSkipCount;
		sfLogger.finer ("Flowvoulme for ip = " + routerIP + " before is " + flowVolume);
        if(SFPacket.DOUBLECOUNTTRAFFIC.contains(IpGroupApi.getInstance().getAddressString(routerIP)))
        {
           flowVolume = new Long(flowVolume / 2);
		   sfLogger.finer ("Flowvoulme for ip = " + routerIP + " is " + flowVolume);
        }

	    sfLogger.finer ("final flow value = " + flowVolume);
        return flowVolume;
    }

    public Long app_id = null;

    public long dropEvents;
    public long samplePool;
    public long meanSkipCount;
    long sampledPacketSize;
    long headerProtocol;
    long stripped;
    boolean gotIPV4;
    long offsetToIPV4;
    boolean gotIPV6;
    long offsetToIPV6;
    public long srcport;
    public long dstport;
    public long dcd_ipProtocol;
    public long tos;
    public long ttl;
    SFLAddress dcd_srcIP;
    SFLAddress dcd_dstIP;
    SFLAddress nextHop;
    public long srcMask;
    public long dstMask;
    public long tcpFlags;
    long ip_fragmentOffset;
    long udp_pduLen;
    long inputPortFormat;
    long outputPortFormat;
    public long inputPort;
    public long outputPort;
    long samplesGenerated;
    long ds_index;
    long ds_class;

    long eth_len;
    long eth_type;

    /**
     * Computed on the first call and cached in app_id. Later changes to protocol, ports or
     * addresses are ignored unless app_id is set back to null.
     */
    @Override
    public long getFlowAppID()
    {
        if(app_id == null)
        {
            this.updatePort();
            this.app_id = this.cache.getAppId((long)this.dcd_ipProtocol, this.srcport, this.dstport, this.dcd_srcIP, this.dcd_dstIP);
        }
        return this.app_id;
    }

    // The lower of the two ports is taken as the flow port
    private void updatePort() {
        // For example, source 51000 and destination 443 give 443, and equal ports give that port.
        this.port = (long)(srcport < dstport ? srcport : dstport);
    }

    byte[] eth_src;
    byte[] eth_dst;
    /**
     * Stay "NA--" until a set...MacAddress method stores the raw bytes and the formatted string
     * together.
     */
    String src_mac_addr = "NA--";
    String dst_mac_addr = "NA--";

    long in_vlan;
    long in_priority ;
    long out_vlan;
    long out_priority ;
    long extended_data_tag;
    SFLAddress bgp_nextHop;
    long my_as;
    /**
     * -1 until an AS number is filled in.
     */
    public long src_as = -1;
    public long dst_as = -1;
    long src_peer_as;
    long dst_peer_as;
    long communities_len ;
    byte[] communities ;
    long localpref;
    long src_user_charset ;
    long dst_user_charset ;
    long src_user_len;
    long dst_user_len;

    byte[] src_user;

    byte[] dst_user;

    long url_direction ;
    long url_len ;
    long host_len ;
    String url ;
    String host ;

    SFLAddress mpls_nextHop;
    String mplsLabelStack;
    long tunnel_id;
    long tunnel_cos;
    String tunnel_name = null ;
    long vll_vc_id ;
    long vc_cos ;
    String vc_name;

    String vlan_tunnel = null;

    SFLAddress nat_src;
    SFLAddress nat_dst;

    long flowTime;
    long groupID;

    long sysUpTime = 0;
    long routerIP;
    long bootTime;

    public long srcASID;
    public long dstASID;

    //SPECIFIC CLOUD Properties
    public String src_cloud;
    public String dst_cloud;
    public String src_cloud_cat;
    public String dst_cloud_cat;
    public long src_resolved_by  = 0L;
    public long dst_resolved_by = 0L;
    public String getSrcCloud() { return src_cloud; }
    public String getDstCloud() { return dst_cloud; }
    public String getSrcCloudCategory() { return src_cloud_cat; }
    public String getDstCloudCategory() { return dst_cloud_cat; }

    public String getSrcMacAddress(){ return src_mac_addr; }
    public String getDstMacAddress(){ return dst_mac_addr; }
	
    public void setSrcMacAddress(byte []eth_src) { this.eth_src = eth_src; src_mac_addr = Util.getMACStr(this.eth_src); }
    public void setDstMacAddress(byte []eth_dst) { this.eth_dst = eth_dst; dst_mac_addr = Util.getMACStr(this.eth_dst); }
    public short getTrafficType() {
        return   99;
    }

        public long getsrcResolvedBy(){
            return this.src_resolved_by;
        }
        public long getDstResolvedBy(){
            return this.dst_resolved_by;
        }
        
}
