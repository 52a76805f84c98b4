/* Stand-in for the host installer's console writer: each message is a line on standard output. */
package com.adventnet.tools.update.installer;

public class ConsoleOut
{
	public static void println(String message)
	{
		System.out.println(message);
	}
}
