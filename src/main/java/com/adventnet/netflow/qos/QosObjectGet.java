/*
 * Walks three QoS object columns, one triple per object index, and after the last chunk builds the
 * policy tree into the ServicePolicy from setServicePolicy, then reports updateQos(true); a walk
 * error reports false instead. Both setters must run before the walk.
 */
package com.adventnet.netflow.qos;

import com.adventnet.netflow.flow.util.Router;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/*
* Walks the QoS objects of one service policy and builds its classes, match statements and
* child policies
*/

public class QosObjectGet extends BulkGet
{
    // cbQosConfigIndex, cbQosObjectsType, cbQosParentObjectsIndex
    public static String[] qosObjects = {"1.3.6.1.4.1.9.9.166.1.5.1.1.2", "1.3.6.1.4.1.9.9.166.1.5.1.1.3", "1.3.6.1.4.1.9.9.166.1.5.1.1.4"};

    private static final long POLICYMAP = 1;
    private static final long CLASSMAP = 2;
    private static final long MATCHSTATEMENT = 3;

    private ServicePolicy servicePolicy;
    private GetAllQos getAllQos;
    // object index -> config index, type, parent object index
    private Map<Long,long[]> objects = new LinkedHashMap();

    public QosObjectGet(Router router, String[] oid)
    {
        super(router, oid);
    }

    public void setServicePolicy(ServicePolicy servicePolicy)
    {
        this.servicePolicy = servicePolicy;
    }

    public void setUpdateInstance(GetAllQos getAllQos)
    {
        this.getAllQos = getAllQos;
    }

    protected String isReqFr()
    {
        return "QosObjectGet";
    }

    protected void processData(Vector v)
    {
        // Varbinds come in rows of three, one per column, so six varbinds give two objects, and a
        // trailing partial row is dropped.
        for(int i = 0; i + 2 < v.size(); i += 3)
        {
            String oid = ((SnmpVarBind)v.get(i)).getObjectID().toString();
            long[] object = new long[3];
            for(int j = 0; j < 3; j++)
            {
                object[j] = Long.parseLong(((SnmpVarBind)v.get(i + j)).getVariable().toString());
            }
            // The object index is the last component of the first column's OID, so an OID ending
            // in .1057 stores object 1057.
            objects.put(Long.parseLong(oid.substring(oid.lastIndexOf('.') + 1)), object);
        }
        // Chunks accumulate across calls, and the tree is built once, after the final chunk.
        if(isLast)
        {
            buildPolicy();
            getAllQos.updateQos(true);
        }
    }

    protected void processError()
    {
        getAllQos.updateQos(false);
    }

    private void buildPolicy()
    {
        HashMap<Long,ClassMap> classes = new HashMap();
        HashMap<Long,ChildPolicy> children = new HashMap();
        // The first pass only creates classes and child policies, so the second pass can link them
        // whatever order the objects arrived in.
        for(Map.Entry<Long,long[]> e : objects.entrySet())
        {
            long[] o = e.getValue();
            if(o[1] == CLASSMAP)
            {
                classes.put(e.getKey(), new ClassMap(o[0]));
            }
            else if(o[1] == POLICYMAP && o[2] == 0)
            {
                // A policy map whose parent is 0 is the top-level policy, and its config index
                // becomes the ServicePolicy's.
                servicePolicy.setConfigIndex(o[0]);
            }
            else if(o[1] == POLICYMAP)
            {
                children.put(e.getKey(), new ChildPolicy(e.getKey(), o[0]));
            }
        }
        for(Map.Entry<Long,long[]> e : objects.entrySet())
        {
            long[] o = e.getValue();
            ClassMap parentClass = classes.get(o[2]);
            if(o[1] == CLASSMAP)
            {
                ClassMap classMap = classes.get(e.getKey());
                // Every class enters the all-class map; a class under a child policy goes to that
                // child instead of the top-level map.
                servicePolicy.getAllClassHash().put(e.getKey(), classMap);
                ChildPolicy child = children.get(o[2]);
                if(child != null)
                {
                    child.getClassHash().put(e.getKey(), classMap);
                }
                else
                {
                    servicePolicy.getClassHash().put(e.getKey(), classMap);
                }
            }
            else if(o[1] == MATCHSTATEMENT && parentClass != null)
            {
                parentClass.getMatchMap().put(e.getKey(), new MatchMap(o[0]));
            }
            else if(o[1] == POLICYMAP && parentClass != null)
            {
                // A nested policy map is hung on the class above it: object 20 with parent class
                // 10 gives class 10 the child policy made for 20.
                parentClass.setChildPolicy(children.get(e.getKey()));
            }
        }
    }
}
