/* Stand-in for the host's alarm system: an event raised is logged. */
package com.adventnet.me.opmanager.server.util;

import java.util.logging.Logger;

public class OpManagerServerUtil
{
	private static Logger logger = Logger.getLogger("com.adventnet.me.opmanager.event");

	public static void generateEvent(String source, int severity, String category, String title, String message, String eventType, String displayName, String group, long time)
	{
		logger.info("event " + eventType + " severity " + severity + " on " + source + " (" + displayName + "): " + title + " - " + message);
	}
}
