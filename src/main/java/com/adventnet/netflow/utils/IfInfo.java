/*
 * Keeps one process-wide count of flow interfaces in use, starting at 0, and checks it against the
 * licence limit. Callers ask allowInterface before taking an interface, then call
 * incrementInterfaceCount, and call decrementInterfaceCount when one is removed.
 */
package com.adventnet.netflow.utils;

import com.me.opmanager.server.license.LicenseFrameWorkAPI;

/**
 * The count of flow interfaces in use, against the licence's interface count (module 10).
 */
public class IfInfo
{
    private static IfInfo ifInfo = null;
    private long interfaceCount = 0;

    public static synchronized IfInfo getIfInfoInstance()
    {
        if (ifInfo == null) {
            ifInfo = new IfInfo();
        }
        return ifInfo;
    }

    /**
     * Whether the licence allows one more interface.
     */
    public synchronized boolean allowInterface()
    {
        // The limit is read from the licence on each call; e.g. a limit of 50 with 50 counted
        // gives false.
        return interfaceCount < LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(10);
    }

    public synchronized void incrementInterfaceCount()
    {
        interfaceCount++;
    }

    public synchronized void decrementInterfaceCount()
    {
        // The count never goes below 0, so an extra decrement is ignored.
        if (interfaceCount > 0) {
            interfaceCount--;
        }
    }
}
