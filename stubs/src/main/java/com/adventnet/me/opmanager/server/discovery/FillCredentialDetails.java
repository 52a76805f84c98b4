/*
 * Stand-in for the host's credential association: links a credential to a managed object
 * (SNMPCredentialMap) and finds a credential's id by name (CredentialManager).
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class FillCredentialDetails
{
	public void doSNMPGlobalrelatedChanges(Long credId, Long moId)
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement del = conn.prepareStatement("delete from SNMPCredentialMap where MOID = ?"); PreparedStatement ins = conn.prepareStatement("insert into SNMPCredentialMap (MOID, CREDENTIALID) values (?, ?)")) {
			del.setObject(1, moId);
			del.executeUpdate();
			ins.setObject(1, moId);
			ins.setObject(2, credId);
			ins.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Long getCredentialID(String credName)
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("select CREDENTIALID from CredentialManager where CREDENTIALNAME = ?")) {
			ps.setString(1, credName);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? Long.valueOf(rs.getLong(1)) : null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
