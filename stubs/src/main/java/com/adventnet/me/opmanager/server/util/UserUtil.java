/*
 * Stand-in for the host's user utilities over the flow module's groups: the group lists of an AD
 * resources form (Long[] of ids) and the groups of a list of ids.
 */
package com.adventnet.me.opmanager.server.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class UserUtil
{
	private static final String[] GROUP_LISTS = {"groupList", "groupListBuss", "groupListIP", "groupListAP", "groupListSSID"};
	private static UserUtil userUtil = null;

	public static synchronized UserUtil getInstance()
	{
		if (userUtil == null) {
			userUtil = new UserUtil();
		}
		return userUtil;
	}

	/** Copies the form's group lists (device, interface, IP, access-point and SSID groups) into out. */
	public void addNFADevicesUsingId(Map props, LinkedHashMap out)
	{
		for (String list : GROUP_LISTS) {
			if (props.get(list) != null) {
				out.put(list, props.get(list));
			}
		}
	}

	public Object nfaDevGroup(Long[] ids)
	{
		return groups(ids);
	}

	public Object nfaIntfGroup(Long[] ids)
	{
		return groups(ids);
	}

	public Object nfaIPGroup(Long[] ids)
	{
		return groups(ids);
	}

	public Object nfaAPGroup(Long[] ids)
	{
		return groups(ids);
	}

	public Object nfaSSIDGroup(Long[] ids)
	{
		return groups(ids);
	}

	private ArrayList<Long> groups(Long[] ids)
	{
		return ids == null ? new ArrayList<Long>() : new ArrayList<Long>(Arrays.asList(ids));
	}
}
