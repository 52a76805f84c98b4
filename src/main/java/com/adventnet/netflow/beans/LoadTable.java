/*
 * Checks the row count of CountryCodeOnly and stops if it is non-empty. Otherwise it reads the CSV
 * under server.home, batches one insert per valid line and executes the batch once.
 * isTablePopulated becomes true only after a count above zero or a completed load.
 */
package com.adventnet.netflow.beans;

import com.adventnet.db.api.RelationalAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fills the country table CountryCodeOnly from conf/netflow/CountryCodeOnly.csv (ip_from, ip_to,
 * country_code, country_name a line) when it is empty, at the start's prepopulation; the geo
 * lookups wait for it.
 */
public class LoadTable
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
	private static LoadTable loadTable = null;

	/**
	 * Stays false when the load throws, so a caller can call populateTable again.
	 */
	public boolean isTablePopulated = false;

	public static synchronized LoadTable getInstance()
	{
		if (loadTable == null) {
			loadTable = new LoadTable();
		}
		return loadTable;
	}

	/**
	 * Synchronized, so two callers cannot both see an empty table and insert every row twice.
	 */
	public synchronized void populateTable()
	{
		File data = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "netflow" + File.separator + "CountryCodeOnly.csv");
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select count(*) from CountryCodeOnly")) {//NO I18N
				rs.next();
				if (rs.getLong(1) > 0) {
					isTablePopulated = true;
					return;
				}
			}
			try (BufferedReader in = new BufferedReader(new FileReader(data)); PreparedStatement ps = conn.prepareStatement("insert into CountryCodeOnly (ip_from, ip_to, country_code, country_name) values (?, ?, ?, ?)")) {//NO I18N
				String line;
				while ((line = in.readLine()) != null) {
					// The limit of 4 keeps any further commas in the country name, so
					// "1,2,US,Korea, Republic of" yields the name "Korea, Republic of". Lines with
					// fewer than four fields are skipped.
					String[] fields = line.split(",", 4);
					if (fields.length < 4) {
						continue;
					}
					// A bound that is not numeric throws here, which ends the load before
					// executeBatch. The error is logged and the flag stays false.
					ps.setLong(1, Long.parseLong(fields[0].trim()));
					ps.setLong(2, Long.parseLong(fields[1].trim()));
					ps.setString(3, fields[2].trim());
					ps.setString(4, fields[3].trim());
					ps.addBatch();
				}
				ps.executeBatch();
			}
			isTablePopulated = true;
		} catch (Exception e) {
			nfLogger.log(Level.SEVERE, "Unable to load the country table from " + data, e);
		}
	}
}
