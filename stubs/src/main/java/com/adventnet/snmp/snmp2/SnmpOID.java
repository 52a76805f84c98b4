/* Stand-in for the SNMP API's object identifier, over SNMP4J's OID; prints the dotted form. */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.OID;

public class SnmpOID
{
	private final OID oid;

	public SnmpOID(OID oid)
	{
		this.oid = oid;
	}

	public String toString()
	{
		return oid.toDottedString();
	}
}
