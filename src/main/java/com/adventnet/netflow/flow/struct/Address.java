/*
 * Holds an address both as raw bytes and as a non-negative BigInteger built from them, so callers
 * can compare it as a number or print it as text. setBytes is the one place where both views are
 * set, which keeps them in step.
 */
package com.adventnet.netflow.flow.struct;

import com.adventnet.netflow.utils.Util;

import java.math.BigInteger;
import java.net.InetAddress;

/**
 * An IPv4 (4 bytes) or IPv6 (16 bytes) address of a flow, kept as its bytes and as the unsigned
 * number they make.
 */
public class Address
{
    public BigInteger address = BigInteger.ZERO;
    /**
     * A default Address is IPv4: four bytes, with number zero.
     */
    protected byte[] addrBytes = new byte[4];

    public Address()
    {
    }

    public Address(byte[] bytes)
    {
        setBytes(bytes);
    }

    /**
     * An IPv4 address given as its number, the first octet highest.
     */
    public Address(long ipv4)
    {
        setBytes(Util.toBytes(ipv4, 4));
    }

    protected void setBytes(byte[] bytes)
    {
        // Copies the input, so later changes to the caller's array do not reach this address;
        // signum 1 makes the number unsigned, e.g. bytes ff ff ff ff give 4294967295 rather than
        // -1.
        addrBytes = bytes.clone();
        address = new BigInteger(1, addrBytes);
    }

    public boolean isIPV6()
    {
        return addrBytes.length == 16;
    }

    public long getLongValue()
    {
        // For IPv6, only the low 64 bits of the number survive longValue.
        return address.longValue();
    }

    public long getAddrLong()
    {
        return address.longValue();
    }

    public BigInteger getAddrBigInt()
    {
        return address;
    }

    public byte[] getBytes()
    {
        // Returns the internal array itself, so a caller who writes into it changes the bytes
        // without updating address.
        return addrBytes;
    }

    /**
     * The bytes as lower-case hex digits without a prefix, e.g. "0a000001" for 10.0.0.1.
     */
    public String getHexString()
    {
        return Util.toHexString(addrBytes);
    }

    /**
     * Dotted text for IPv4, colon text for IPv6.
     */
    public String getInetAddrStr()
    {
        try {
            return InetAddress.getByAddress(addrBytes).getHostAddress();
        } catch (Exception e) {
            // getByAddress throws for any length other than 4 or 16; such bytes print as 0.0.0.0.
            return "0.0.0.0";
        }
    }

    public String toString()
    {
        return getInetAddrStr();
    }
}
