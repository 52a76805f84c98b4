/*
 * Holds one port-range application and tests a protocol-port key against its bounds. Two instances
 * are equal when their bounds match, whatever their appId or name, so a hashed set keeps one entry
 * per range.
 */
package com.adventnet.netflow.flow.util;

/**
 * An application defined by a span of ports of one protocol, kept as (protocol << 16) + port
 * keys.
 */
public class PortRangeApps
{
    private final long startPortProt;
    private final long endPortProt;
    private final Object appId;
    private final String name;

    public PortRangeApps(long startPortProt, long endPortProt, Object appId, String name)
    {
        this.startPortProt = startPortProt;
        this.endPortProt = endPortProt;
        this.appId = appId;
        this.name = name;
    }

    public long getStartPortProt()
    {
        return startPortProt;
    }

    public long getEndPortProt()
    {
        return endPortProt;
    }

    public Object getAppID()
    {
        return appId;
    }

    public boolean isPortInRange(Long key)
    {
        // Both ends are inclusive; for example, protocol 6 with ports 1000 to 2000 gives keys
        // 394216 to 395216. A null key throws on unboxing.
        return key >= startPortProt && key <= endPortProt;
    }

    public boolean equals(Object o)
    {
        return (o instanceof PortRangeApps) && ((PortRangeApps) o).startPortProt == startPortProt && ((PortRangeApps) o).endPortProt == endPortProt;
    }

    public int hashCode()
    {
        // Mixes the same two bounds that equals compares; for example, start 394216 and end 395216
        // hash to 394216*31+395216 = 12615912.
        return Long.hashCode(startPortProt * 31 + endPortProt);
    }
}
