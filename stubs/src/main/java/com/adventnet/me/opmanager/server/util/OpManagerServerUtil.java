/*
 * Stand-in for the host's event service: generateEvent, which raised an alarm in the host,
 * records the event (and logs it); getEvents answers what was recorded.
 */
package com.adventnet.me.opmanager.server.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class OpManagerServerUtil
{
	private static final List<Object[]> EVENTS = Collections.synchronizedList(new ArrayList<Object[]>());

	public static void generateEvent(String source, int severity, String category, String title, String message, String eventType, String displayName, String group, long time)
	{
		EVENTS.add(new Object[] {source, severity, category, title, message, eventType, displayName, group, time});
		Logger.getLogger("com.adventnet.me.opmanager").info("event " + eventType + " [" + category + "] severity " + severity + ": " + message);
	}

	/** The events raised so far, oldest first: the arguments of each call in order. */
	public static List<Object[]> getEvents()
	{
		return EVENTS;
	}
}
