package com.adventnet.netflow.waas.beans;

/**
 * One disk of a device.
 */
public class WAASDeviceDiskInfoBean {
	/**
	 * This is the key of the disk map that reports use; of two disks with the same name, the later
	 * one is kept.
	 */
	private String name;
	private String config;
	private String presence;
	private String serialNumber;
	private String size;
	private String status;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getConfig() { return config; }
	public void setConfig(String config) { this.config = config; }

	public String getPresence() { return presence; }
	public void setPresence(String presence) { this.presence = presence; }

	public String getSerialNumber() { return serialNumber; }
	public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }

	public String getSize() { return size; }
	public void setSize(String size) { this.size = size; }

	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
}
