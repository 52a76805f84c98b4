/* Stand-in for the port mapper's error remarks, in English. */
package com.adventnet.netutils.fw;

import com.adventnet.netutils.fw.i18n.I18nUtil;

public class ErrorUtil
{
	public static String getRemarksENMsg(String key, String arg)
	{
		return I18nUtil.getENMsg(key, new Object[] {arg});
	}
}
