/* Stand-in for the host's product flags: this host is the flow collector product. */
package com.adventnet.me.itom.framework;

public class FrameworkUtil
{
    public static boolean isNetFlow = true;
}
