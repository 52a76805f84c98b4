/*
 * Holds the result of a country lookup for one address, including the numeric range that matched.
 */
package com.adventnet.netflow.flow.util;

/**
 * The country an address was found in, with the range that holds it.
 */
public class GeoLocation
{
	private String ipAddress;
	private long ipLong;
	private String locationName;
	private String countryCode;
	private long rangeStart;
	private long rangeEnd;

	public GeoLocation(String ipAddress, long ipLong, String locationName, String countryCode, long rangeStart, long rangeEnd)
	{
		this.ipAddress = ipAddress;
		this.ipLong = ipLong;
		this.locationName = locationName;
		this.countryCode = countryCode;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
	}

	public String getLocationName()
	{
		return locationName;
	}

	public String toString()
	{
		return ipAddress + " " + locationName + " (" + countryCode + ") " + rangeStart + "-" + rangeEnd;
	}
}
