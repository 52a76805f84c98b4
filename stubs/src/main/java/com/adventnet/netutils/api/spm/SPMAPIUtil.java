/* Stand-in for the switch-port mapper's API helpers: text checks and the host's device queue. */
package com.adventnet.netutils.api.spm;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;

public class SPMAPIUtil
{
	/* the switch addresses queued for the host's device list */
	private static Set<String> opmDevices = Collections.synchronizedSet(new LinkedHashSet<String>());

	/** Whether the text holds a value: not null, not blank and not the text "null". */
	public static boolean isNotNull(String text)
	{
		return text != null && text.trim().length() > 0 && !"null".equals(text.trim());
	}

	public void addSPMDeviceInOpManager(HttpServletRequest req, String ipAddress)
	{
		opmDevices.add(ipAddress);
	}
}
