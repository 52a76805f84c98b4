/*
 * Stand-in for the host's part of starting the service: it makes sure the schema
 * (conf/schema.sql) is in the product database.
 */
package com.adventnet.mfw;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

public class NetFlowStarter
{
	/** Runs conf/schema.sql, whose statements leave what is already there as it is. */
	public static void ensureSchema() throws Exception
	{
		File schema = new File(System.getProperty("server.home", "."), "conf" + File.separator + "schema.sql");
		String sql = new String(Files.readAllBytes(schema.toPath()), StandardCharsets.UTF_8);
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			st.execute(sql);
		}
	}
}
