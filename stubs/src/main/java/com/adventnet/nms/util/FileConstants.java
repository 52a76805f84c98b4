/*
 * Stand-in for the host's file locations: the keytool the WAAS trust store is made with is the
 * running JDK's.
 */
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants
{
	public static String NFA_WAAS_KEYTOOL_EXE = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool.exe";

	public static String NFA_WAAS_KEYTOOL_BIN = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
}
