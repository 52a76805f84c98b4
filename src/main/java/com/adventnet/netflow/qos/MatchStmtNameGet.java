/*
 * Names match statements from the SNMP reply: for each config index, setName takes the match
 * object indices listed per policy and searches every class of that policy, since a match
 * statement is keyed by its own object index inside whichever class holds it.
 */
package com.adventnet.netflow.qos;

import com.adventnet.netflow.flow.util.Router;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
* Gets the match statement names; each goes to every match statement of its config index
*/

public class MatchStmtNameGet extends MultiVarBindGet
{
    // cbQosMatchStmtName, followed by the config index
    public static String matchNameOID = "1.3.6.1.4.1.9.9.166.1.8.1.1.1.";

    // config index -> policy index -> match object indices
    private Map<Long,HashMap> configToMatch;

    public MatchStmtNameGet(Router router, String[] oids, Map<Long,HashMap> configToMatch)
    {
        super(router, oids);
        this.configToMatch = configToMatch;
    }

    protected void setName(long configIndex, String name)
    {
        HashMap policyMatchList = configToMatch.get(configIndex);
        for(Object key : policyMatchList.keySet())
        {
            for(Object matchIndex : (ArrayList)policyMatchList.get(key))
            {
                for(ClassMap classMap : servicePolicyHash.get(key).getAllClassHash().values())
                {
                    MatchMap match = classMap.getMatchMap().get(matchIndex);
                    // Classes lacking this index return null and are skipped, so only the class
                    // that holds it is named.
                    if(match != null)
                    {
                        match.setMatchStmtName(name);
                    }
                }
            }
        }
    }
}
