/* Stand-in for the IP-address manager API's answers. */
package com.adventnet.netutils.api.ipam;

public class IPAMAPIConstants
{
	public static final String ERR_INVALID_PARAM = "opu.api.ERR_INVALID_PARAM";
}
