/*
 * Stand-in for the SNMP API's request bean, handing on to SNMP4J: it sends GET and GETBULK
 * requests for its object-ID list to its target (version 0 = v1, 1 = v2c with the community,
 * 3 = v3 with the principal and context name, no authentication) and hands each result to its
 * listeners. All beans share one SNMP4J session, so results arrive one at a time on its thread.
 * Timeout is in seconds. The system property "netflow.snmp.agent" (host:port) sends every
 * request to that address instead (the stand-in agent on this machine).
 */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.SnmpPDU;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpRequestServer
{
	private static Snmp session = null;

	private final List<ResultListener> listeners = new CopyOnWriteArrayList<ResultListener>();
	private String host;
	private int port = 161;
	private int version = 0;
	private String community = "public";
	private String principal;
	private String contextName = "";
	private int timeout = 5;
	private int retries = 0;
	private int maxRepetitions = 10;
	private int nonRepeaters = 0;
	private boolean sendTimeoutEvents = false;
	private boolean v3DatabaseFlag = false;
	private String[] oids = new String[0];

	private static synchronized Snmp getSession() throws IOException
	{
		if (session == null) {
			SecurityModels.getInstance().addSecurityModel(new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0));
			session = new Snmp(new DefaultUdpTransportMapping());
			session.listen();
		}
		return session;
	}

	public void setTargetHost(String host)
	{
		this.host = host;
	}

	public void setTargetPort(int port)
	{
		this.port = port;
	}

	public void setSnmpVersion(int version)
	{
		this.version = version;
	}

	public void setCommunity(String community)
	{
		this.community = community;
	}

	public void setPrincipal(String principal)
	{
		this.principal = principal;
	}

	public void setContextName(String contextName)
	{
		this.contextName = contextName;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public void setRetries(int retries)
	{
		this.retries = retries;
	}

	public void setMaxRepetitions(int maxRepetitions)
	{
		this.maxRepetitions = maxRepetitions;
	}

	public int getMaxRepetitions()
	{
		return maxRepetitions;
	}

	public void setNonRepeaters(int nonRepeaters)
	{
		this.nonRepeaters = nonRepeaters;
	}

	public void setObjectIDList(String[] oids)
	{
		this.oids = oids;
	}

	public void setSendTimeoutEvents(boolean sendTimeoutEvents)
	{
		this.sendTimeoutEvents = sendTimeoutEvents;
	}

	/** Whether v3 user keys come from the database given to initJdbcParams (kept, not read here). */
	public void setV3DatabaseFlag(boolean v3DatabaseFlag)
	{
		this.v3DatabaseFlag = v3DatabaseFlag;
	}

	public boolean isV3DatabaseFlag()
	{
		return v3DatabaseFlag;
	}

	/**
	 * The body is empty in this stub, so the driver, URL, user and password are dropped and no
	 * database connection is made, whereas the library's request bean uses them to open the
	 * database it reads SNMP v3 user entries from.
	 */
	public void initJdbcParams(String driver, String url, String user, String password)
	{
	}

	/**
	 * The flag is ignored in this stub, so nothing extra is printed, whereas the library's bean
	 * turns its debug output of requests and responses on or off.
	 */
	public void setDebug(boolean debug)
	{
	}

	public void setErrorFlagEnable(boolean enable)
	{
	}

	public void addResultListener(ResultListener listener)
	{
		listeners.add(listener);
	}

	public void sendGetBulkRequestList()
	{
		send(PDU.GETBULK);
	}

	public void sendGetRequestList()
	{
		send(PDU.GET);
	}

	public void releaseResources()
	{
		listeners.clear();
	}

	private void send(int type)
	{
		try {
			Snmp snmp = getSession();
			String agent = System.getProperty("netflow.snmp.agent");
			Address address = GenericAddress.parse("udp:" + (agent != null ? agent.replace(':', '/') : host + "/" + port));
			AbstractTarget<Address> target;
			PDU pdu;
			if (version == 3) {
				snmp.getUSM().addUser(new UsmUser(new OctetString(principal), null, null, null, null));
				target = new UserTarget<Address>(address, new OctetString(principal), new byte[0], SecurityLevel.NOAUTH_NOPRIV);
				pdu = new ScopedPDU();
				((ScopedPDU) pdu).setContextName(new OctetString(contextName));
			} else {
				target = new CommunityTarget<Address>(address, new OctetString(community));
				target.setVersion(version == 0 ? SnmpConstants.version1 : SnmpConstants.version2c);
				pdu = new PDU();
			}
			target.setTimeout(timeout * 1000L);
			target.setRetries(retries);
			pdu.setType(type);
			if (type == PDU.GETBULK) {
				pdu.setMaxRepetitions(maxRepetitions);
				pdu.setNonRepeaters(nonRepeaters);
			}
			for (String oid : oids) {
				pdu.add(new VariableBinding(new OID(oid)));
			}
			snmp.send(pdu, target, null, new ResponseListener() {
				public <A extends Address> void onResponse(ResponseEvent<A> event)
				{
					((Snmp) event.getSource()).cancel(event.getRequest(), this);
					if (event.getResponse() == null && event.getError() == null && !sendTimeoutEvents) {
						return;
					}
					Exception error = event.getError();
					deliver(new ResultEvent(event.getResponse() == null ? null : new SnmpPDU(event.getResponse()), error));
				}
			});
		} catch (Exception e) {
			deliver(new ResultEvent(null, e));
		}
	}

	private void deliver(ResultEvent evt)
	{
		for (ResultListener listener : listeners) {
			listener.setResult(evt);
		}
	}
}
