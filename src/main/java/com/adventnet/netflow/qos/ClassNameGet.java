/*
 * Names classes from the SNMP reply: for each config index, setName takes the class object indices
 * listed per policy index and sets the name on each such class in that policy's all-class map.
 */
package com.adventnet.netflow.qos;

import com.adventnet.netflow.flow.util.Router;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
* Gets the class map names; each goes to every class of its config index
*/

public class ClassNameGet extends MultiVarBindGet
{
    // cbQosCMName, followed by the config index
    public static String classNameOID = "1.3.6.1.4.1.9.9.166.1.7.1.1.1.";

    // config index -> policy index -> class object indices
    private Map<Long,HashMap> configToClass;

    public ClassNameGet(Router router, String[] oids, Map<Long,HashMap> configToClass)
    {
        super(router, oids);
        this.configToClass = configToClass;
    }

    protected void setName(long configIndex, String name)
    {
        HashMap policyClassList = configToClass.get(configIndex);
        // One class map config can appear under several policies and object indices, so each copy
        // gets the same name.
        for(Object key : policyClassList.keySet())
        {
            for(Object classIndex : (ArrayList)policyClassList.get(key))
            {
                servicePolicyHash.get(key).getAllClassHash().get(classIndex).setClassName(name);
            }
        }
    }
}
