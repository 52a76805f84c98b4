/*
 * Stand-in for a probe's channel to its central server, which is not rebuilt: this install is no
 * probe, so it has region 0 and the messages handed to it are kept in memory, unsent.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NOCServerCommAPI
{
    private static NOCServerCommAPI api = null;
    private final List<DataObject> unsent = new CopyOnWriteArrayList<DataObject>();

    public static synchronized NOCServerCommAPI getInstance()
    {
        if (api == null) {
            api = new NOCServerCommAPI();
        }
        return api;
    }

    public long getRegionID()
    {
        return 0;
    }

    public void sendData(DataObject data, int operation, int priority)
    {
        unsent.add(data);
    }
}
