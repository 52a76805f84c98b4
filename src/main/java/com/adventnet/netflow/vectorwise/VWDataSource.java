/*
 * Holds one eagerly created Ingres JDBC data source: setConnectionConfig builds it from host,
 * port, database and optional credentials, and getVWConnection opens connections from it.
 * Connection failures are mirrored into VWEngine's database-down and login-failure flags and into
 * HelpUtil alerts, and the next successful connection clears them.
 */
package com.adventnet.netflow.vectorwise;

import com.adventnet.netflow.help.HelpUtil;
import com.ingres.jdbc.IngresDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;

public class VWDataSource implements DataSource {
    private static VWDataSource vwdatasource = null;
    private static IngresDataSource ids = null;

    static {
        vwdatasource = new VWDataSource();
    }

    private VWDataSource(){

    }

    public static VWDataSource getInstance() {
        return vwdatasource;
    }

    /**
     * Each call replaces the static source and must come before getVWConnection, because a null
     * ids there raises a NullPointerException that is printed before null is returned; an empty
     * user or password leaves that property unset.
     */
    public void setConnectionConfig(String host, long portNo, String user, String password, String dbName){
        ids = new IngresDataSource();
        ids.setServerName(host);
        ids.setDatabaseName(dbName);
        ids.setPortNumber((int)portNo);
        if(user != null && !user.isEmpty()){
            ids.setUser(user);
        }
        if(password != null && !password.isEmpty()){
            ids.setPassword(password);
        }
    }

    public Connection getVWConnection() {
        Connection vwCon = null;
        try {
            vwCon = ids.getConnection();
            // Only a non-null connection made while either VWEngine flag is set resets both flags
            // and clears the connection and password alerts.
            if((VWEngine.getInstance().isDBDownExcep()||VWEngine.getInstance().isConFailExcep()) && vwCon != null){
                VWEngine.getInstance().dbdownexcep = false;
                VWEngine.getInstance().confailexcep = false;
                HelpUtil.getInstance().clearAlerts(new String[]{"VWConnectionError","VWPasswordError"});
            }
        } catch (SQLNonTransientConnectionException ntce) {
            if(vwCon == null) {
                // The flag is picked from the message text and set only if it is not already set;
                // the message itself goes to HelpUtil on every such failure.
                if(!VWEngine.getInstance().isDBDownExcep()&&ntce.getMessage().contains("Communications error while establishing connection")){
                    VWEngine.getInstance().dbdownexcep = true;
                } else if(!VWEngine.getInstance().isConFailExcep() && ntce.getMessage().contains("invalid username/password")){
                    VWEngine.getInstance().confailexcep = true;
                }
                HelpUtil.getInstance().addErrorMessageToHighPerf(ntce.getMessage());
            }
            ntce.printStackTrace();
        } catch (SQLException sqle) {
            VWEngine.checkOOM(sqle.getMessage());
            sqle.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vwCon;
    }
}
