/*
 * Pairs a credential id with its name as SNMPCredentialManager.get reads them; it has no setters,
 * so both stay as built.
 */
package com.adventnet.netflow.snmp;

/**
 * An SNMP credential of the host: its id and name.
 */
public class SNMPCredentialBean
{
	private Long credID;

	private String credName;

	public SNMPCredentialBean(Long credID, String credName)
	{
		this.credID = credID;
		this.credName = credName;
	}

	public Long getCredID()
	{
		return credID;
	}

	public String getCredName()
	{
		return credName;
	}
}
