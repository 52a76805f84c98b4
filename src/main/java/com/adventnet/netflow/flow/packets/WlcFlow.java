/*
 * Carries two strings the caller supplies next to the fields that V9_Flow decodes from the record;
 * they are stored once and are then only read back through the getters.
 */
package com.adventnet.netflow.flow.packets;

/**
 * A v9 record exported by a wireless LAN controller, with the controller's router id and the
 * access point it came through.
 */
public class WlcFlow extends V9_Flow
{
    private final String routerID;
    private final String apmacId;

    public WlcFlow(TemplateRecord template, byte[] data, int offset, long flowTime, long bootTime, String routerID, String apmacId)
    {
        super(template, data, offset, flowTime, bootTime);
        // Both ids are kept exactly as given, null included, and are never checked.
        this.routerID = routerID;
        this.apmacId = apmacId;
    }

    public String getRouterID()
    {
        return routerID;
    }

    public String getApmacId()
    {
        return apmacId;
    }
}
