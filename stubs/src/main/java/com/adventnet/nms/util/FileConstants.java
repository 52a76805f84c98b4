/*
 * Stand-in for the host's file locations, under server.home: the bin and logs folders, the DPI
 * data folder, the column-store add-on files and the SQL Server bcp tool.
 */
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants
{
    private static final String HOME = System.getProperty("server.home", ".") + File.separator;

    public static String BIN_DIR = HOME + "bin";
    public static String LOGS_DIR = HOME + "logs" + File.separator;
    public static String DPI_DATA_DIR = HOME + "DPI" + File.separator + "TEMP" + File.separator + "DPI";
    public static String CSTORE_DIR = HOME + "product_package" + File.separator + "extensions" + File.separator + "CStore";
    public static String BCP_EXE = "bcp";
}
