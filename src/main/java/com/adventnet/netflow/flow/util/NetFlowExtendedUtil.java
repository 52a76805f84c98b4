/*
 * Holds flow settings and maps shared through static fields, with a lazily made singleton for the
 * instance methods. The LAN test and validIP parse address text with InetAddress.
 * checkAndUpdateRouterMap edits the id-to-IP map that NetFlowUtil owns. The populate methods run
 * at start: populateManagementIPCache fills ridVsmip from NetFlow_Router, and
 * NetFlowUtil.scanInterfaceStatusInfo later reads that map to choose the SNMP target.
 */
package com.adventnet.netflow.flow.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Flow helpers beside NetFlowUtil: the user-resolution settings, the LAN test of addresses and
 * address validation.
 */
public class NetFlowExtendedUtil
{
	private static NetFlowExtendedUtil extUtil = null;

	public static synchronized NetFlowExtendedUtil getInstance()
	{
		if (extUtil == null) {
			extUtil = new NetFlowExtendedUtil();
		}
		return extUtil;
	}

	/**
	 * Which resolvers turn addresses into users and cloud names, and the order the user resolvers
	 * are asked in (USER_IP_RESOLVE_PRIORITY).
	 */
	public static boolean resolveCloudName = false;
	public static boolean resolveManualUser = true;
	public static boolean resolveADUser = true;
	public static boolean resolveDHCPUser = true;
	public static String resolveUserPriority = "Manual,AD,DHCP";

	/**
	 * Whether the address lies on the device's LAN side: a private (site-local or unique-local) address.
	 */
	public boolean isLANIpaddressForDevice(String routerIp, String ipAddress, boolean isV6)
	{
		try {
			// getByName parses a literal address without a lookup, but a host name goes through
			// DNS; any failure counts as not LAN.
			InetAddress addr = InetAddress.getByName(ipAddress);
			// Site-local covers the IPv4 private ranges. The mask test catches IPv6 unique-local
			// addresses: for fd12::1 the first byte is 0xfd, and 0xfd & 0xfe gives 0xfc.
			return addr.isSiteLocalAddress() || (addr instanceof Inet6Address && (addr.getAddress()[0] & 0xfe) == 0xfc);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Whether the text is an IPv4 address (four dotted numbers up to 255) or an IPv6 address.
	 */
	public static boolean validIP(String ip)
	{
		if (ip == null) {
			return false;
		}
		if (ip.indexOf(':') != -1) {
			try {
				return ip.matches("[0-9a-fA-F:.]+") && InetAddress.getByName(ip) instanceof Inet6Address;
			} catch (Exception e) {
				return false;
			}
		}
		// The limit of -1 keeps trailing empty parts, so "1.2.3." splits into four parts whose
		// last is empty and then fails the digit check.
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4) {
			return false;
		}
		for (String part : parts) {
			if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Router id to the management IP that SNMP requests to the router go to.
	 */
	public static Map<Long, String> ridVsmip = new ConcurrentHashMap<Long, String>();
    /**
     * Set on a probe whose device and interface ids are shifted up by the probe's base id.
     */
    public static boolean isOPMEE_Probe_NFAIDChange = false;
    /**
     * Starts at 0 and nothing here changes it, so ids shifted by it stay unshifted unless it is
     * set elsewhere.
     */
    private long probeInterfaceBaseID = 0;

    public long getProbeInterfaceBaseID()
    {
        return probeInterfaceBaseID;
    }

    /**
     * Adds a device (or a cloud region) to the id-to-address map, or removes it.
     */
    public void checkAndUpdateRouterMap(String deviceIP, Long deviceID, boolean isRemove)
    {
        if (isRemove) {
            // Both branches act on NetFlowUtil's shared id-to-IP map, which every reader of
            // getIDVSIP sees.
            NetFlowUtil.getIDVSIP().remove(deviceID);
        } else {
            NetFlowUtil.getIDVSIP().put(deviceID, deviceIP);
        }
    }

    // the start

    /**
     * The management IP of each router not given one: its own address.
     */
    public static void populateManagementIPCache()
    {
        // Connection, statement and result set are all closed by the try; an SQL error is printed
        // and leaves the map partly filled.
        try (java.sql.Connection conn = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); java.sql.Statement st = conn.createStatement(); java.sql.ResultSet rs = st.executeQuery("select ROUTER_ID, ROUTER_IP from NetFlow_Router")) {
            while (rs.next()) {
                // putIfAbsent keeps a management IP that was already set, so only routers without
                // one get their own address.
                ridVsmip.putIfAbsent(rs.getLong(1), rs.getString(2));
            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The access points of the wireless controllers, as WlcCacheDumper last wrote them.
     */
    public static void populateApMacNameCache()
    {
        // Delegates wholly to WlcCacheDumper.load.
        WlcCacheDumper.load();
    }

    /**
     * The DPI agents send their data as files (DPIDataDumper); there is no agent list to load.
     */
    public static void populateDPICache()
    {
    }

    /**
     * The host has no sensors (SensorUtil), so none to load.
     */
    public static void populateSensorCache()
    {
    }

    /**
     * No device has its IP groups made from CIDR blocks automatically; nothing to load.
     */
    public void populateAutoCIDRDeviceList()
    {
    }

    /**
     * The LAN side of an address is decided as the report asks (isLANIpaddressForDevice); there is
     * no query to prepare.
     */
    public void populateLANWANReportQuery() throws Exception
    {
    }
}
