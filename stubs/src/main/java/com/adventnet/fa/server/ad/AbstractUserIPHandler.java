/*
 * Stand-in for the host's user-IP handlers: their shared cache of the users the AD, DHCP and
 * manual sources name, by "<server>#<ip address>".
 */
package com.adventnet.fa.server.ad;

import java.util.Hashtable;

public abstract class AbstractUserIPHandler
{
	public static Hashtable dataMap = new Hashtable();
}
