/*
 * Shared values for app monitoring: protocol and application-type codes, the set of valid type
 * codes, table names, the product name, error codes and localized error messages. Both static
 * blocks run once when the class loads, and the message lookups depend on the resource bundle
 * loaded first.
 */
package com.adventnet.netflow.appmonitoring;

import com.adventnet.netflow.flow.util.NetFlowUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class AppMonitoringConstants {
  
	
  private static ResourceBundle bundle = ResourceBundle.getBundle("resources/ApplicationResources",new Locale(NetFlowUtil.Localevalue));
	/**
	 * -2 stands for any protocol, and "Any" is how it is shown.
	 */
	public static final long ANY_PROTOCOL= -2;
	public static final String ANY_PROTOCOL_STR = "Any";
	/**
	 * The type codes are 0 for a default mapping, 1 once a user edits it, 2 and 3 for user-defined
	 * applications and services, and 11 and 12 for those from Applications Manager.
	 */
	public static final long APPLICATION_MAPPING_DEFAULT = 0;
	public static final long APPLICATION_MAPPING_USERMODIFIED = 1;
	public static final long USERDEFINED_APPLICATION = 2;
	public static final long USERDEFINED_SERVICE = 3;
	
	public static final long APM_APPLICATION = 11;
	public static final long APM_SERVICE = 12;

	/**
	 * Holds all six type codes, so a code can be checked against the set.
	 */
	public static final Set<Long> VALID_APP_TYPES=new HashSet<Long>();
	static {
		VALID_APP_TYPES.add(APPLICATION_MAPPING_DEFAULT);
		VALID_APP_TYPES.add(APPLICATION_MAPPING_USERMODIFIED);
		VALID_APP_TYPES.add(USERDEFINED_APPLICATION);
		VALID_APP_TYPES.add(USERDEFINED_SERVICE);
		VALID_APP_TYPES.add(APM_APPLICATION);
		VALID_APP_TYPES.add(APM_SERVICE);
	}

	public static final String APPMONITORING_TABLE_NAME = "NFA_AppMonitoring";
	public static final String APPMONITORING_PROPS_TABLE_NAME = "NFA_AppMonitoringProps";
	
	public static final String ME_APM_PRODUCT_NAME = "ME_ApplicationsManager";
	
	/**
	 * 6000 is the general error and 6020 the database error.
	 */
	public static final long APPMONITORING_COMMON_ERROR_CODE = 6000;
	public static final long APPMONITORING_DB_ERROR_CODE = 6020;
	
	

 /**
  * Messages are read from the bundle once at class load, so a locale change later has no effect.
  */
 public static final Map<String, String> APPMONITORING_ERROR_CODES = new HashMap<String, String>();
	static {
		APPMONITORING_ERROR_CODES.put("connection_err", bundle.getString("webclient.app.monitoring.connectionerr"));
		APPMONITORING_ERROR_CODES.put("common_db_error", bundle.getString("webclient.app.monitoring.dberror"));
	}
	 
	 
}
