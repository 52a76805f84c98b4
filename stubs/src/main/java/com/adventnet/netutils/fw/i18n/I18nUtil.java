/* Stand-in for the port mapper's messages: a message is its key, followed by its arguments. */
package com.adventnet.netutils.fw.i18n;

import java.util.Arrays;

public class I18nUtil
{
	public static String getMsg(String key)
	{
		return key;
	}

	public static String getMsg(String key, Object[] args)
	{
		return args.length == 0 ? key : key + " " + Arrays.toString(args);
	}

	public static String getENMsg(String key, Object[] args)
	{
		return getMsg(key, args);
	}
}
