/*
 * Stand-in for a WAAS Central Manager's SOAP web services (/ws/DeviceConf, /ws/TrafficStats),
 * over HTTP and HTTPS on 127.0.0.1. It answers the nine operations the WAAS requests send,
 * chosen by SOAPAction, from a data file (stubs/data/waas-cm.txt): one record a line, a kind and
 * key=value fields; "kind@owner" ties a record to a device name or group id. Replies list one
 * ns:return per record, its fields as elements; traffic and CPU records become one interval each
 * 5 minutes, hour or day over the last hour, day or month the request's frequency asks for.
 * Wrong credentials get a SOAP fault. The HTTPS key and certificate are made at start with the
 * JDK's keytool.
 *
 * Run: java -cp target/classes standin.waas.WAASCentralManager DATAFILE HTTPPORT HTTPSPORT CERTFILE
 */
package standin.waas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Every reply comes from the fixed records of the data file rather than from live devices, so a
 * traffic or CPU record repeats with the same values in each interval appendIntervals emits. Only
 * the nine operations in answer are known, and any other SOAPAction gives a fault.
 */
public class WAASCentralManager implements HttpHandler
{
	private static final char[] STORE_PASS = "standin".toCharArray();
	private final List<String[]> records = new ArrayList<String[]>();
	private final List<HttpServer> servers = new ArrayList<HttpServer>();

	public WAASCentralManager(File dataFile) throws IOException
	{
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#")) {
				records.add(line.split("\\s+"));
			}
		}
	}

	public int startHttp(int port) throws IOException
	{
		return start(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
	}

	/**
	 * Makes a key and certificate for 127.0.0.1, writes the certificate (DER) to certFile and
	 * serves HTTPS with them.
	 */
	public int startHttps(int port, File certFile) throws Exception
	{
		File dir = Files.createTempDirectory("waas-cm").toFile();
		File keyFile = new File(dir, "cm.p12");
		// The key pair is self-signed, made anew at each start and valid for 30 days, so a client
		// must trust the certificate written to certFile again after every restart.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool", "-genkeypair",
				"-alias", "cm", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "30",
				"-storetype", "PKCS12", "-keystore", keyFile.getPath(), "-storepass", new String(STORE_PASS)).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool could not make the key");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyFile)) {
			keyStore.load(in, STORE_PASS);
		}
		keyFile.delete();
		dir.delete();
		certFile.getParentFile().mkdirs();
		Files.write(certFile.toPath(), keyStore.getCertificate("cm").getEncoded());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, STORE_PASS);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		return start(server);
	}

	private int start(HttpServer server)
	{
		server.createContext("/ws/DeviceConf", this);
		server.createContext("/ws/TrafficStats", this);
		server.start();
		servers.add(server);
		return server.getAddress().getPort();
	}

	public void stop()
	{
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		int status = 200;
		String body;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document request = dbf.newDocumentBuilder().parse(exchange.getRequestBody());
			if (find("user", "name", text(request, "Username"), "password", text(request, "Password")).isEmpty()) {
				throw new SecurityException("authentication failed");
			}
			String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "").replace("urn:", "");
			body = "<ns:" + action + "Response xmlns:ns=\"urn:standin:waas\" xmlns:ax=\"urn:standin:waas:xsd\">" + answer(action, request) + "</ns:" + action + "Response>";
		} catch (Exception e) {
			status = 500;
			body = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage())) + "</faultstring></soapenv:Fault>";
		}
		byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	private String answer(String action, Document request)
	{
		String name = text(request, "name");
		StringBuilder returns = new StringBuilder();
		switch (action) {
		case "getWANInfo":
			appendReturns(returns, find("device"), "");
			break;
		case "getDeviceGroups":
			appendReturns(returns, find("group"), "");
			break;
		case "getWAEsInGroup":
			for (String[] member : find("member@" + text(request, "deviceGroupId"))) {
				appendReturns(returns, find("device", "id", get(member, "id")), "");
			}
			break;
		case "getDiskInformation":
			appendReturns(returns, find("disk@" + name), "");
			break;
		case "retrieveConnection":
			appendReturns(returns, find("connection@" + name), "");
			break;
		case "retrieveTrafficStats":
		case "retrieveAppTrafficStats":
		case "retrieveCPUUtilization":
			List<String> apps = texts(request, "applicationName");
			List<String[]> counters = new ArrayList<String[]>();
			for (String[] rec : find((action.startsWith("retrieveCPU") ? "cpu@" : "traffic@") + name)) {
				if (apps.isEmpty() || apps.contains(get(rec, "applicationname"))) {
					counters.add(rec);
				}
			}
			appendIntervals(returns, counters, text(request, "frequency"));
			break;
		case "getMonitoredApplications":
			LinkedHashSet<String> appNames = new LinkedHashSet<String>();
			for (String[] rec : find("traffic@" + name)) {
				appNames.add(get(rec, "applicationname"));
			}
			for (String appName : appNames) {
				returns.append("<ns:return>").append(escape(appName)).append("</ns:return>");
			}
			break;
		default:
			throw new IllegalArgumentException("unknown operation " + action);
		}
		return returns.toString();
	}

	/** One interval per record for each step of the period the frequency names, the last first ending now. */
	private void appendIntervals(StringBuilder returns, List<String[]> counters, String frequency)
	{
		long step = 5 * 60 * 1000L;
		int count = 12;
		if ("lastday".equals(frequency)) {
			step = 60 * 60 * 1000L;
			count = 24;
		} else if ("lastmonth".equals(frequency)) {
			step = 24 * 60 * 60 * 1000L;
			count = 30;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Intervals align to whole steps in UTC. With "lastday" the step is one hour, so a request
		// at 10:37 gets 24 intervals, the first 09:00 to 10:00 and the last 10:00 to 11:00 of the
		// previous day. Any other frequency, null included, gets twelve 5-minute intervals.
		long end = System.currentTimeMillis() / step * step;
		for (int i = 0; i < count; i++, end -= step) {
			String times = "<ax:starttime>" + format.format(new Date(end - step)) + "</ax:starttime><ax:endtime>" + format.format(new Date(end))
					+ "</ax:endtime><ax:frequency>" + escape(String.valueOf(frequency)) + "</ax:frequency>";
			appendReturns(returns, counters, times);
		}
	}

	private void appendReturns(StringBuilder returns, List<String[]> recs, String extra)
	{
		for (String[] rec : recs) {
			returns.append("<ns:return>");
			for (int i = 1; i < rec.length; i++) {
				String key = rec[i].substring(0, rec[i].indexOf('='));
				returns.append("<ax:").append(key).append('>').append(escape(rec[i].substring(key.length() + 1))).append("</ax:").append(key).append('>');
			}
			returns.append(extra).append("</ns:return>");
		}
	}

	/** The records of the kind whose fields have the given key, value pairs. */
	private List<String[]> find(String kind, String... keyValues)
	{
		List<String[]> found = new ArrayList<String[]>();
		for (String[] rec : records) {
			boolean match = rec[0].equals(kind);
			for (int i = 0; match && i < keyValues.length; i += 2) {
				match = keyValues[i + 1] != null && keyValues[i + 1].equals(get(rec, keyValues[i]));
			}
			if (match) {
				found.add(rec);
			}
		}
		return found;
	}

	private static String get(String[] rec, String key)
	{
		for (int i = 1; i < rec.length; i++) {
			if (rec[i].startsWith(key + "=")) {
				return rec[i].substring(key.length() + 1);
			}
		}
		return null;
	}

	private static List<String> texts(Document doc, String localName)
	{
		List<String> texts = new ArrayList<String>();
		NodeList nodes = doc.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nodes.getLength(); i++) {
			texts.add(nodes.item(i).getTextContent().trim());
		}
		return texts;
	}

	private static String text(Document doc, String localName)
	{
		List<String> texts = texts(doc, localName);
		return texts.isEmpty() ? null : texts.get(0);
	}

	private static String escape(String value)
	{
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 4) {
			System.err.println("usage: WAASCentralManager DATAFILE HTTPPORT HTTPSPORT CERTFILE");
			System.exit(2);
		}
		WAASCentralManager cm = new WAASCentralManager(new File(args[0]));
		System.out.println("WAAS Central Manager stand-in: http on 127.0.0.1:" + cm.startHttp(Integer.parseInt(args[1]))
				+ ", https on 127.0.0.1:" + cm.startHttps(Integer.parseInt(args[2]), new File(args[3])) + ", certificate in " + args[3]);
	}
}
