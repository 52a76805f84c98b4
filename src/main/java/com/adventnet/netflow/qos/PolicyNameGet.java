/*
 * Names policies from the SNMP reply: setName walks the keys listed for a config index and names
 * the top-level policy stored under each key or, if there is none, every child policy whose object
 * index equals that key.
 */
package com.adventnet.netflow.qos;

import com.adventnet.netflow.flow.util.Router;

import java.util.ArrayList;
import java.util.Map;

/*
* Gets the policy map names; each goes to every policy and child policy of its config index
*/

public class PolicyNameGet extends MultiVarBindGet
{
    // cbQosPolicyMapName, followed by the config index
    public static String policyNameOID = "1.3.6.1.4.1.9.9.166.1.6.1.1.1.";

    private Map<Long,ArrayList> configToPolicy;

    public PolicyNameGet(Router router, String[] oids, Map<Long,ArrayList> configToPolicy)
    {
        super(router, oids);
        this.configToPolicy = configToPolicy;
    }

    protected void setName(long configIndex, String name)
    {
        // a key is a policy index, or the object index of a child policy
        for(Object key : configToPolicy.get(configIndex))
        {
            ServicePolicy policy = servicePolicyHash.get(key);
            if(policy != null)
            {
                policy.setName(name);
                // A key found among the top-level policies is not also looked for as a child
                // index.
                continue;
            }
            // Child policies are reachable only through their class maps, so every class of every
            // policy is scanned.
            for(ServicePolicy servicePolicy : servicePolicyHash.values())
            {
                for(ClassMap classMap : servicePolicy.getAllClassHash().values())
                {
                    if(classMap.hasChildpolicy() && key.equals(classMap.getChildPolicy().getObjectIndex()))
                    {
                        classMap.getChildPolicy().setChildPolicyName(name);
                    }
                }
            }
        }
    }
}
