/*
 * Wraps an IP address for the sFlow decoder and flow-log readers, kept as bytes in the Address
 * base: empty, copied from raw bytes, or parsed from text.
 */
package com.adventnet.netflow.sflow;

import com.adventnet.netflow.flow.struct.Address;
import com.adventnet.netflow.flow.util.IPRangeServer;

import java.net.InetAddress;
import java.util.logging.Logger;

/**
 * An address decoded from an sFlow sample or read from a cloud flow-log line. A new one is
 * 0.0.0.0.
 */
public class SFLAddress extends Address
{
    private static Logger sfLogger = Logger.getLogger("com.adventnet.netflow.flow.sflow");

    public SFLAddress()
    {
    }

    /**
     * The address of the 4 (IPv4) or 16 (IPv6) bytes given.
     */
    public SFLAddress(byte[] bytes)
    {
        setBytes(bytes);
    }

    /**
     * An IPv4 or IPv6 literal; anything else leaves 0.0.0.0.
     */
    public SFLAddress(String addr)
    {
        try {
            // Text with a colon goes to InetAddress as IPv6; any other text is turned into a
            // number by IPRangeServer and back into bytes through Address.
            if (addr.indexOf(':') != -1) {
                setBytes(InetAddress.getByName(addr).getAddress());
            } else {
                setBytes(new Address(IPRangeServer.getAddrLong(addr)).getBytes());
            }
        } catch (Exception e) {
            sfLogger.finer("Not an address: " + addr);
        }
    }
}
