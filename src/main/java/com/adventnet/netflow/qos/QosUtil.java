/*
 * Holds a single shared table of QosRouter objects by router id; adding under an existing id
 * replaces the earlier router, and a ConcurrentHashMap lets threads add and remove without further
 * locking.
 */
package com.adventnet.netflow.qos;

import java.util.concurrent.ConcurrentHashMap;

/*
* The routers whose QoS policies are known, by router id
*/

public class QosUtil
{
    private static QosUtil qosUtil = null;
    private ConcurrentHashMap<Long,QosRouter> qosRouterHash = new ConcurrentHashMap();

    private QosUtil()
    {
    }

    public static synchronized QosUtil getInstance()
    {
        if(qosUtil == null)
        {
            qosUtil = new QosUtil();
        }
        return qosUtil;
    }

    public void addQosRouter(long routerId, QosRouter qosRouter)
    {
        qosRouterHash.put(routerId, qosRouter);
    }

    public void removeQosRouter(long routerId)
    {
        qosRouterHash.remove(routerId);
    }
}
