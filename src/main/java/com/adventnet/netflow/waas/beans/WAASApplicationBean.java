package com.adventnet.netflow.waas.beans;

/**
 * An application the WAEs monitor.
 */
public class WAASApplicationBean {
	private String appName;

	public String getAppName() { return appName; }
	public void setAppName(String appName) { this.appName = appName; }
}
