package com.adventnet.netflow.waas.beans;

/**
 * A device group of the central manager.
 */
public class WAASDeviceGroupBean {
	/**
	 * Becomes GROUP_ID through Long.valueOf, so it must be decimal; storing a group replaces the
	 * stored group with this id.
	 */
	private String id;
	private String groupName;
	private String groupType;
	private String description;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }

	public String getGroupName() { return groupName; }
	public void setGroupName(String groupName) { this.groupName = groupName; }

	public String getGroupType() { return groupType; }
	public void setGroupType(String groupType) { this.groupType = groupType; }

	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
}
