/*
 * Contract for configuring and obtaining JDBC connections to the Vectorwise database.
 */
package com.adventnet.netflow.vectorwise;

import java.sql.Connection;

public interface DataSource {
    public void setConnectionConfig(String host, long portNo, String username, String password, String dbName);
    public Connection getVWConnection();
}
