/*
 * Stand-in for the host's API request context (a Properties with USERNAME and clientAddress),
 * which the host's API layer sets on the request's thread; threads started from there inherit it.
 */
package com.adventnet.me.opmanager.server.util;

public class APIThreadLocal
{
	private static final InheritableThreadLocal<Object> CONTEXT = new InheritableThreadLocal<Object>();

	public static Object get()
	{
		return CONTEXT.get();
	}

	public static void set(Object context)
	{
		CONTEXT.set(context);
	}
}
