package com.adventnet.netflow.dbutils;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The named ports of server.xml: each Connector element carries a service name and its port (a
 * comma list for the NetFlow listener). Changes are written back to the same file.
 */
public class PortCheckerUtil
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
	private String xmlPath = null;
	private Document doc = null;

	public void parseXml(String serverXmlPath)
	{
		xmlPath = serverXmlPath;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(serverXmlPath));
		} catch (Exception e) {
			nfLogger.log(Level.SEVERE, "Unable to parse " + serverXmlPath, e);
		}
	}

	private Element getConnector(String serviceName)
	{
		if (doc == null) {
			return null;
		}
		NodeList connectors = doc.getElementsByTagName("Connector");
		for (int i = 0; i < connectors.getLength(); i++) {
			Element connector = (Element) connectors.item(i);
			if (serviceName.equals(connector.getAttribute("name"))) {
				return connector;
			}
		}
		return null;
	}

	/**
	 * The port of the named service, null when server.xml has none.
	 */
	public String getPort(String serviceName, boolean isTcp)
	{
		Element connector = getConnector(serviceName);
		return connector == null ? null : connector.getAttribute("port");
	}

	/**
	 * The web server's ports by service name: HTTP_PORT, and HTTPS_PORT for the connector whose
	 * scheme is https.
	 */
	public HashMap getWebServerPort()
	{
		HashMap ports = new HashMap();
		if (doc == null) {
			return ports;
		}
		NodeList connectors = doc.getElementsByTagName("Connector");
		for (int i = 0; i < connectors.getLength(); i++) {
			Element connector = (Element) connectors.item(i);
			if ("https".equals(connector.getAttribute("scheme"))) {
				ports.put("HTTPS_PORT", connector.getAttribute("port"));
			} else if ("HTTP_PORT".equals(connector.getAttribute("name"))) {
				ports.put("HTTP_PORT", connector.getAttribute("port"));
			}
		}
		return ports;
	}

	/**
	 * Sets the port of each service named in props that server.xml holds, and writes the file.
	 */
	public void changePort(Properties props, boolean isTcp)
	{
		if (doc == null) {
			return;
		}
		for (String serviceName : props.stringPropertyNames()) {
			Element connector = getConnector(serviceName);
			if (connector != null) {
				connector.setAttribute("port", props.getProperty(serviceName));
			}
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.transform(new DOMSource(doc), new StreamResult(new File(xmlPath)));
		} catch (Exception e) {
			nfLogger.log(Level.SEVERE, "Unable to write " + xmlPath, e);
		}
	}

	/**
	 * Whether no other socket holds the port: a TCP port when isTcp, else a UDP port.
	 */
	public boolean checkPortAvailability(long port, boolean isTcp)
	{
		try {
			if (isTcp) {
				new ServerSocket((int) port).close();
			} else {
				new DatagramSocket((int) port).close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static PortCheckerUtil portChecker = null;

	public static synchronized PortCheckerUtil getInstance()
	{
		if (portChecker == null) {
			portChecker = new PortCheckerUtil();
		}
		return portChecker;
	}
}
