/*
 * Stand-in for the host's product information: the build number comes from the system property
 * opmanager.build (0 when unset).
 */
package com.adventnet.me.opmanager.server.util;

public class OpManagerUtil
{
    private static OpManagerUtil util = null;

    public static synchronized OpManagerUtil getInstance()
    {
        if (util == null) {
            util = new OpManagerUtil();
        }
        return util;
    }

    public String getBuildNumber()
    {
        return System.getProperty("opmanager.build", "0");
    }
}
