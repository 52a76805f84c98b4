package com.adventnet.netflow.flow.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.dbutils.PortCheckerUtil;
import com.adventnet.netflow.help.HelpUtil;
import com.adventnet.netflow.utils.dm.DMScheduler;

import java.net.DatagramSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Steps the start sets going: the data management that drops expired raw tables, the check of
 * the listener's port.
 */
class StartStepsTest
{
	@Test
	void dataManagementDropsOnlyTheClosedRawTablesPastTheRetention() throws Exception
	{
		TestDatabase.setUp();
		long now = System.currentTimeMillis();
		// The retention is one hour. The table called old ended two hours ago, recent ended ten
		// minutes ago, and open has END_INDEX -1, meaning it is still being written although it
		// started 2.5 hours ago.
		NetFlowServiceTest.sql("INSERT INTO NetFlow_Properties (RAW_CLEANUP_HOURS) VALUES (1)",
			"CREATE TABLE NetFlowRaw_9_old (UID BIGINT)", "CREATE TABLE NetFlowRaw_9_recent (UID BIGINT)", "CREATE TABLE NetFlowRaw_9_open (UID BIGINT)",
			"INSERT INTO RawMetaTable VALUES (" + (now - 9000000) + ", " + (now - 7200000) + ", 'NetFlowRaw_9_old', 9), (" + (now - 7200000) + ", " + (now - 600000)
				+ ", 'NetFlowRaw_9_recent', 9), (" + (now - 9000000) + ", -1, 'NetFlowRaw_9_open', 9)");
		DMScheduler.getInstance().getDMProcessorRef().run();
		// Only the closed table past the retention is dropped, and the open one survives despite
		// its age.
		assertEquals(List.of("NetFlowRaw_9_open", "NetFlowRaw_9_recent"), NetFlowServiceTest.sql("select LOOKUP_TABLENAME from RawMetaTable order by 1"));
		// The catalogue lists the unquoted table names in lower case, which is why the expected
		// names differ in case from the meta rows.
		assertEquals(List.of("netflowraw_9_open", "netflowraw_9_recent"), NetFlowServiceTest.sql("select table_name from information_schema.tables where table_name like 'netflowraw_9_%' order by 1"));
	}

	@Test
	void aListenerPortHeldByAnotherProgramShowsItsMessage() throws Exception
	{
		DatagramSocket held = null;
		try {
			// Only the first entry of the comma-separated port list is held.
			held = new DatagramSocket(Integer.parseInt(PortCheckerUtil.getNetFlowPort().split(",")[0].trim()));
		} catch (java.net.SocketException takenAlready) {
		}
		HelpUtil.getInstance().checkNFAPort();
		if (held != null) {
			held.close();
		}
		assertTrue(MessageProvider.getInstance().getStatusForAction("NFA_Port_Occupied"));
	}
}
