package com.adventnet.netflow.waas.beans;

/**
 * One optimized connection through a device.
 */
public class WAASConnectionStatsBean {
	/**
	 * Values are kept as the reply gives them; no property name ends in time, so nothing is parsed
	 * before storing.
	 */
	private String devicename;
	private String peername;
	private String srcip;
	private String srcport;
	private String dstip;
	private String dstport;
	private String appliedpolicy;
	/**
	 * The ratio, duration and byte counts are all kept and returned as text.
	 */
	private String compressratio;
	private String duration;
	private String originalbytes;
	private String optimizedbytes;

	public String getDevicename() { return devicename; }
	public void setDevicename(String devicename) { this.devicename = devicename; }

	public String getPeername() { return peername; }
	public void setPeername(String peername) { this.peername = peername; }

	public String getSrcip() { return srcip; }
	public void setSrcip(String srcip) { this.srcip = srcip; }

	public String getSrcport() { return srcport; }
	public void setSrcport(String srcport) { this.srcport = srcport; }

	public String getDstip() { return dstip; }
	public void setDstip(String dstip) { this.dstip = dstip; }

	public String getDstport() { return dstport; }
	public void setDstport(String dstport) { this.dstport = dstport; }

	public String getAppliedpolicy() { return appliedpolicy; }
	public void setAppliedpolicy(String appliedpolicy) { this.appliedpolicy = appliedpolicy; }

	public String getCompressratio() { return compressratio; }
	public void setCompressratio(String compressratio) { this.compressratio = compressratio; }

	public String getDuration() { return duration; }
	public void setDuration(String duration) { this.duration = duration; }

	public String getOriginalbytes() { return originalbytes; }
	public void setOriginalbytes(String originalbytes) { this.originalbytes = originalbytes; }

	public String getOptimizedbytes() { return optimizedbytes; }
	public void setOptimizedbytes(String optimizedbytes) { this.optimizedbytes = optimizedbytes; }
}
