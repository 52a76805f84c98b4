/*
 * Defines an application by protocol, an inclusive port span and an address range, stored either
 * as IPv4 numbers or as IPv6 BigIntegers.
 */
package com.adventnet.netflow.flow.util;

import java.math.BigInteger;

/**
 * An application defined by protocol, port span and address range (IPv4 as numbers, IPv6 as big
 * numbers).
 */
public class IPAddressApp
{
    private final long port;
    private final long endPort;
    private final long prot;
    private long startIP;
    private long endIP;
    private BigInteger startIP6;
    private BigInteger endIP6;
    private final Long appId;
    private final String name;

    /**
     * The IPv4 form leaves both IPv6 bounds null.
     */
    public IPAddressApp(long port, long endPort, long prot, long startIP, long endIP, Long appId, String name)
    {
        this.port = port;
        this.endPort = endPort;
        this.prot = prot;
        this.startIP = startIP;
        this.endIP = endIP;
        this.appId = appId;
        this.name = name;
    }

    public IPAddressApp(long port, long endPort, long prot, BigInteger startIP6, BigInteger endIP6, Long appId, String name)
    {
        // The IPv6 form sets the IPv4 range to 0..0, so only the IPv6 bounds are non-null.
        this(port, endPort, prot, 0, 0, appId, name);
        this.startIP6 = startIP6;
        this.endIP6 = endIP6;
    }

    public Long getAppID()
    {
        return appId;
    }

    public long getProtocol()
    {
        return prot;
    }

    public long getStartIPAddress()
    {
        return startIP;
    }

    public long getEndIPAddress()
    {
        return endIP;
    }

    public BigInteger getStartIP6Address()
    {
        return startIP6;
    }

    public BigInteger getEndIP6Address()
    {
        return endIP6;
    }

    public boolean isPortInRange(long p)
    {
        // Both ends are inclusive: port 80 with endPort 90 matches 80 and 90 but not 91. An
        // endPort below port matches nothing.
        return p >= port && p <= endPort;
    }
}
