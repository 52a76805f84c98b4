/*
 * Holds a device's id, IP text and display name, all fixed at construction; getRouterDisp picks
 * the label shown for the device.
 */
package com.adventnet.netflow.utils;

/**
 * A flow exporting device: id, address and display name.
 */
public class RouterBean
{
    private Long routerID;
    private String routerIP;
    private String displayName;

    public RouterBean(Long routerID, String routerIP, String displayName)
    {
        this.routerID = routerID;
        this.routerIP = routerIP;
        this.displayName = displayName;
    }

    public Long getRouterID()
    {
        return routerID;
    }

    public String getRouterIP()
    {
        return routerIP;
    }

    /**
     * Its display name, or its address when it has none.
     */
    public String getRouterDisp()
    {
        return displayName != null && displayName.length() > 0 ? displayName : routerIP;
    }
}
