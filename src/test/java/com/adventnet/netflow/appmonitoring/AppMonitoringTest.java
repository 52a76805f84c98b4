/*
 * Runs ApmService and AppMonitoringService against a local HTTP server that answers from a JSON
 * file, and checks what they write to ApplicationNames and SystemDNSNames. The server starts once
 * on a free port. Before each test the three tables are emptied and the shared ApmService client
 * is pointed at that server, so every test starts from the same state. The last test also routes
 * through the host proxy settings and clears them in finally.
 */
package com.adventnet.netflow.appmonitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.appmonitoring.api.ApmAPIHandler;
import com.adventnet.netflow.appmonitoring.exceptions.AppMonitoringException;
import com.adventnet.netflow.appmonitoring.httpclient.AppMonitoringHTTPClient;
import com.adventnet.netflow.appmonitoring.service.ApmService;
import com.adventnet.stubs.AppMonitoringServer;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AppMonitoringTest
{
	private static final String KEY = "5f2c1e0a9b7d4e6f8a1b3c5d7e9f0a2b";
	private static AppMonitoringServer server;
	private static String url;

	@BeforeAll
	static void startServer() throws Exception
	{
		TestDatabase.setUp();
		// Port 0 lets the system pick a free port, which getPort then reports.
		server = new AppMonitoringServer(0, new File(System.getProperty("server.home"), "stubs/data/appmonitoring.json"));
		url = "http://127.0.0.1:" + server.getPort();
	}

	@AfterAll
	static void stopServer()
	{
		server.stop();
	}

	@BeforeEach
	void clearTables() throws Exception
	{
		sql("DELETE FROM NFA_AppMonitoring", "DELETE FROM ApplicationNames", "DELETE FROM SystemDNSNames");
		ApmService.getInstance().initializeClient(url);
	}

	/**
	 * Runs every statement, and for those that return rows joins each row's columns with a bar; a
	 * SQL null shows as the text null.
	 */
	private static List<String> sql(String... statements) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			for (String s : statements) {
				if (st.execute(s)) {
					try (ResultSet rs = st.getResultSet()) {
						while (rs.next()) {
							StringBuilder row = new StringBuilder();
							for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
								row.append(i == 1 ? "" : "|").append(rs.getString(i));
							}
							rows.add(row.toString());
						}
					}
				}
			}
		}
		return rows;
	}

	private static final String APPS = "SELECT APP_NAME, IP_ADDRESS, PORT, END_PORT, PROT_ID, APP_TYPE FROM ApplicationNames ORDER BY APP_ID";

	@Test
	void importsTheMonitorsAsApplications() throws Exception
	{
		Map<String, String> result = ApmService.fetchAndUpdateServices(url, KEY, true);
		assertEquals("Success", result.get("status"));
		// the monitor without an address is left out
		assertEquals("2", result.get("updatedcount"));
		// Each application reads name, address, port, end port, PROT_ID -2 and APP_TYPE 11, in
		// APP_ID order.
		List<String> apps = List.of("HTTP(shop)|192.0.2.10|8080|8080|-2|11", "PostgreSQL(orders)|192.0.2.20|5432|5432|-2|11");
		assertEquals(apps, sql(APPS));
		assertEquals(List.of("192.0.2.10|shop.example.com|2", "192.0.2.20|db1.example.com|2"), sql("SELECT * FROM SystemDNSNames ORDER BY IPADDRESS"));
		// a second import finds the same applications stored and keeps one row each
		assertEquals("Success", ApmService.fetchAndUpdateServices(url, KEY, false).get("status"));
		assertEquals(apps, sql(APPS));
	}

	@Test
	void reportsAWrongKeyAndAnUnreachableServer() throws Exception
	{
		// A key the server refuses surfaces as an AppMonitoringException with code 6504.
		AppMonitoringException wrongKey = assertThrows(AppMonitoringException.class, () -> ApmService.fetchAndUpdateServices(url, "wrong", true));
		assertEquals(6504L, wrongKey.getErrorCode());
		int closedPort;
		// Binding port 0 and closing the socket at once leaves a port with nothing listening, so
		// the connection is refused and the code is 6500.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		AppMonitoringException unreachable = assertThrows(AppMonitoringException.class, () -> ApmService.fetchAndUpdateServices("http://127.0.0.1:" + closedPort, KEY, true));
		assertEquals(6500L, unreachable.getErrorCode());
		// Neither failed import writes any application.
		assertEquals(List.of(), sql(APPS));
	}

	@Test
	void testsTheConnection() throws Exception
	{
		// canConnectApmfromOPM returns its answer as JSON text, which is parsed here to read the
		// code and the first dashboard.
		JSONObject body = new JSONObject(ApmAPIHandler.canConnectApmfromOPM(new JSONObject(), url, KEY, AppMonitoringConstants.ME_APM_PRODUCT_NAME));
		assertEquals("4000", body.getString("response-code"));
		assertEquals("Applications", body.getJSONObject("response").getJSONArray("result").getJSONObject(0).getString("DASHBOARDNAME"));
	}

	@Test
	void startsSyncsThroughTheProxyAndStops() throws Exception
	{
		// no server stored: the service starts without one
		AppMonitoringService.getInstance().start();
		AppMonitoringService.getInstance().stop();
		// a server reached only through the host's proxy, which is the stand-in itself
		Properties proxy = new Properties();
		proxy.setProperty("status", "true");
		proxy.setProperty("host", "127.0.0.1");
		proxy.setProperty("port", String.valueOf(server.getPort()));
		proxy.setProperty("username", "proxyuser");
		proxy.setProperty("password", "proxypass");
		ProxyUtil.getInstance().setProxyProps(proxy, "");
		try {
			// The stored URL uses the reserved .invalid name, which never resolves, so the
			// applications can arrive only through the proxy. The getDnsName prop of false is why
			// SystemDNSNames stays empty below.
			sql("INSERT INTO NFA_AppMonitoring (PRODUCT_NAME, SERVER_URL, API_KEY) VALUES ('" + AppMonitoringConstants.ME_APM_PRODUCT_NAME + "', 'http://apm.invalid:9', '" + KEY + "')",
				"INSERT INTO NFA_AppMonitoringProps SELECT SERVICE_ID, 'syncInterval', '60' FROM NFA_AppMonitoring",
				"INSERT INTO NFA_AppMonitoringProps SELECT SERVICE_ID, 'getDnsName', 'false' FROM NFA_AppMonitoring");
			AppMonitoringService.getInstance().start();
			// The service syncs on its own thread, so this polls every 100 ms, for up to about 10
			// s, until both applications appear.
			for (int i = 0; i < 100 && sql(APPS).size() < 2; i++) {
				Thread.sleep(100);
			}
			assertEquals(2, sql(APPS).size());
			assertEquals(List.of(), sql("SELECT * FROM SystemDNSNames"));
			AppMonitoringService.getInstance().stop();
			// stopped, the service no longer follows the proxy settings
			AppMonitoringHTTPClient client = ApmService.getInstance().getHttpClient();
			ProxyUtil.getInstance().setProxyProps(null, "");
			// After stop, changing the proxy leaves the client untouched: the same object is
			// returned.
			assertSame(client, ApmService.getInstance().getHttpClient());
		} finally {
			// Clearing the proxy again keeps the setting from reaching later tests, even when an
			// assertion fails.
			ProxyUtil.getInstance().setProxyProps(null, "");
		}
	}
}
