/*
 * Stand-in for the host's credential check: finds the SNMP v1/v2c credential by name
 * (CredentialManager, SnmpCredentialDetails, its community kept encrypted under
 * PersistenceInitializer.getCredentialKey()) and asks the device for sysDescr.0 with it through
 * the SNMP API. "true" when the device answers.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.snmp.beans.ResultEvent;
import com.adventnet.snmp.beans.ResultListener;
import com.adventnet.snmp.beans.SnmpRequestServer;
import com.adventnet.snmp.snmp2.SnmpPDU;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

public class CredentialTest
{
	public String checkSnmp(String ip, String credName)
	{
		return checkSnmpWithErrorMsg(ip, credName).getProperty("result");
	}

	/** "result" is "true" or "false"; on "false", "errMsg" says why. */
	public Properties checkSnmpWithErrorMsg(String ip, String credName)
	{
		Properties ret = new Properties();
		ret.setProperty("result", "false");
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("select pgp_sym_decrypt(READCOMMUNITY, ?, 'cipher-algo=aes256'), VERSION, PORT, TIMEOUT, RETRIES from SnmpCredentialDetails join CredentialManager on SnmpCredentialDetails.CREDENTIALID = CredentialManager.CREDENTIALID where CREDENTIALNAME = ?")) {
			ps.setString(1, PersistenceInitializer.getCredentialKey());
			ps.setString(2, credName);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					ret.setProperty("errMsg", "No SNMP credential " + credName);
					return ret;
				}
				SnmpRequestServer server = new SnmpRequestServer();
				server.setTargetHost(ip);
				server.setCommunity(rs.getString(1));
				server.setSnmpVersion(rs.getInt(2));
				server.setTargetPort(rs.getInt(3));
				server.setTimeout(rs.getInt(4));
				server.setRetries(rs.getInt(5));
				server.setObjectIDList(new String[] {"1.3.6.1.2.1.1.1.0"});
				server.setSendTimeoutEvents(true);
				final ResultEvent[] result = new ResultEvent[1];
				final CountDownLatch done = new CountDownLatch(1);
				server.addResultListener(new ResultListener() {
					public void setResult(ResultEvent evt)
					{
						result[0] = evt;
						done.countDown();
					}

					public void setNumericResult(long value)
					{
					}

					public void setStringResult(String value)
					{
					}
				});
				server.sendGetRequestList();
				done.await();
				server.releaseResources();
				SnmpPDU pdu = (SnmpPDU) result[0].getResponse();
				if (pdu != null && pdu.getErrstat() == 0) {
					ret.setProperty("result", "true");
				} else {
					ret.setProperty("errMsg", result[0].getErrorString());
				}
			}
		} catch (Exception e) {
			ret.setProperty("errMsg", String.valueOf(e.getMessage()));
		}
		return ret;
	}
}
