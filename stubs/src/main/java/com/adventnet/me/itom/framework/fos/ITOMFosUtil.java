/*
 * Stand-in for the host's failover-shared storage: no shared path is set up, so the folder the
 * shared files go to is server.home, ending with a separator.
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
