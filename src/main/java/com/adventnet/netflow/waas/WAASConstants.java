/*
 * Defines three numeric codes for the last hour, day and month periods.
 */
package com.adventnet.netflow.waas;

public class WAASConstants{
	
	public static final long LASTHOUR  = 1;
	public static final long LASTDAY   = 2;
	public static final long LASTMONTH = 3;
}
