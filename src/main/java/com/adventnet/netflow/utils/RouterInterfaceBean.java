/*
 * Pairs one device with a Vector of its interfaces; the Vector starts empty.
 */
package com.adventnet.netflow.utils;

import java.util.Vector;

/**
 * A device with some of its interfaces (InterfaceBeans).
 */
public class RouterInterfaceBean
{
    private RouterBean routerBean;
    private Vector interfaceVector = new Vector();

    public RouterInterfaceBean(RouterBean routerBean)
    {
        this.routerBean = routerBean;
    }

    public RouterBean getRouterBean()
    {
        return routerBean;
    }

    public Vector getInterfaceVector()
    {
        // Returns the live Vector, so callers add interfaces to it directly; setInterfaceVector
        // swaps in the caller's Vector without copying it.
        return interfaceVector;
    }

    public void setInterfaceVector(Vector interfaceVector)
    {
        this.interfaceVector = interfaceVector;
    }
}
