/*
 * Formats report values: byte counts in readable units, times as timestamp text, and addresses as
 * a database-specific SQL value expression chosen by NetFlowUtil.dbType.
 */
package com.adventnet.netflow.beans;

import com.adventnet.netflow.flow.util.IPRangeServer;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers the reports share to present their values.
 */
public class ReportDetailsUtil
{
	private static ReportDetailsUtil reportDetailsUtil = null;

	public static synchronized ReportDetailsUtil getInstance()
	{
		if (reportDetailsUtil == null) {
			reportDetailsUtil = new ReportDetailsUtil();
		}
		return reportDetailsUtil;
	}

	/**
	 * A byte count in the largest 1024-based unit it reaches, e.g. 1536 gives "1.5 KB".
	 */
	public String getKiloMegaBytes(double bytes)
	{
		// The thresholds are 2^30, 2^20 and 2^10. The quotient is not rounded, so 1500 gives
		// "1.46484375 KB".
		if (bytes >= 1073741824) {
			return (bytes / 1073741824) + " GB";
		} else if (bytes >= 1048576) {
			return (bytes / 1048576) + " MB";
		} else if (bytes >= 1024) {
			return (bytes / 1024) + " KB";
		}
		return bytes + " Bytes";
	}

    /**
     * The time as a timestamp literal's text, e.g. "2024-03-01 10:20:30".
     */
    public String getTimeStamp(long time)
    {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe. It
        // uses the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /**
     * The address column value of an address, with its closing bracket left for the caller:
     * inet('10.0.0.1' on PostgreSQL, INET_ATON('10.0.0.1' on MySQL, CONVERT(varbinary(16),0x0a000001
     * on SQL Server.
     */
    public String getHexVal(String address)
    {
        // String.valueOf turns null into the text "null". Doubling single quotes keeps the address
        // from ending the SQL literal early.
        String addr = String.valueOf(address).trim().replace("'", "''");
        if (NetFlowUtil.dbType == 1) {
            // If the address cannot be parsed, the value becomes NULL rather than an exception.
            try {
                StringBuilder hex = new StringBuilder();
                // getByAddress accepts only 4-byte or 16-byte arrays, so the hex is 8 or 32
                // digits.
                for (byte b : InetAddress.getByAddress(toBytes(addr)).getAddress()) {
                    hex.append(String.format("%02x", b));
                }
                return "CONVERT(varbinary(16),0x" + hex;
            } catch (Exception e) {
                return "CONVERT(varbinary(16),NULL";
            }
        }
        return (NetFlowUtil.dbType == 2 ? "INET_ATON('" : "inet('") + addr + "'";
    }

    private static byte[] toBytes(String addr) throws Exception
    {
        // A colon marks an IPv6 address, which InetAddress parses directly.
        if (addr.indexOf(':') != -1) {
            return InetAddress.getByName(addr).getAddress();
        }
        long ip = IPRangeServer.getAddrLong(addr);
        return new byte[] {(byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip};
    }
}
