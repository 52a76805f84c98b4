/*
 * Looks up SNMP credential names by id from the CredentialManager table through one shared, lazily
 * created instance, taking a connection for each lookup and closing it.
 */
package com.adventnet.netflow.snmp;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Logger;

/**
 * The host's SNMP credentials (CredentialManager), by id.
 */
public class SNMPCredentialManager
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");

	private static SNMPCredentialManager credentialManager = null;

	/**
	 * Synchronized so concurrent first calls still create one instance.
	 */
	public static synchronized SNMPCredentialManager getInstance()
	{
		if (credentialManager == null) {
			credentialManager = new SNMPCredentialManager();
		}
		return credentialManager;
	}

	/**
	 * null when there is no such credential.
	 */
	public SNMPCredentialBean get(Long credID)
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("select CREDENTIALNAME from CredentialManager where CREDENTIALID = ?")) {
			// Unboxing a null credID throws here, which the catch turns into a logged warning and
			// a null result, the same as a failed query.
			ps.setLong(1, credID);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? new SNMPCredentialBean(credID, rs.getString(1)) : null;
			}
		} catch (Exception e) {
			nfLogger.warning("SNMPCredentialManager: cannot read credential " + credID + ": " + e);
			return null;
		}
	}
}
