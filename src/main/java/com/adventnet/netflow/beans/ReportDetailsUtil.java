package com.adventnet.netflow.beans;

import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.IPRangeServer;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Literals the report SQL is built with, in the form of the database in use.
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
     * The time as a timestamp literal's text, e.g. "2024-03-01 10:20:30".
     */
    public String getTimeStamp(long time)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /**
     * The address column value of an address, with its closing bracket left for the caller:
     * inet('10.0.0.1' on PostgreSQL, INET_ATON('10.0.0.1' on MySQL, CONVERT(varbinary(16),0x0a000001
     * on SQL Server.
     */
    public String getHexVal(String address)
    {
        String addr = String.valueOf(address).trim().replace("'", "''");
        if (NetFlowUtil.dbType == 1) {
            try {
                StringBuilder hex = new StringBuilder();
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
        if (addr.indexOf(':') != -1) {
            return InetAddress.getByName(addr).getAddress();
        }
        long ip = IPRangeServer.getAddrLong(addr);
        return new byte[] {(byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip};
    }
}
