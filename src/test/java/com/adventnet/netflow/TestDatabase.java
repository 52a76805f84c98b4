/*
 * Gives the tests a fresh PostgreSQL database once per run. The first call of setUp drops and
 * recreates it through the server's postgres database, points database.url at it and has
 * NetFlowStarter apply the schema. Every later call returns at once, because ready is set only
 * after all of this succeeds.
 */
package com.adventnet.netflow;

import com.adventnet.mfw.NetFlowStarter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * The tests' own database on this machine's PostgreSQL (the system property netflow.test.db
 * names it): made anew once a run, with the schema applied, and set as the product database.
 */
public final class TestDatabase
{
	private static boolean ready = false;

	private TestDatabase()
	{
	}

	public static synchronized void setUp() throws Exception
	{
		if (ready) {
			return;
		}
		String name = System.getProperty("netflow.test.db", "netflow_test");
		try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement st = conn.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
			st.execute("CREATE DATABASE " + name);
		}
		System.setProperty("database.url", "jdbc:postgresql://127.0.0.1:5432/" + name + "?stringtype=unspecified");
		NetFlowStarter.ensureSchema();
		ready = true;
	}
}
