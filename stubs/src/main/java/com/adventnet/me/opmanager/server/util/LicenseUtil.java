/*
 * Stand-in for the host's licence type: with no licence the type is "Free", which no edition
 * check accepts. Only a test's own call may set another.
 */
package com.adventnet.me.opmanager.server.util;

public class LicenseUtil
{
	private static LicenseUtil licenseUtil = null;
	private String licenseType = "Free";

	public static synchronized LicenseUtil getInstance()
	{
		if (licenseUtil == null) {
			licenseUtil = new LicenseUtil();
		}
		return licenseUtil;
	}

	public String getLicenseTypeString()
	{
		return licenseType;
	}

	/** For tests only. */
	public void setLicenseTypeForTest(String licenseType)
	{
		this.licenseType = licenseType;
	}
}
