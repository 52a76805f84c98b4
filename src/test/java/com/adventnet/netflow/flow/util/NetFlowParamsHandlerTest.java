/*
 * Checks that NetFlowParamsHandler writes only free UDP listener ports to server.xml and reports a
 * taken one. It also checks that the port the listener already uses is kept, and that the web
 * ports are read from the same file.
 */
package com.adventnet.netflow.flow.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NetFlowParamsHandlerTest
{
	@BeforeAll
	static void copyServerXml() throws Exception
	{
		// the handler reads <user.dir>/../conf/server.xml: a copy of the shipped one
		File target = new File(System.getProperty("user.dir"), "../conf/server.xml");
		target.getParentFile().mkdirs();
		Files.copy(new File(System.getProperty("server.home"), "conf/server.xml").toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	void writesFreePortsAndAnswersTakenOnes() throws Exception
	{
		try (DatagramSocket taken = new DatagramSocket(0); DatagramSocket probe = new DatagramSocket(0)) {
			// Closing probe frees a port that a fresh bind just showed available, while taken
			// stays bound for the whole test.
			int free = probe.getLocalPort();
			probe.close();
			int busy = taken.getLocalPort();
			NetFlowUtil.NETFLOW_LISTENER_PORT = "9996";
			Properties props = new Properties();
			props.setProperty("NETFLOW_LISTENER_PORT", free + ", " + busy);
			NetFlowParamsHandler handler = NetFlowParamsHandler.getInstance();
			// The taken port is returned, and the free one is what getPort then reads.
			assertEquals(String.valueOf(busy), handler.updatePortXml(props));
			assertEquals(String.valueOf(free), handler.getPort("NETFLOW_LISTENER_PORT"));

			// a port NetFlow listens on already is kept though it is taken
			NetFlowUtil.NETFLOW_LISTENER_PORT = String.valueOf(busy);
			props.setProperty("NETFLOW_LISTENER_PORT", String.valueOf(busy));
			// An empty answer means nothing was rejected.
			assertEquals("", handler.updatePortXml(props));
			assertEquals(String.valueOf(busy), handler.getPort("NETFLOW_LISTENER_PORT"));

			HashMap web = handler.getWebServerPort();
			// The web ports come from the copied server.xml.
			assertEquals("8060", web.get("HTTP_PORT"));
			assertEquals("8443", web.get("HTTPS_PORT"));
		}
	}
}
