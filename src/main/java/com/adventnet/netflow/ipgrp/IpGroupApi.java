package com.adventnet.netflow.ipgrp;

import com.adventnet.netflow.utils.Util;

/**
 * The IP groups flows are matched against.
 */
public class IpGroupApi
{
    private static IpGroupApi ipGroupApi = null;

    public static synchronized IpGroupApi getInstance()
    {
        if (ipGroupApi == null) {
            ipGroupApi = new IpGroupApi();
        }
        return ipGroupApi;
    }

    /**
     * The IPv4 address of a number as dotted text.
     */
    public String getAddressString(long ip)
    {
        return Util.str_addr(ip);
    }
}
