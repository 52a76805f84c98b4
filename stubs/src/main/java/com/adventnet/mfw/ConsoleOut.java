/* Stand-in for the host's console: the messages a service posts to the console of the server. */
package com.adventnet.mfw;

public class ConsoleOut
{
	public static void println(String message)
	{
		System.out.println(message);
	}
}
