/*
 * Runs the WAAS integration against a WAASCentralManager served from a data file. First a poll
 * with a wrong password over http, then a full service run over https that fills the WAAS tables
 * and waas.properties. Next come report queries over what was stored, and the matching of flow
 * devices to polled WAEs. The four are ordered with @Order because each reads what the one before
 * stored. The crunching test has no order and keeps to its own device 900. count() runs every
 * statement, inserts included, as a query with bound values.
 */
package com.adventnet.netflow.waas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.waas.beans.WAASApplicationBean;
import com.adventnet.netflow.waas.beans.WAASDeviceBean;
import com.adventnet.netflow.waas.beans.WAASTrafficStatsBean;
import com.adventnet.netflow.waas.requests.WAASRequestParams;
import com.adventnet.netflow.waas.util.WAASNetFlowSyncUtil;
import com.adventnet.netflow.waas.util.WAASQueryUtil;
import com.adventnet.netflow.waas.util.WAASReportGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.jfree.data.time.TimeTableXYDataset;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.waas.WAASCentralManager;

/**
 * Polls the Central Manager stand-in (wrong credentials over http, then the service over https),
 * then reads the reports and the device matching from what the poll stored.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WAASServiceTest
{
	private static final String HOME = System.getProperty("server.home");
	private static final String TZ = TimeZone.getDefault().getID();
	private static WAASCentralManager cm;
	private static int httpPort;
	private static int httpsPort;

	@BeforeAll
	static void startManager() throws Exception
	{
		TestDatabase.setUp();
		// Removes files left by an earlier run, deepest paths first so each directory is empty
		// when it is deleted. waas.properties, where the poll records its round times, is deleted
		// too.
		File waasDir = new File(HOME, "conf/netflow/waas/127001");
		if (waasDir.exists()) {
			Files.walk(waasDir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		new File(HOME, "conf/netflow/waas.properties").delete();
		cm = new WAASCentralManager(new File(HOME, "stubs/data/waas-cm.txt"));
		httpPort = cm.startHttp(0);
		httpsPort = cm.startHttps(0, new File(waasDir, "waas.cer"));
	}

	@AfterAll
	static void stopManager()
	{
		cm.stop();
	}

	@Test
	@Order(1)
	void wrongCredentialsStoreNothing() throws Exception
	{
		// The bad password over http must leave WAASDevice empty.
		WAASRequestParams.getInstance().makeCall("admin", "wrong", "127.0.0.1", String.valueOf(httpPort), "http", "5Min");
		assertEquals(0, count("SELECT COUNT(*) FROM WAASDevice"));
	}

	@Test
	@Order(2)
	void pollStoresWhatTheManagerReports() throws Exception
	{
		// Registers the manager for the service, using the https port and the default time zone.
		// RETURNING 1 lets count() run the insert as a query.
		count("INSERT INTO WAASCentralManager VALUES ('127.0.0.1', ?, 'https', 'admin', 'waas-secret', ?) RETURNING 1", httpsPort, TZ);
		WAASService.getInstance().callWAASService();
		long deadline = System.currentTimeMillis() + 120000;
		// lastDailyUpdateTime is still 0 until the daily round records its time; the loop gives
		// that up to two minutes.
		while (WAASService.lastDailyUpdateTime == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		// the daily round comes last: wait for its makeCall to end
		synchronized (WAASRequestParams.getInstance()) {
			assertEquals(3, count("SELECT COUNT(*) FROM WAASDevice WHERE DEVICE_ID IN (100, 101, 102)"));
		}
		assertEquals(3, count("SELECT COUNT(*) FROM WAASGroupMember"));
		assertEquals(3, count("SELECT COUNT(*) FROM WAASDiskInfo"));
		assertEquals(2000000, count("SELECT MIN(COMPRESSEDIN) FROM WAASTraffic5Min WHERE DEVICE_ID = 101 AND APPLICATIONNAME = 'HTTP'"));
		assertEquals(9000000, count("SELECT MAX(UNCOMPRESSEDIN) FROM WAASTraffic5Min WHERE DEVICE_ID = 101 AND APPLICATIONNAME = 'HTTP'"));
		// the hourly and daily rounds ask for the last day and month, and get hours and days
		assertTrue(count("SELECT COUNT(*) FROM WAASTrafficHourly WHERE DEVICE_ID = 102 AND APPLICATIONNAME = 'CIFS'") >= 24);
		assertTrue(count("SELECT COUNT(*) FROM WAASTrafficDaily WHERE DEVICE_ID = 102 AND APPLICATIONNAME = 'CIFS'") >= 30);
		assertEquals(2, count("SELECT COUNT(DISTINCT DEVICE_ID) FROM WAASCPUUtilDaily"));
		assertEquals(2, count("SELECT COUNT(*) FROM WAASConnectionStats"));
		Properties times = new Properties();
		try (FileInputStream in = new FileInputStream(new File(HOME, "conf/netflow/waas.properties"))) {
			times.load(in);
		}
		// The file holds one time per round, and its daily entry must equal the time kept in
		// memory.
		assertEquals(String.valueOf(WAASService.lastDailyUpdateTime), times.getProperty("daily"));
		assertTrue(times.containsKey("5Min") && times.containsKey("hourly"));
	}

	@Test
	@Order(3)
	void reportsReadWhatThePollStored() throws Exception
	{
		WAASReportGenerator reports = WAASReportGenerator.getInstance();
		assertEquals("cm-1", ((WAASDeviceBean) reports.getCMDetails().get(0)).getName());
		assertEquals(2, reports.getWAEDetails(0, 0, "").size());
		assertEquals("wae-2", ((WAASDeviceBean) reports.getWAEDetails(1, 2, "wae").get(0)).getName());
		assertEquals("102", ((WAASDeviceBean) reports.getWAEDetails(0, 0, null, null, null, null, "192.0.2.12", null, null, null, "false").get(0)).getId());
		ArrayList apps = reports.getMonitoredApplicationForWAE();
		assertEquals("CIFS,HTTP", ((WAASApplicationBean) apps.get(0)).getAppName() + "," + ((WAASApplicationBean) apps.get(1)).getAppName());

		long now = System.currentTimeMillis();
		ArrayList series = (ArrayList) reports.getMonitoredAppTraffic("wae-1", null, false, "HTTP", now - 7200000L, now + 60000L, TZ).get("wae-1");
		assertTrue(series.size() >= 12);
		// Limited to 1, only wae-1's leading application HTTP is returned. Its compressed total
		// equals 2000000 for each point of the series, so every 5-minute HTTP row carries that
		// amount.
		HashMap top = reports.getMonitoredAppTraffic("", null, true, null, now - 7200000L, now + 60000L, 1, TZ);
		WAASTrafficStatsBean total = (WAASTrafficStatsBean) ((ArrayList) top.get("wae-1")).get(0);
		assertEquals(1, top.size());
		assertEquals("HTTP", total.getApplicationname());
		assertEquals(2000000L * series.size(), Long.parseLong(total.getCompressedin()));

		HashMap attributes = new HashMap();
		// Only setAttribute is recorded; every other session call returns null.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpSession.class},
				(proxy, method, args) -> "setAttribute".equals(method.getName()) ? attributes.put(args[0], args[1]) : null);
		reports.generateTrafficTimeGraph(new HashMap(Map.of("wae-1", series)), false, "5Min", false, now - 7200000L, now, "HTTP", TZ, session);
		TimeTableXYDataset dataset = (TimeTableXYDataset) attributes.get("dataset");
		// Two series for the device, one point per series entry; the boolean before the times
		// changes the first value from 2.0 to 10.0.
		assertEquals(2, dataset.getSeriesCount());
		assertEquals(series.size(), dataset.getItemCount());
		assertEquals(2.0, dataset.getYValue(0, 0));
		reports.generateTrafficTimeGraph(new HashMap(Map.of("wae-1", series)), false, "5Min", true, now - 7200000L, now, "HTTP", TZ, session);
		assertEquals(10.0, ((TimeTableXYDataset) attributes.get("dataset")).getYValue(0, 0));

		assertEquals(2, reports.getDeviceDiskInfoDetails("wae-1", null, 0, 0, TZ).size());
		assertEquals(1, reports.getWAEConnectionStats("wae-2", "daily", 0, 0, 0, 0, TZ).size());
		assertEquals(2, reports.getDeviceGroupStats().size());
		// Group 2 holds only wae-2.
		assertEquals("[wae-2]", reports.getDeviceGroupTraffic("2", null, now - 7200000L, now + 60000L, TZ).keySet().toString());
	}

	@Test
	@Order(4)
	void polledWAEsAreToldFromFlowDevices()
	{
		WAASNetFlowSyncUtil sync = WAASNetFlowSyncUtil.getInstance();
		// A polled WAE is known by its name, and a flow device by an address equal to a WAE's; the
		// same name with another address is not.
		assertTrue(sync.isWAASDevice("wae-1", null));
		assertTrue(sync.isWAASDevice("branch-router", "192.0.2.12"));
		assertFalse(sync.isWAASDevice("branch-router", "192.0.2.99"));
	}

	@Test
	void crunchingSumsEachHourThatIsOverOnce() throws Exception
	{
		// Rows lie back from the start of the current hour H. Rows from H-120 to H-115 minutes and
		// from H-65 to H-60 both fall in the hour that ended at H-60, so that hour sums to 20. The
		// row from H to H+5 minutes is in the hour still running.
		String row = "INSERT INTO WAASTraffic5Min (DEVICE_ID, APPLICATIONNAME, STARTTIME, ENDTIME, COMPRESSEDIN) VALUES (900, 'FTP', date_trunc('hour', LOCALTIMESTAMP) - CAST(? AS INTERVAL), date_trunc('hour', LOCALTIMESTAMP) - CAST(? AS INTERVAL), 10) RETURNING 1";
		count(row, "2 hours", "115 minutes");
		count(row, "65 minutes", "1 hour");
		count(row, "0 minutes", "-5 minutes");
		// The first crunch sums the finished hour into one hourly row with 20 and leaves the
		// running hour alone.
		WAASQueryUtil.checkDataCrunching("WAASTrafficHourly", "WAASTraffic5Min");
		// A late row for the hour already crunched. The second crunch must keep that hour's 20 and
		// add no row, as the next two checks require.
		count(row, "115 minutes", "110 minutes");
		WAASQueryUtil.checkDataCrunching("WAASTrafficHourly", "WAASTraffic5Min");
		assertEquals(1, count("SELECT COUNT(*) FROM WAASTrafficHourly WHERE DEVICE_ID = 900 AND COMPRESSEDIN = 20"));
		assertEquals(1, count("SELECT COUNT(*) FROM WAASTrafficHourly WHERE DEVICE_ID = 900"));
	}

	/**
	 * Binds values by position and returns column 1 of the first row. Every statement passed must
	 * return a row, which is why the inserts end with RETURNING 1.
	 */
	private static long count(String sql, Object... values) throws Exception
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}
}
