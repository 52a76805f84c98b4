/* Stand-in for the host's file locations, under server.home; bcp is looked up on the PATH. */
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants
{
	private static final String HOME = System.getProperty("server.home", ".") + File.separator;

	public static String BIN_DIR = HOME + "bin";

	/** Ends with a separator. */
	public static String LOGS_DIR = HOME + "logs" + File.separator;

	public static String BCP_EXE = "bcp";
	public static String NFA_WAAS_KEYTOOL_EXE = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool.exe";

	public static String NFA_WAAS_KEYTOOL_BIN = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
    public static String DPI_DATA_DIR = HOME + "DPI" + File.separator + "TEMP" + File.separator + "DPI";
    public static String CSTORE_DIR = HOME + "product_package" + File.separator + "extensions" + File.separator + "CStore";
}
