/*
 * Keeps one shared map from router id to the list of interface ids with a service policy;
 * ServicePolicyGet fills it when its walk completes, and callers use the returned map directly.
 */
package com.adventnet.netflow.qos;

import java.util.HashMap;

/*
* Per router id, the interface ids that have a service policy on the device
*/

public class QosPolicyMemory
{
    private static QosPolicyMemory qosPolicyMemory = null;
    private HashMap interfaceList = new HashMap();

    private QosPolicyMemory()
    {
    }

    public static synchronized QosPolicyMemory getInstance()
    {
        if(qosPolicyMemory == null)
        {
            qosPolicyMemory = new QosPolicyMemory();
        }
        return qosPolicyMemory;
    }

    public HashMap getInterfaceList()
    {
        return interfaceList;
    }
}
