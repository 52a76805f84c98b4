/* Stand-in for the host's SNMP v3 credential: user, context, timeout (seconds) and retries. */
package com.manageengine.opmanager.server.util;

public class SNMPV3Credential
{
	private final String userName;
	private final String contextName;
	private final int timeOut;
	private final int retries;

	public SNMPV3Credential(String userName, String contextName, int timeOut, int retries)
	{
		this.userName = userName;
		this.contextName = contextName;
		this.timeOut = timeOut;
		this.retries = retries;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getContextName()
	{
		return contextName;
	}

	public int getTimeOut()
	{
		return timeOut;
	}

	public int getRetries()
	{
		return retries;
	}
}
