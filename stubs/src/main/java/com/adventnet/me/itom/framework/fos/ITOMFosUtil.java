/*
 * Stand-in for the host's failover helper: without a failover pair there is no shared storage, so
 * the shared path is the server's home folder (ending with a separator).
 */
package com.adventnet.me.itom.framework.fos;

import java.io.File;

public class ITOMFosUtil
{
	private static ITOMFosUtil fosUtil = null;

	public static synchronized ITOMFosUtil getInstance()
	{
		if (fosUtil == null) {
			fosUtil = new ITOMFosUtil();
		}
		return fosUtil;
	}

	public String getSharedPathOrHomeDir()
	{
		return System.getProperty("server.home", ".") + File.separator;
	}
}
