/*
 * Assigns an SNMP credential to a router over one JDBC connection: reads the credential's
 * community, decrypted in SQL, and its port by name, writes them to the router's SNMP rows,
 * optionally sets the interface-name type, then updates the cached Router objects.
 */
package com.adventnet.netflow.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.Router;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Logger;

/**
 * Database changes made through the API.
 */
public class ApiDBUtil
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");

	private static ApiDBUtil apiDBUtil = null;

	public static synchronized ApiDBUtil getInstance()
	{
		if (apiDBUtil == null) {
			apiDBUtil = new ApiDBUtil();
		}
		return apiDBUtil;
	}

	public boolean assignCredToDevice(long routerId, String credName)
	{
		// With no type given, IFNAME_TYPE is left as it is.
		return assignCredToDevice(routerId, credName, null);
	}

	/**
	 * Gives the router the community and port of an SNMP v1/v2c credential, in its Snmp_Connection
	 * row and in memory, and the interface-name type when one is given. False when the credential
	 * or the router's SNMP row is not found.
	 */
	public boolean assignCredToDevice(long routerId, String credName, String ifNameType)
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement cred = conn.prepareStatement("select pgp_sym_decrypt(READCOMMUNITY, ?, 'cipher-algo=aes256'), PORT from SnmpCredentialDetails join CredentialManager on SnmpCredentialDetails.CREDENTIALID = CredentialManager.CREDENTIALID where CREDENTIALNAME = ?"); PreparedStatement snmp = conn.prepareStatement("update Snmp_Connection set COMMUNITY = ?, SNMP_PORT = ? where SNMP_ID in (select SNMP_ID from Router_Snmp_Map where ROUTER_ID = ?)"); PreparedStatement type = conn.prepareStatement("update NetFlow_Router set IFNAME_TYPE = ? where ROUTER_ID = ?")) {
			// The community column is decrypted in the query with the key from
			// PersistenceInitializer.
			cred.setString(1, PersistenceInitializer.getCredentialKey());
			cred.setString(2, credName);
			String community;
			long port;
			try (ResultSet rs = cred.executeQuery()) {
				// An unknown credential name writes nothing; if several rows match, the first is
				// used.
				if (!rs.next()) {
					return false;
				}
				community = rs.getString(1);
				port = rs.getLong(2);
			}
			snmp.setString(1, community);
			snmp.setLong(2, port);
			snmp.setLong(3, routerId);
			// Zero rows updated means the router has no SNMP mapping; the type and the cache are
			// then left alone.
			if (snmp.executeUpdate() == 0) {
				return false;
			}
			if (ifNameType != null) {
				type.setString(1, ifNameType);
				type.setLong(2, routerId);
				type.executeUpdate();
			}
			// Every cached Router with this id is updated, so in-memory users of the router see
			// the new community and port without a reload.
			for (Router router : NetFlowUtil.getInstance().getRouterHash().values()) {
				if (router.id == routerId) {
					router.community = community;
					router.snmpPort = port;
				}
			}
			return true;
		} catch (Exception e) {
			nfLogger.warning("ApiDBUtil: cannot assign credential " + credName + " to router " + routerId + ": " + e);
			return false;
		}
	}
}
