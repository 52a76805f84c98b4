/* Stand-in for the host's helper: the alarm severity "attention". */
package com.adventnet.me.opmanager.server.util;

public class OpManagerUtil
{
	private static OpManagerUtil opManagerUtil = null;

	public static synchronized OpManagerUtil getInstance()
	{
		if (opManagerUtil == null) {
			opManagerUtil = new OpManagerUtil();
		}
		return opManagerUtil;
	}

	public int getAttentionSeverity()
	{
		return 3;
	}

    public String getBuildNumber()
    {
        return System.getProperty("opmanager.build", "0");
    }

    public int getCriticalSeverity()
    {
        return 1;
    }

    public int getClearSeverity()
    {
        return 5;
    }
}
