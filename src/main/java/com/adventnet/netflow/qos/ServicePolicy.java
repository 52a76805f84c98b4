/*
 * Holds one service policy: interface id and direction set at construction, config index and name
 * filled in later by QosObjectGet and PolicyNameGet, and two class tables that QosObjectGet fills
 * through the live maps the getters return.
 */
package com.adventnet.netflow.qos;

import java.util.HashMap;
import java.util.Map;

/*
* A service policy applied to one interface of a router, with its classes by object index
*/

public class ServicePolicy
{
    private long interfaceID;
    private long policyDirection;
    /**
     * Stays 0 until QosObjectGet sees the policy map object whose parent is 0.
     */
    private long configIndex;
    /**
     * Null until PolicyNameGet receives a name for this policy's index.
     */
    private String name;

    //top level classes
    private HashMap<Long,ClassMap> classHash = new HashMap();
    //top level and child policy classes
    private HashMap<Long,ClassMap> allClassHash = new HashMap();

    public ServicePolicy(long interfaceID, long policyDirection)
    {
        this.interfaceID = interfaceID;
        this.policyDirection = policyDirection;
    }

    public long getInterfaceID()
    {
        return interfaceID;
    }

    public long getPolicyDirection()
    {
        return policyDirection;
    }

    public long getConfigIndex()
    {
        return configIndex;
    }

    public void setConfigIndex(long configIndex)
    {
        this.configIndex = configIndex;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Map<Long,ClassMap> getClassHash()
    {
        return classHash;
    }

    public Map<Long,ClassMap> getAllClassHash()
    {
        return allClassHash;
    }
}
