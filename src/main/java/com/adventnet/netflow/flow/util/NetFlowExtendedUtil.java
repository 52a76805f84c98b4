package com.adventnet.netflow.flow.util;

/**
 * Device registry helpers of the collector.
 */
public class NetFlowExtendedUtil
{
    /**
     * Set on a probe whose device and interface ids are shifted up by the probe's base id.
     */
    public static boolean isOPMEE_Probe_NFAIDChange = false;
    private static NetFlowExtendedUtil util = null;
    private long probeInterfaceBaseID = 0;

    public static synchronized NetFlowExtendedUtil getInstance()
    {
        if (util == null) {
            util = new NetFlowExtendedUtil();
        }
        return util;
    }

    public long getProbeInterfaceBaseID()
    {
        return probeInterfaceBaseID;
    }

    /**
     * Adds a device (or a cloud region) to the id-to-address map, or removes it.
     */
    public void checkAndUpdateRouterMap(String deviceIP, Long deviceID, boolean isRemove)
    {
        if (isRemove) {
            NetFlowUtil.getIDVSIP().remove(deviceID);
        } else {
            NetFlowUtil.getIDVSIP().put(deviceID, deviceIP);
        }
    }
}
