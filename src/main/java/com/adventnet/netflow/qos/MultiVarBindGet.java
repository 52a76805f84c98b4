/*
 * Base for the SNMP name lookups: collect configures a request from the router and sends one GET
 * for all the OIDs, and the asynchronous reply hands each varbind's last OID component and value
 * to setName. setServicePolicyHash and setUpdateInstance must be called before collect, because
 * the reply handler reads both.
 */
package com.adventnet.netflow.qos;

import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.Router;
import com.adventnet.snmp.beans.ResultEvent;
import com.adventnet.snmp.beans.ResultListener;
import com.adventnet.snmp.beans.SnmpRequestServer;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

/*
* One SNMP GET of many names by config index; each answer is handed to setName, then
* GetAllQos is told whether the request succeeded
*/

public abstract class MultiVarBindGet
{
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow.qos");

    protected Router router;
    private String[] oids;
    protected GetAllQos getAllQos;
    protected Map<Long,ServicePolicy> servicePolicyHash;

    public MultiVarBindGet(Router router, String[] oids)
    {
        this.router = router;
        this.oids = oids;
    }

    public void setUpdateInstance(GetAllQos getAllQos)
    {
        this.getAllQos = getAllQos;
    }

    public void setServicePolicyHash(Map<Long,ServicePolicy> servicePolicyHash)
    {
        this.servicePolicyHash = servicePolicyHash;
    }

    public void collect()
    {
        final SnmpRequestServer requestSvr = new SnmpRequestServer();
        // The target host is looked up in NetFlowExtendedUtil.ridVsmip by router id;
        // router.ipAddress is used only in the log line.
        requestSvr.setTargetHost(NetFlowExtendedUtil.ridVsmip.get(router.id));
        requestSvr.setTargetPort((int)router.snmpPort);
        // A v3 credential wins; otherwise the router's community, timeout and retries are used.
        if(router.v3Credential != null)
        {
            requestSvr.setSnmpVersion(3);
            requestSvr.setPrincipal(router.v3Credential.getUserName());
            requestSvr.setContextName(router.v3Credential.getContextName());
            requestSvr.setTimeout(router.v3Credential.getTimeOut());
            requestSvr.setRetries(router.v3Credential.getRetries());
        }
        else
        {
            requestSvr.setSnmpVersion(1);
            requestSvr.setCommunity(router.community);
            requestSvr.setTimeout((int)router.snmpTimeout);
            requestSvr.setRetries((int)router.snmpRetries);
        }
        requestSvr.setObjectIDList(oids);
        // Timeouts come back as result events, so an unanswered request still reaches the
        // listener.
        requestSvr.setSendTimeoutEvents(true);
        requestSvr.addResultListener(new ResultListener() {
            public void setResult(ResultEvent evt)
            {
                // Freed before parsing, so the resources are released even if setName throws.
                requestSvr.releaseResources();
                // If any check fails, including a nonzero PDU error status, the whole batch is
                // dropped and only logged.
                boolean success = evt.isSuccess() && !evt.isError() && ((SnmpPDU)evt.getResponse()).getErrstat() == 0;
                if(success)
                {
                    Vector varbinds = ((SnmpPDU)evt.getResponse()).getVariableBindings();
                    for(int i = 0; i < varbinds.size(); i++)
                    {
                        SnmpVarBind vb = (SnmpVarBind)varbinds.get(i);
                        String oid = vb.getObjectID().toString();
                        // An OID ending in .42 gives config index 42, with the value's text as the
                        // name.
                        setName(Long.parseLong(oid.substring(oid.lastIndexOf('.') + 1)), vb.getVariable().toString());
                    }
                }
                else
                {
                    nfLogger.fine("MultiVarBindGet: "+router.ipAddress+" : "+evt.getErrorString());
                }
                // Reached on both paths, so GetAllQos counts the request as finished either way.
                getAllQos.updateNotify(success);
            }

            public void setNumericResult(long result)
            {
            }

            public void setStringResult(String result)
            {
            }
        });
        // Returns before the reply arrives; the listener above does the work later.
        requestSvr.sendGetRequestList();
    }

    protected abstract void setName(long configIndex, String name);
}
