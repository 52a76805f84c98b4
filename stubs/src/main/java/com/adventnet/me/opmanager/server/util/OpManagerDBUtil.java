/* Stand-in for the host's database helper: a managed object's id by its name (the device IP). */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class OpManagerDBUtil
{
	private static OpManagerDBUtil opManagerDBUtil = null;

	public static synchronized OpManagerDBUtil getInstance()
	{
		if (opManagerDBUtil == null) {
			opManagerDBUtil = new OpManagerDBUtil();
		}
		return opManagerDBUtil;
	}

	/** null when the host has no such device. */
	public Long getMOIDForIP(String ip)
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("select MOID from ManagedObject where NAME = ?")) {
			ps.setString(1, ip);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? Long.valueOf(rs.getLong(1)) : null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The devices the host knows (synchronised), by IP. */
	public static java.util.Map switchRouterMap = new java.util.concurrent.ConcurrentHashMap();
}
