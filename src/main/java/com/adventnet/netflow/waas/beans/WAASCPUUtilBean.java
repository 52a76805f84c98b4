package com.adventnet.netflow.waas.beans;

/**
 * CPU use of a device over one interval.
 */
public class WAASCPUUtilBean {
	private String starttime;
	private String endtime;
	/**
	 * Not stored itself; it only picks the 5Min, Hourly or Daily table, as it does for traffic.
	 */
	private String frequency;
	private String cpuUtil;

	public String getStarttime() { return starttime; }
	public void setStarttime(String starttime) { this.starttime = starttime; }

	public String getEndtime() { return endtime; }
	public void setEndtime(String endtime) { this.endtime = endtime; }

	public String getFrequency() { return frequency; }
	public void setFrequency(String frequency) { this.frequency = frequency; }

	public String getCpuUtil() { return cpuUtil; }
	public void setCpuUtil(String cpuUtil) { this.cpuUtil = cpuUtil; }
}
