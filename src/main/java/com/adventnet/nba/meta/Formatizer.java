/*
 * Both methods tell IPv6 text from IPv4 by a colon and hand IPv4 text to
 * IPRangeServer.getAddrLong.
 */
package com.adventnet.nba.meta;

import com.adventnet.netflow.flow.util.IPRangeServer;

import java.math.BigInteger;
import java.net.InetAddress;

/**
 * Turns the text of an address field into its number: dotted IPv4 text into a long, IPv4 or IPv6
 * text into a BigInteger.
 */
public class Formatizer {

    /**
     * Null for IPv6 text, which does not fit the IPv4 field.
     */
    public Long toLong(String value) {
        if (value.contains(":")) {
            return null;
        }
        return IPRangeServer.getAddrLong(value);
    }

    public BigInteger toBigInteger(String value) throws Exception {
        if (!value.contains(":")) {
            return BigInteger.valueOf(IPRangeServer.getAddrLong(value));
        }
        // Signum 1 keeps the 16 address bytes as a non-negative number; text without a colon never
        // reaches this lookup.
        return new BigInteger(1, InetAddress.getByName(value.trim()).getAddress());
    }
}
