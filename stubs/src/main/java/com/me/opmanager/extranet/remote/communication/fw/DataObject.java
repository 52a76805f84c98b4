/* Stand-in for the probe-to-central message: its values and the region it is sent for. */
package com.me.opmanager.extranet.remote.communication.fw;

import java.util.HashMap;
import java.util.Map;

public class DataObject
{
    private final Map<String, Object> values = new HashMap<String, Object>();
    private Object regionID = null;

    DataObject(Map<String, Object> values)
    {
        this.values.putAll(values);
    }

    public void setRegionID(Object regionID)
    {
        this.regionID = regionID;
    }
}
