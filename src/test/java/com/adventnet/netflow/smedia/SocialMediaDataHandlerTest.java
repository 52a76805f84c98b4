/*
 * Feeds SocialMediaDataHandler v5 flows, then dumps them through the AggLoader and checks the
 * result. The dump must give exactly one UserTraffic10Min row, for the known user on the chosen
 * interfaces, and remove its sMedia_ file. The NFA_SocialMedia property, the aggregation directory
 * and a running loader are all set up before any flow is added. The load happens on another
 * thread, so the test polls for the row.
 */
package com.adventnet.netflow.smedia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.flow.packets.V5_Flow;
import com.adventnet.netflow.flow.util.AggLoader;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class SocialMediaDataHandlerTest
{
	static V5_Flow flow(long src, long dst, long inIf, long outIf, long time)
	{
		V5_Flow f = new V5_Flow();
		f.src_addr = src;
		f.dst_addr = dst;
		f.inIfID = inIf;
		f.outIfID = outIf;
		f.flowTime = time;
		return f;
	}

	@Test
	void flowsOfKnownUsersOnChosenInterfacesLoadIntoUserTraffic() throws Exception
	{
		TestDatabase.setUp();
		System.setProperty("NFA_SocialMedia", "true");
		String dir = System.getProperty("server.home") + File.separator + "TmpAggData" + File.separator;
		AggLoader.getInstance().createAggDataDirectory();
		AggLoader.getInstance().startAggLoader();
		SocialMediaDataHandler smh = SocialMediaDataHandler.getInstance();
		long user = 0x0a000005L;
		// Start of the ten-minute bucket two buckets back. For example, a clock of 2,500,000 ms
		// gives 2,400,000 - 1,200,000 = 1,200,000.
		long bucket = System.currentTimeMillis() / 600000L * 600000L - 1200000L;
		// Maps an address to a user id. 0x0a000006 gets 43 here and is removed further down.
		smh.loadMediaList(user, 42);
		smh.loadMediaList(0x0a000006L, 43);
		smh.setSelInf(new HashSet<Long>(Arrays.asList(1L, 2L)));
		// As the expected row shows, the user as source counts as upload (1000) and as destination
		// counts as download (500 + 250 = 750). Either the input or the output interface being
		// chosen is enough.
		smh.addSocialMediaData(flow(user, 0x08080808L, 1, 9, bucket + 1000), 1000);
		smh.addSocialMediaData(flow(0x08080808L, user, 9, 2, bucket + 2000), 500);
		smh.addSocialMediaData(flow(0x08080808L, user, 9, 2, bucket + 3000), 250);
		// on an interface not chosen, and of a user no longer known
		smh.addSocialMediaData(flow(user, 0x08080808L, 3, 9, bucket + 4000), 7);
		// -1 makes this address unknown, so its flow below adds no row.
		smh.loadMediaList(0x0a000006L, -1);
		smh.addSocialMediaData(flow(0x0a000006L, 0x08080808L, 1, 9, bucket + 5000), 9);
		smh.dumpSocialMedia(bucket, dir);
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			// Up to 100 tries, 100 ms apart, for the loader to insert the row.
			for (int i = 0; i < 100; i++) {
				ResultSet rs = st.executeQuery("SELECT USERID, UPLOAD_OCTETS, DOWNLOAD_OCTETS, COLLECTION_TIME FROM UserTraffic10Min ORDER BY USERID");
				if (rs.next()) {
					// COLLECTION_TIME is the bucket passed to dumpSocialMedia.
					assertEquals("42 1000 750 " + new Timestamp(bucket), rs.getLong(1) + " " + rs.getLong(2) + " " + rs.getLong(3) + " " + rs.getTimestamp(4));
					assertEquals(false, rs.next());
					// The dump's sMedia_ file is removed once it has been loaded.
					assertEquals(0, new File(dir).listFiles((d, n) -> n.startsWith("sMedia_")).length);
					return;
				}
				Thread.sleep(100);
			}
		}
		throw new AssertionError("no UserTraffic10Min row");
	}
}
