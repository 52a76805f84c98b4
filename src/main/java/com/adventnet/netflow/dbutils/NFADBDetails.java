package com.adventnet.netflow.dbutils;

/**
 * The SQL Server connection details the bcp tool is run with.
 */
public class NFADBDetails
{
    public static String serverName = null;
    public static String instanceName = null;
    public static String dbPort = null;
    public static boolean isWinAuthType = false;
    public static String dbUsername = null;
    public static String dbPassword = null;
}
