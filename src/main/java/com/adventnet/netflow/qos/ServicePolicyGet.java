/*
 * Walks the router's policy direction and ifIndex columns, making a ServicePolicy per policy index
 * on interfaces the router already knows and grouping policy indices by interface id. After the
 * last chunk it stores the interface ids in QosPolicyMemory and passes itself to
 * GetAllQos.updateService; an error passes itself with whatever was gathered so far.
 * setUpdateInstance must be called before the walk.
 */
package com.adventnet.netflow.qos;

import com.adventnet.netflow.flow.util.Router;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.manageengine.opmanager.server.util.SNMPV3Credential;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/*
* Walks the service policy table of a router and hands the policies to GetAllQos
*/

public class ServicePolicyGet extends BulkGet
{
    // cbQosPolicyDirection, cbQosIfIndex
    public static String[] servicePolicyOIDs = {"1.3.6.1.4.1.9.9.166.1.1.1.1.3", "1.3.6.1.4.1.9.9.166.1.1.1.1.4"};

    private GetAllQos getAllQos;
    private Map<Long,ServicePolicy> serviceHash = new HashMap();
    // interface id -> policy indices
    private HashMap idToPolicyHash = new HashMap();

    public ServicePolicyGet(Router router)
    {
        super(router, servicePolicyOIDs);
    }

    public ServicePolicyGet(Router router, String community, long port)
    {
        super(router, servicePolicyOIDs, community, port);
    }

    public ServicePolicyGet(Router router, String community, long port, SNMPV3Credential v3Credential)
    {
        super(router, servicePolicyOIDs, community, port, v3Credential);
    }

    public void setUpdateInstance(GetAllQos getAllQos)
    {
        this.getAllQos = getAllQos;
    }

    public Map<Long,ServicePolicy> getServiceHash()
    {
        return serviceHash;
    }

    public HashMap getIDToPolicyHash()
    {
        return idToPolicyHash;
    }

    protected String isReqFr()
    {
        return "ServicePolicyGet";
    }

    protected void processData(Vector v)
    {
        // rows of direction and ifIndex, the policy index ends the OID
        for(int i = 0; i + 1 < v.size(); i += 2)
        {
            String oid = ((SnmpVarBind)v.get(i)).getObjectID().toString();
            long policyIndex = Long.parseLong(oid.substring(oid.lastIndexOf('.') + 1));
            long direction = Long.parseLong(((SnmpVarBind)v.get(i)).getVariable().toString());
            // router.ifHash maps the device ifIndex to the interface id, so ifIndex 3 stored as 57
            // gives 57.
            Long interfaceID = (Long)router.ifHash.get(Long.valueOf(((SnmpVarBind)v.get(i + 1)).getVariable().toString()));
            // only the interfaces known for the router
            if(interfaceID == null)
            {
                continue;
            }
            // A repeated policy index replaces the earlier policy, yet it is listed again under
            // its interface.
            serviceHash.put(policyIndex, new ServicePolicy(interfaceID, direction));
            ArrayList policies = (ArrayList)idToPolicyHash.get(interfaceID);
            if(policies == null)
            {
                policies = new ArrayList();
                idToPolicyHash.put(interfaceID, policies);
            }
            policies.add(policyIndex);
        }
        if(isLast)
        {
            // A copy of the keys is stored, so later changes here do not reach QosPolicyMemory;
            // any earlier list for this router is replaced.
            QosPolicyMemory.getInstance().getInterfaceList().put(router.id, new ArrayList(idToPolicyHash.keySet()));
            getAllQos.updateService(this);
        }
    }

    protected void processError()
    {
        // Policies from chunks already handled stay in serviceHash and reach GetAllQos.
        getAllQos.updateService(this);
    }
}
