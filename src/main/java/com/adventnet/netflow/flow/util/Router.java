package com.adventnet.netflow.flow.util;

/**
 * A flow exporter (a row of NetFlow_Router): its id, its flow type and whether it is a wireless
 * LAN controller.
 */
public class Router
{
    public long id;
    public long flowType = 0;
    public boolean isWLCrouter = false;

    public Router(long id)
    {
        this.id = id;
    }

    public boolean isWLCRouter()
    {
        return isWLCrouter;
    }
}
