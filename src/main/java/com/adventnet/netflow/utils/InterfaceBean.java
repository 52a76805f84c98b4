/*
 * Holds an interface's id, link name, ifIndex, state and speed, set once by the constructor; only
 * the display label is exposed.
 */
package com.adventnet.netflow.utils;

/**
 * An interface of a flow exporting device.
 */
public class InterfaceBean
{
    private Long id;
    private String linkName;
    private Long ifIndex;
    private Long state;
    private Long speed;

    public InterfaceBean(Long id, String linkName, Long ifIndex, Long state, Long speed)
    {
        this.id = id;
        this.linkName = linkName;
        this.ifIndex = ifIndex;
        this.state = state;
        this.speed = speed;
    }

    /**
     * Its name, or its ifIndex when it has none.
     */
    public String getIntefaceDisp()
    {
        // An empty name counts as none; e.g. no name and ifIndex 3 gives "IfIndex3".
        return linkName != null && linkName.length() > 0 ? linkName : "IfIndex" + ifIndex;
    }
}
