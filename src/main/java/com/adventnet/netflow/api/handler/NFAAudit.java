/*
 * Writes audit rows into NFA_Audit and maps a router id to the host's managed-object id for those
 * rows. Each method opens its own connection and statement through try-with-resources, so nothing
 * is held between calls. Both methods turn every failure into a warning, so auditing never throws
 * to its caller.
 */
package com.adventnet.netflow.api.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Logger;

/**
 * The audit trail of changes made through the API (table NFA_Audit).
 */
public class NFAAudit
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");

	private static NFAAudit nfaAudit = null;

	public static synchronized NFAAudit getInstance()
	{
		if (nfaAudit == null) {
			nfaAudit = new NFAAudit();
		}
		return nfaAudit;
	}

	/**
	 * The host's managed-object id of the router, found by its IP; null when unknown.
	 */
	public Long getMoID(long routerId)
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("select ROUTER_IP from NetFlow_Router where ROUTER_ID = ?")) {
			ps.setLong(1, routerId);
			try (ResultSet rs = ps.executeQuery()) {
				// When no router row matches, the result is null and OpManagerDBUtil is not
				// called; otherwise its lookup of the router's IP decides the result.
				return rs.next() ? OpManagerDBUtil.getInstance().getMOIDForIP(rs.getString(1)) : null;
			}
		} catch (Exception e) {
			nfLogger.warning("NFAAudit: no managed object for router " + routerId + ": " + e);
			return null;
		}
	}

	public void putAudit(String operation, Long moId, String messageKey, long auditType, String userName, String clientAddress, String arguments)
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("insert into NFA_Audit (OPERATION, MO_ID, MESSAGE_KEY, AUDIT_TYPE, USERNAME, CLIENT_ADDRESS, ARGUMENTS, AUDIT_TIME) values (?, ?, ?, ?, ?, ?, ?, ?)")) {
			ps.setString(1, operation);
			// moId is a boxed Long, so it is bound with setObject rather than setLong.
			ps.setObject(2, moId);
			ps.setString(3, messageKey);
			ps.setLong(4, auditType);
			ps.setString(5, userName);
			ps.setString(6, clientAddress);
			ps.setString(7, arguments);
			// AUDIT_TIME is epoch milliseconds from this JVM's clock, not a database timestamp.
			ps.setLong(8, System.currentTimeMillis());
			ps.executeUpdate();
		} catch (Exception e) {
			nfLogger.warning("NFAAudit: cannot audit " + operation + ": " + e);
		}
	}
}
