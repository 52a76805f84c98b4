/*
 * Resolves IPv4 addresses to countries against the CountryCodeOnly range table and keeps the
 * answers in a static cache keyed by numeric address. getLocationName answers single lookups and
 * stores a GeoLocation per address, including an "Unknown" one when no range matches; isUnknown
 * reads only that cache. populateCountryIP loads every table range that overlaps a given address
 * span into the shared instance's parallel startList and endList. addinResult then tests addresses
 * against those lists, so it must run after a populate call.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.beans.LoadTable;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class GeoLocationResolver {

	/**
	 * Created lazily by getInstance; the instance fields startList and endList belong to this one
	 * object.
	 */
	private static GeoLocationResolver gResolver = null;
	/**
	 * Shared across all instances; maps the Long address to its GeoLocation and is never cleared
	 * here, so it grows with each distinct address looked up.
	 */
	public static LinkedHashMap geoLocationMap = new LinkedHashMap();
	public ArrayList startList= new ArrayList();
	public ArrayList endList = new ArrayList();
	public static GeoLocationResolver getInstance() {
		if (gResolver == null) {
			gResolver = new GeoLocationResolver();
		}
		return gResolver;
	}

	
	public GeoLocation getLocationName(String ipaddress) {
		GeoLocation gLocation = null;
		// Any address containing a colon is treated as IPv6 and gets 0 instead of being converted;
		// it is rejected just below.
		long ipAddr = ipaddress.indexOf(":") != -1 ? 0 : IPRangeServer.getAddrLong(ipaddress); //NO I18N
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Until the range table is loaded, no lookup is made and nothing is cached.
		if(!LoadTable.getInstance().isTablePopulated) {
			return null;
		}
		if(ipaddress.indexOf(":")!=-1) { //NO I18N
			return null;
		}
		else if (geoLocationMap.containsKey(ipAddr) ) {
			gLocation = (GeoLocation) geoLocationMap.get(ipAddr);
		} 
		else {
			try {
				LinkedList<Long>whereCri=new LinkedList<Long>();
				String query = "select ip_from, ip_to, country_code, country_name from CountryCodeOnly where ? between ip_from and ip_to"; //NO I18N
				whereCri.add(ipAddr);
				conn = RelationalAPI.getInstance().getConnection();
				stmt = conn.prepareStatement(query);
				DBQueryUtil.getInstance().setStmtValues(conn, stmt, whereCri);
				rs = stmt.executeQuery();
				boolean nxt = rs.next();

				if (!nxt) {
					// When no range matches, an Unknown entry with range 0 to 0 is cached so the
					// same address is not queried again.
					gLocation = new GeoLocation(ipaddress, ipAddr, "Unknown", "-", 0, 0); //NO I18N
					geoLocationMap.put(ipAddr, gLocation);
				}

				// If several ranges contain the address, each row overwrites the cache entry and
				// the last row wins.
				for (; nxt; nxt = rs.next()) {
					long longStartIP = Long.valueOf(rs.getString(1));//ip_from column //NO I18N
					long longEndIP = Long.valueOf(rs.getString(2)); // ip_to column //NO I18N
					String countryShort = rs.getString(3); // country_code column //NO I18N
					String countryLong = rs.getString(4); //country_name column //NO I18N
					// Country names containing a hyphen are stored as Unknown with code "-", while
					// the matched range is kept.
					if(countryLong.indexOf("-")!=-1&&!countryLong.equals("")) { 
						gLocation = new GeoLocation(ipaddress, ipAddr, "Unknown","-", longStartIP, longEndIP); //NO I18N
						geoLocationMap.put(ipAddr, gLocation);
					}
					else {
						gLocation = new GeoLocation(ipaddress, ipAddr, countryLong,countryShort, longStartIP, longEndIP);
						geoLocationMap.put(ipAddr, gLocation);
					}
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			} finally {
				try {
					if (rs != null)
						rs.close();
					if (stmt != null)
						stmt.close();
					if (conn != null)
						conn.close();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return gLocation;

	}

	public void populateCountryIP(String locationName, String countryCode, String startIP, String endIP){
		// Fresh lists replace the previous result, so a failed query leaves both lists empty.
		startList= new ArrayList();
		endList = new ArrayList();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String query = "select ip_from, ip_to from CountryCodeOnly where";//No I18N
			LinkedList<Long>whereCri=new LinkedList<  >();
			// address strings are bound as parameters for the inet_aton variants
			boolean bindAddresses = false;
			// The filter keeps ranges that overlap the span: ip_from <= end and ip_to >= start. On
			// postgres both ends are converted to numbers here; otherwise the database converts
			// the address strings with inet_aton.
			if(System.getProperty("dbType").equalsIgnoreCase("postgres")){//NO I18N
				whereCri.add(IPRangeServer.getAddrLong(endIP));
				whereCri.add(IPRangeServer.getAddrLong(startIP));
				query=query+" ip_from <= ? and ip_to >= ? ";//No I18N
			}
			else if(System.getProperty("dbType").equalsIgnoreCase("mssql")){//NO I18N
				query=query+" ip_from <= dbo.inet_aton(?) and ip_to >= dbo.inet_aton(?)";//No I18N
				bindAddresses = true;
			}
			else {
				query=query+" ip_from <= inet_aton(?) and ip_to >= inet_aton(?)";//No I18N
				bindAddresses = true;
			}
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.prepareStatement(query);
			DBQueryUtil.getInstance().setStmtValues(conn, stmt, whereCri);
			// Parameter 1 is the end address and parameter 2 the start, matching the placeholder
			// order in both query forms.
			if (bindAddresses) {
				stmt.setString(1, endIP);
				stmt.setString(2, startIP);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				startList.add(Long.valueOf(Long.valueOf(rs.getString("ip_from"))));//NO I18N
				endList.add(Long.valueOf(Long.valueOf(rs.getString("ip_to"))));//NO I18N
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ;
	}

	public boolean addinResult(long ipAddr){
		boolean add = false;
		// startList and endList share indices, with entry i being one range. Example: with ranges
		// 10-20 and 30-40, ipAddr 35 returns true at i = 1, and 25 returns false.
		for(int i=0;i<startList.size();i++){
			long sIP = ((Long) startList.get(i)).longValue();
			long eIP = ((Long)endList.get(i)).longValue();
			if(ipAddr>=sIP && ipAddr<=eIP) {
				add = true;
				break;
			}
		}
		return add;
	}
	
	public boolean isUnknown(long ipAddr){
		// Both an uncached address and a cached Unknown entry (in any case) count as unknown.
		if(geoLocationMap.containsKey(ipAddr)){
			String locationName = ((GeoLocation)geoLocationMap.get(ipAddr)).getLocationName();
			if(!locationName.equalsIgnoreCase("Unknown")) {//NO I18N
				return false;
			}
			return true;
		}
		return true;
	}
}
