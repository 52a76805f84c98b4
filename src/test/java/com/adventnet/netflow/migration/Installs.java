/*
 * Builds throwaway installs for the migration tests, each a temporary folder copied from the
 * checkout with its own PostgreSQL database named after its side. make recreates the database from
 * conf/schema.sql and writes the install's connection settings and free web ports. sql, value and
 * exists then let tests seed and inspect either side, and dropAll removes both databases
 * afterwards. Every connection is opened and closed per call, so nothing is shared between calls
 * but the databases themselves.
 */
package com.adventnet.netflow.migration;

import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.stream.Stream;

/**
 * Installs of this project for the migration's tests: a folder with the checkout's conf/, html/
 * and bin/ (its web ports free ones), and its own database (netflow.test.db + "_src" or "_dst")
 * made anew with conf/schema.sql.
 */
final class Installs
{
	/**
	 * The checkout root, taken from server.home; conf, html and bin are copied from here.
	 */
	static final Path HOME = Paths.get(System.getProperty("server.home"));

	private Installs()
	{
	}

	static String url(String side)
	{
		// The database name is netflow.test.db, defaulting to "netflow_test", plus "_src" or
		// "_dst".
		return "jdbc:postgresql://127.0.0.1:5432/" + System.getProperty("netflow.test.db", "netflow_test") + "_" + side;
	}

	/** A new install; password, when given, is stored encrypted under the install's CryptTag. */
	static Path make(String side, String password) throws Exception
	{
		String db = url(side).substring(url(side).lastIndexOf('/') + 1);
		// FORCE drops the database even while connections to it remain, for example from a service
		// that a previous test started.
		admin("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)", "CREATE DATABASE " + db);
		// The whole schema file goes to the database in one execute call.
		sql(side, new String(Files.readAllBytes(HOME.resolve("conf/schema.sql"))));
		Path home = Files.createTempDirectory("install-" + side);
		for (String dir : new String[] {"conf", "html", "bin"}) {
			try (Stream<Path> files = Files.walk(HOME.resolve(dir))) {
				for (Path f : (Iterable<Path>) files::iterator) {
					// Each file keeps its path relative to the checkout under the new home.
					Path to = home.resolve(HOME.relativize(f).toString());
					if (Files.isDirectory(f)) {
						Files.createDirectories(to);
					} else {
						Files.copy(f, to, StandardCopyOption.COPY_ATTRIBUTES);
					}
				}
			}
		}
		// The password is encrypted under the copy's own CryptTag, as a real install stores it, so
		// the tool can decrypt it. The first migration test expects "src-secret" in clear in
		// NFA_PATH. A null password leaves the password line empty.
		String tag = NFAOPMDataIntegration.getCryptTag(home.resolve("conf/customer-config.xml").toFile());
		Files.write(home.resolve("conf/database_params.conf"), ("url=" + url(side) + "?stringtype=unspecified\nusername=postgres\npassword="
				+ (password == null ? "" : CryptoUtil.encrypt(password, 2, tag)) + "\n").getBytes());
		Path serverXml = home.resolve("conf/server.xml");
		String xml = new String(Files.readAllBytes(serverXml));
		// The HTTP and HTTPS ports are replaced with ports that were free when checked, so a
		// service started from this install does not clash with ports already in use.
		xml = xml.replaceAll("(name=\"HTTP_PORT\" port=\")\\d+", "$1" + freePort()).replaceAll("(name=\"HTTPS_PORT\" port=\")\\d+", "$1" + freePort());
		Files.write(serverXml, xml.getBytes());
		return home;
	}

	static int freePort() throws Exception
	{
		// The socket is closed before returning, so the port is only known to be free at that
		// moment.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void sql(String side, String... statements) throws Exception
	{
		// Statements run in order under the driver's default auto-commit, so the ones before a
		// failing statement stay applied.
		try (Connection conn = DriverManager.getConnection(url(side), "postgres", ""); Statement st = conn.createStatement()) {
			for (String statement : statements) {
				st.execute(statement);
			}
		}
	}

	/** The first column of the query's rows, joined by commas; null for no row. */
	static String value(String side, String query) throws Exception
	{
		try (Connection conn = DriverManager.getConnection(url(side), "postgres", ""); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
			StringBuilder values = null;
			while (rs.next()) {
				// The first row creates the builder and each later row adds a comma first. For
				// rows "a" and "b" the result is "a,b"; a SQL null column appears as "null".
				values = values == null ? new StringBuilder() : values.append(',');
				values.append(rs.getString(1));
			}
			return values == null ? null : values.toString();
		}
	}

	static void dropAll() throws Exception
	{
		for (String side : new String[] {"src", "dst"}) {
			String db = url(side).substring(url(side).lastIndexOf('/') + 1);
			admin("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
		}
	}

	private static void admin(String... statements) throws Exception
	{
		// Connects to the postgres database, because a database cannot be created or dropped over
		// a connection to itself.
		try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement st = conn.createStatement()) {
			for (String statement : statements) {
				st.execute(statement);
			}
		}
	}

	static void write(Path file, String text) throws Exception
	{
		// Missing parent folders are created first, so files can go at any depth in a fresh
		// install.
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes());
	}

	static boolean exists(Path home, String file)
	{
		// The file is resolved relative to the install's home.
		return new File(home.toFile(), file).exists();
	}
}
