/*
 * Holds a policy nested under a class: object and config indices set at construction, a name that
 * PolicyNameGet fills in later, and classes that QosObjectGet adds through the live map
 * getClassHash returns.
 */
package com.adventnet.netflow.qos;

import java.util.HashMap;
import java.util.Map;

/*
* A policy nested under a class map, with its own classes
*/

public class ChildPolicy
{
    private long objectIndex;
    private long configIndex;
    private String childPolicyName;
    /**
     * Keyed by class object index; the same ClassMap objects also sit in the owning
     * ServicePolicy's all-class map.
     */
    private HashMap<Long,ClassMap> classHash = new HashMap();

    public ChildPolicy(long objectIndex, long configIndex)
    {
        this.objectIndex = objectIndex;
        this.configIndex = configIndex;
    }

    public long getObjectIndex()
    {
        return objectIndex;
    }

    public long getConfigIndex()
    {
        return configIndex;
    }

    public String getChildPolicyName()
    {
        return childPolicyName;
    }

    public void setChildPolicyName(String childPolicyName)
    {
        this.childPolicyName = childPolicyName;
    }

    public Map<Long,ClassMap> getClassHash()
    {
        return classHash;
    }
}
