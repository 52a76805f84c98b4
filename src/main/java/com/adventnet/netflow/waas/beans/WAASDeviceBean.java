package com.adventnet.netflow.waas.beans;

/**
 * A device the central manager knows (a WAE, or the central manager itself).
 */
public class WAASDeviceBean {
	/**
	 * Not one of DEVICE_PROPS: it becomes DEVICE_ID through Long.valueOf, so it must be decimal
	 * digits, and a stored device with the same id is replaced.
	 */
	private String id;
	/**
	 * Reports look devices up by this name, and the traffic, disk and connection queries join on
	 * it.
	 */
	private String name;
	private String hostName;
	/**
	 * Matched by equal text to a flow device's ROUTER_IP to link a WAE with that flow device.
	 */
	private String ipaddress;
	private String location;
	private String macaddress;
	private String model;
	private String role;
	private String softwareVersion;
	private String status;
	/**
	 * Compared without case against the WAE or CM filter; hostName and type cannot be searched.
	 */
	private String type;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getHostName() { return hostName; }
	public void setHostName(String hostName) { this.hostName = hostName; }

	public String getIpaddress() { return ipaddress; }
	public void setIpaddress(String ipaddress) { this.ipaddress = ipaddress; }

	public String getLocation() { return location; }
	public void setLocation(String location) { this.location = location; }

	public String getMacaddress() { return macaddress; }
	public void setMacaddress(String macaddress) { this.macaddress = macaddress; }

	public String getModel() { return model; }
	public void setModel(String model) { this.model = model; }

	public String getRole() { return role; }
	public void setRole(String role) { this.role = role; }

	public String getSoftwareVersion() { return softwareVersion; }
	public void setSoftwareVersion(String softwareVersion) { this.softwareVersion = softwareVersion; }

	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
}
