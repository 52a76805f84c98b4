/*
 * Caches the group role ids per device id and lets device updates drop one device's entry so it is
 * read again.
 */
package com.adventnet.netflow.credential;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The user groups' device roles, cached by device.
 */
public class NFACredentialHandler
{
    private static NFACredentialHandler handler = null;
    /**
     * A concurrent map, so device-update threads and reader threads can use it without an outer
     * lock.
     */
    private final ConcurrentHashMap<Long, Long[]> deviceGroupRoles = new ConcurrentHashMap<Long, Long[]>();

    public static synchronized NFACredentialHandler getInstance()
    {
        if (handler == null) {
            handler = new NFACredentialHandler();
        }
        return handler;
    }

    /**
     * Drops the device's cached roles, to be read again after the device changed.
     */
    public void resetUserGroupRoleForDeviceUpdate(Long deviceID)
    {
        // Removing an id that is not cached does nothing.
        deviceGroupRoles.remove(deviceID);
    }
}
