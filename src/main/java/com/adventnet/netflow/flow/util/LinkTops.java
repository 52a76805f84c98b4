package com.adventnet.netflow.flow.util;

/**
 * The traffic of one link (an interface, IP group or AS) in one ten-minute interval.
 */
public class LinkTops
{
    private final long tenMinStart;
    private final boolean isWLC;
    private boolean isGrp = false;
    private boolean isAs = false;
    private Long routerId = null;

    public LinkTops(long tenMinStart, boolean isWLC)
    {
        this.tenMinStart = tenMinStart;
        this.isWLC = isWLC;
    }

    public void setIsGrp(boolean isGrp)
    {
        this.isGrp = isGrp;
    }

    public void setIsAs(boolean isAs)
    {
        this.isAs = isAs;
    }

    public void setRouterId(Long routerId)
    {
        this.routerId = routerId;
    }
}
