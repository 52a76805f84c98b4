/* Stand-in for the SNMP API's variable binding, over SNMP4J's VariableBinding. */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.VariableBinding;

public class SnmpVarBind
{
	private final VariableBinding vb;

	public SnmpVarBind(VariableBinding vb)
	{
		this.vb = vb;
	}

	public SnmpOID getObjectID()
	{
		return new SnmpOID(vb.getOid());
	}

	/** The value; its toString() is the printable form (digits, or the text of a string). */
	public Object getVariable()
	{
		return vb.getVariable();
	}

	public String toString()
	{
		return vb.toString();
	}
}
