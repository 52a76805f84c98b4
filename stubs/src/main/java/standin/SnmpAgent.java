/*
 * Stand-in SNMP agent (a router's agent) on 127.0.0.1, over SNMP4J: answers v2c GET, GETNEXT
 * and GETBULK from a walk file (lines "OID TYPE VALUE", TYPE one of INTEGER, Gauge32, STRING).
 * Requests with another community get no answer, as a real agent drops them.
 * Run: java standin.SnmpAgent <walk file> [port, 0 = any] [community, default public]
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpAgent implements CommandResponder
{
	private final TreeMap<OID, Variable> mib = new TreeMap<OID, Variable>();
	private final String community;
	private Snmp snmp;

	public SnmpAgent(File walkFile, String community) throws IOException
	{
		this.community = community;
		for (String line : Files.readAllLines(walkFile.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+", 3);
			if (f.length < 3 || f[0].startsWith("#")) {
				continue;
			}
			Variable value;
			switch (f[1]) {
			case "INTEGER":
				value = new Integer32(Integer.parseInt(f[2]));
				break;
			case "Gauge32":
				value = new Gauge32(Long.parseLong(f[2]));
				break;
			case "STRING":
				value = new OctetString(f[2]);
				break;
			default:
				throw new IOException("unknown type " + f[1] + " in " + walkFile);
			}
			mib.put(new OID(f[0]), value);
		}
	}

	/** Listens on 127.0.0.1 at the port (0 = any free one); returns the port. */
	public int start(int port) throws IOException
	{
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), port));
		snmp = new Snmp(transport);
		snmp.addCommandResponder(this);
		snmp.listen();
		return transport.getListenAddress().getPort();
	}

	public void stop() throws IOException
	{
		snmp.close();
	}

	private VariableBinding next(OID oid)
	{
		Map.Entry<OID, Variable> e = mib.higherEntry(oid);
		return e == null ? new VariableBinding(oid, Null.endOfMibView) : new VariableBinding(e.getKey(), e.getValue());
	}

	public <A extends Address> void processPdu(CommandResponderEvent<A> event)
	{
		PDU req = event.getPDU();
		if (req == null || !community.equals(new String(event.getSecurityName(), StandardCharsets.UTF_8))) {
			return;
		}
		PDU resp = new PDU();
		resp.setType(PDU.RESPONSE);
		resp.setRequestID(req.getRequestID());
		int size = req.size();
		if (req.getType() == PDU.GET) {
			for (VariableBinding vb : req.getVariableBindings()) {
				Variable value = mib.get(vb.getOid());
				// Any OID absent from the walk gets noSuchObject here, whereas an SNMP agent gives
				// noSuchInstance when the object type exists but that instance does not.
				resp.add(new VariableBinding(vb.getOid(), value == null ? Null.noSuchObject : value));
			}
		} else if (req.getType() == PDU.GETNEXT) {
			for (VariableBinding vb : req.getVariableBindings()) {
				resp.add(next(vb.getOid()));
			}
		} else if (req.getType() == PDU.GETBULK) {
			int nonRep = Math.max(0, Math.min(req.getNonRepeaters(), size));
			for (int i = 0; i < nonRep; i++) {
				resp.add(next(req.get(i).getOid()));
			}
			OID[] cur = new OID[size - nonRep];
			for (int i = nonRep; i < size; i++) {
				cur[i - nonRep] = req.get(i).getOid();
			}
			// row-major: one row of all repeaters per repetition
			for (int r = 0; r < req.getMaxRepetitions() && cur.length > 0; r++) {
				for (int j = 0; j < cur.length; j++) {
					VariableBinding vb = next(cur[j]);
					resp.add(vb);
					cur[j] = vb.getOid();
				}
			}
		} else {
			// A SET or any other request type goes unanswered here, while an SNMP agent answers a
			// SET with a response carrying the set values or an error status.
			return;
		}
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), resp, event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
		} catch (Exception e) {
			e.printStackTrace();
		}
		event.setProcessed(true);
	}

	public static void main(String[] args) throws Exception
	{
		SnmpAgent agent = new SnmpAgent(new File(args[0]), args.length > 2 ? args[2] : "public");
		int port = agent.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("SNMP agent on 127.0.0.1:" + port + " (run the service with -Dnetflow.snmp.agent=127.0.0.1:" + port + ")");
		Thread.currentThread().join();
	}
}
