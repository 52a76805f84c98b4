/*
 * Stand-in for the host's part of starting the service: it reads the settings of conf/, makes
 * sure the product database (made on its PostgreSQL server when missing, as the host's install
 * does) holds the schema (conf/schema.sql), creates the service, calls
 * create(null) and start(), and stop() when the program ends (Ctrl-C or SIGTERM). The program
 * runs with server.home at the checkout (or the folder the property names) and user.dir at its
 * bin folder, as the host's own start does.
 */
package com.adventnet.mfw;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.flow.collector.NetFlowService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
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

	/** The host's start of the service: the folders it runs in, the schema, create and start. */
	public static NetFlowService startService() throws Exception
	{
		String home = new File(System.getProperty("server.home", ".")).getCanonicalPath();
		System.setProperty("server.home", home);
		System.setProperty("user.dir", home + File.separator + "bin");
		new File(home, "bin").mkdirs();
		new File(home, "tmp").mkdirs();
		try {
			RelationalAPI.getInstance().getConnection().close();
		} catch (SQLException e) {
			if (!"3D000".equals(e.getSQLState())) {
				throw e;
			}
			String url = RelationalAPI.getInstance().getDBUrl();
			String name = url.replaceAll("^jdbc:postgresql://[^/]*/([^?]*).*$", "$1");
			try (Connection conn = DriverManager.getConnection(url.replace("/" + name, "/postgres"), RelationalAPI.getInstance().getProperty("username"), RelationalAPI.getInstance().getProperty("password")); Statement st = conn.createStatement()) {
				st.execute("CREATE DATABASE " + name);
			}
		}
		ensureSchema();
		final NetFlowService service = new NetFlowService();
		service.create(null);
		service.start();
		return service;
	}

	public static void main(String[] args) throws Exception
	{
		NetFlowService service = startService();
		Runtime.getRuntime().addShutdownHook(new Thread(service::stop, "NetFlowService-stop"));
	}
}
