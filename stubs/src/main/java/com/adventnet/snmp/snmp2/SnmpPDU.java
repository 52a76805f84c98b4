/* Stand-in for the SNMP API's PDU: a response's error status and its variable bindings. */
package com.adventnet.snmp.snmp2;

import org.snmp4j.PDU;
import org.snmp4j.smi.VariableBinding;

import java.util.Vector;

public class SnmpPDU
{
	private final int errstat;
	private final Vector varbinds = new Vector();

	public SnmpPDU(PDU pdu)
	{
		errstat = pdu.getErrorStatus();
		for (VariableBinding vb : pdu.getVariableBindings()) {
			varbinds.add(new SnmpVarBind(vb));
		}
	}

	public int getErrstat()
	{
		return errstat;
	}

	public Vector getVariableBindings()
	{
		return varbinds;
	}
}
