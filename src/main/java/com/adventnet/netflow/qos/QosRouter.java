/*
 * Bundles one router's id, the policy map it is given, and a map from interface id to policy
 * indices, which setIDToPolicyHash replaces whole.
 */
package com.adventnet.netflow.qos;

import java.util.HashMap;
import java.util.Map;

/*
* The QoS policies found on one router, kept in memory by QosUtil
*/

public class QosRouter
{
    private long routerId;
    private Map<Long,ServicePolicy> servicePolicyHash;
    // interface id -> policy indices
    private HashMap idToPolicyHash = new HashMap();

    public QosRouter(long routerId, Map<Long,ServicePolicy> servicePolicyHash)
    {
        this.routerId = routerId;
        this.servicePolicyHash = servicePolicyHash;
    }

    public void setIDToPolicyHash(HashMap idToPolicyHash)
    {
        this.idToPolicyHash = idToPolicyHash;
    }
}
