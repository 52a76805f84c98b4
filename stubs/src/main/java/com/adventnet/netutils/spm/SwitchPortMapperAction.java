/*
 * Stand-in for the switch-port mapper's "add switch" form action: it adds the switch of the
 * request parameter ipAddress (host name or address) to the mapper's switches. An address no
 * switch can have (unresolved, wildcard or multicast) is refused with the request attributes
 * errorMessage and readKbUrl.
 */
package com.adventnet.netutils.spm;

import com.adventnet.netutils.spm.util.SPMUtil;

import java.net.InetAddress;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SwitchPortMapperAction
{
	public void addNewSwitchInputs(HttpServletRequest req, HttpServletResponse res)
	{
		String host = req.getParameter("ipAddress");
		try {
			InetAddress addr = InetAddress.getByName(host);
			if (!addr.isAnyLocalAddress() && !addr.isMulticastAddress()) {
				SPMUtil.switches.put(addr.getHostAddress(), host);
				return;
			}
		} catch (Exception e) {
		}
		req.setAttribute("errorMessage", "opu.spm.INVALID_SWITCH_ADDRESS " + host);
		req.setAttribute("readKbUrl", "opu.spm.ADD_SWITCH_HELP");
	}
}
