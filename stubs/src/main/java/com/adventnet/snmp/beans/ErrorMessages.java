/* Stand-in for the SNMP API's error texts: the names of the SNMP error-status values. */
package com.adventnet.snmp.beans;

import org.snmp4j.PDU;

public class ErrorMessages
{
	public static String getErrorString(int errorStatus)
	{
		return PDU.toErrorStatusText(errorStatus);
	}
}
