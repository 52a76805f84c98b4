/*
 * Holds one class of a policy: its config index set at construction, a name that ClassNameGet
 * fills in later, match statements that QosObjectGet adds through the live map getMatchMap
 * returns, and an optional child policy that hasChildpolicy reports.
 */
package com.adventnet.netflow.qos;

import java.util.HashMap;
import java.util.Map;

/*
* A class map of a policy, with its match statements and an optional child policy
*/

public class ClassMap
{
    private long configIndex;
    private String className;
    private ChildPolicy childPolicy = null;
    /**
     * Keyed by match object index, which is the key MatchStmtNameGet uses to find an entry.
     */
    private HashMap<Long,MatchMap> matchMap = new HashMap();

    public ClassMap(long configIndex)
    {
        this.configIndex = configIndex;
    }

    public long getConfigIndex()
    {
        return configIndex;
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public boolean hasChildpolicy()
    {
        return childPolicy != null;
    }

    public ChildPolicy getChildPolicy()
    {
        return childPolicy;
    }

    public void setChildPolicy(ChildPolicy childPolicy)
    {
        this.childPolicy = childPolicy;
    }

    public Map<Long,MatchMap> getMatchMap()
    {
        return matchMap;
    }
}
