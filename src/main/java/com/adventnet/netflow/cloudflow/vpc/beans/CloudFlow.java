/*
 * Flow record for one cloud VPC flow-log line, filled through setters and read through the Flow
 * accessors. One interface ID is stored and reported as the input or the output interface
 * depending on flowDirection, and the actual start and end time accessors both return flowTime.
 * Fields that flow logs do not carry, such as AS numbers, masks, MAC addresses, TOS and next hop,
 * come back as fixed values. The application ID is computed lazily and cached in app_id, so an
 * instance reused for many flows needs clearObj between them.
 */
package com.adventnet.netflow.cloudflow.vpc.beans;

import com.adventnet.netflow.flow.packets.Flow;
import com.adventnet.netflow.flow.struct.Address;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.sflow.SFLAddress;

import java.util.logging.Logger;

public class CloudFlow extends Flow{ 
	
	private long interfaceID=-1;
	private SFLAddress srcaddr = null; 
	private SFLAddress dstaddr = null; 
	private long startTime;
	private long endTime;
	/**
	 * Stays 99 until set; CloudFlowPacket sets 0 for an ACCEPT action and 1 for anything else.
	 */
	private short trafficType = 99;
	private String logStatus = null;
	/**
	 * 0 means ingress and 1 means egress; it selects which of getInIf and getOutIf reports
	 * interfaceID.
	 */
	private short flowDirection = 0;
	private long srcport = 0; 
	private long dstport = 0; 
	private long tcpFlags = 0;
	private long protocol = 0;
	private long bytes = 0;
	private long packets = 0;
	private boolean isIPV6 = false; 
	long flowTime;
	
    /**
     * Cached application ID; null means it has not yet been computed for the current flow.
     */
    public Long app_id = null;
    private NetFlowCacheMgr cache = null;
    Logger cfLogger = null;
    
    public CloudFlow(){
        this.cache = NetFlowCacheMgr.getSingletonInstance();
     	cfLogger =  Logger.getLogger("com.adventnet.netflow.flow.cloudflow"); 
    }
    
    
    public void setFlowTime(long flowTime) {
        this.flowTime=flowTime;
    }
    @Override
    public long getFlowTime() {
        return flowTime;
    }

	public long getActualFlowStartTime() {
		return flowTime;
	}

	public long getActualFlowEndTime() {
		return flowTime;
	}
	
	public void setInIf(long interfaceID) {
		this.interfaceID=interfaceID;
	}
	/**
	 * For an ingress flow (direction 0) with interfaceID 7 this returns 7 and getOutIf returns -1;
	 * for egress the two results swap.
	 */
	@Override
	public long getInIf() {
		return flowDirection ==0?interfaceID : -1;
	}
	
	@Override
	public long getOutIf() {
		return flowDirection ==1?interfaceID : -1;
	}
	
	public void setSrcAddr(String srcaddr) {
		this.srcaddr=new SFLAddress(srcaddr);
	}

	@Override
	public Address getSrcAddr() {
		return srcaddr;
	}
	
	public void setDstAddr(String dstaddr) {
		this.dstaddr=new SFLAddress(dstaddr);
	}

	@Override
	public Address getDstAddr() {
		return(dstaddr);
	}
	
	public void setSrcPort(long srcport) {
		this.srcport=srcport;
	}
	@Override
	public long getSrcPort() {
		return(srcport);
	}
	
	public void setDstPort(long dstport) {
		this.dstport=dstport;
	}
	@Override
	public long getDstPort() {
		return(dstport);
	}
	
	public void setTcpFlags(long tcpFlags) {
		this.tcpFlags=tcpFlags;
	}
	public long getTcpFlags() {
		return(tcpFlags);
	}
	
	public void setProtocol(long protocol) {
		this.protocol=protocol;
	}
	@Override
	public long getProto() {
		return(protocol);
	}
	
	public void setPackets(long packets) {
		this.packets=packets;
	}
	public long getPackets() {
		return(packets);
	}
	public void setIPV6(boolean isIPV6) {
		this.isIPV6=isIPV6;
	}
	public boolean isIPV6() {
		return(isIPV6);
	}
	public boolean isOutFlow() {
		return(flowDirection == 1);
	}
	
	public void setStartTime(long startTime) {
		this.startTime=startTime;
	}
	public long getStartTime() {
		return(startTime);
	}
	
	public void setFlowDirection(short flowDirection) {
		this.flowDirection=flowDirection;
	}
	public short getFlowDirection() {
		return(flowDirection);
	}
	
	public void setEndTime(long endTime) {
		this.endTime=endTime;
	}
	public long getEndTime() {
		return(endTime);
	}
	
	public void setTrafficType(short trafficType) {
		this.trafficType=trafficType;
	}
	
	@Override
	public short getTrafficType() {
		return(trafficType);
	}
	
	public void setLogStatus(String logStatus) {
		this.logStatus=logStatus;
	}
	public String getLogStatus() {
		return(logStatus);
	}
	
	public void setFlowBytes(long bytes) {
		this.bytes=bytes;
	}

	public long getFlowBytes() {
		return(bytes);
	}
	
	/**
	 * Requires setSrcAddr to have been called, since srcaddr starts null; the same holds for
	 * getDstAddrlong, getSrcCloud, getDstCloud and the hex string accessors with their own
	 * address.
	 */
	public long getSrcAddrlong() {
		return srcaddr.getLongValue();
	}

	public long getDstAddrlong() {
		return dstaddr.getLongValue();
	}
	
	/**
	 * Only the cached application ID is reset; every other field keeps its value until the next
	 * flow's setters overwrite it.
	 */
	public void clearObj (){
		app_id = null;
	}
	@Override
	  public long getSrcASID(){
	    return 0;
	  }

	  @Override
	  public long getDstASID(){
	    return 0;
	  }

	  @Override
	  public long getFlowAppID() {
	  
		// The lookup runs once per flow: the first call sets the inherited port field and asks the
		// cache for an ID from protocol, ports and addresses, and later calls return the cached
		// value until clearObj.
		if (app_id == null) {
	        updatePort();
	        app_id = cache.getAppId(protocol, srcport, dstport, srcaddr, dstaddr);
		}
	    return app_id;
	  }
	  @Override
	  public String getSrcCloud() {
		  return srcaddr.toString();
	  }
	  
	  @Override
	  public String getDstCloud(){
		  return dstaddr.toString();
	  }
	  
	  @Override
	  public String getSrcCloudCategory() {
		  return null;
	  }

	  @Override
	  public String getDstCloudCategory(){
		  return null;
	  }

	  @Override
	  public String getSrcMacAddress(){
		  return null;
	  }

	  @Override
	  public String getDstMacAddress() {
	     return null;
	  }
	  
	  @Override
	  public long getTOS() {
	    return 0L;
	  }
	  
	  public long getSrcAS() {
	    return -1L;
	  }

	  public long getDstAS() {
	    return -1L;
	  }

	  @Override
	  public long getSrcMask() {
	    return 0;
	  }
	  @Override
	  public long getDstMask() {
	    return 0;
	  }

	  @Override
	  public Address getNextHopAddr() {
	    return new SFLAddress();
	  }

	  public long getRouterIPLong() {
		  return 0;
	  }

	  public String getSrcHexStr() {
	    return getSrcAddr().getHexString();	    
	  }
	  public String getDstHexStr() {
	    return getDstAddr().getHexString();
	  }
	  /**
	   * Stores the lower of the two ports in the inherited port field, e.g. source 51000 and
	   * destination 443 give 443.
	   */
	  private void updatePort() {
		    port = srcport < dstport ? srcport : dstport;
		  }
	  
	  @Override
	   public long getsrcResolvedBy() {
		      return 0;
		  }
	    @Override
	    public long getDstResolvedBy() {
			 return 0;
	     }
}
