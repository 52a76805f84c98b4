/*
 * Fixed values for the Applications Manager link: API paths, numeric response and error codes,
 * status strings, and error messages read from the application resource bundle when the class
 * loads.
 */
package com.adventnet.netflow.appmonitoring;

import com.adventnet.netflow.flow.util.NetFlowUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class ApmConstants {
	
  	/**
  	 * The bundle loads at class initialization using the locale in NetFlowUtil.Localevalue; a
  	 * missing key below throws MissingResourceException and fails that initialization.
  	 */
  	private static ResourceBundle bundle = ResourceBundle.getBundle("resources/ApplicationResources",new Locale(NetFlowUtil.Localevalue));
	public static final String APM_GET_ALL_MONITORS_API = "/AppManager/json/ListMonitor";
	public static final String APM_LISTDASHBOARD_API = "/AppManager/json/ListDashboards";
	
	public static final String[] ADDONPROPS_PARAMS = { "syncInterval", "getDnsName" };
	
	/**
	 * Codes compared against the Applications Manager response: success, and an API key rejection.
	 */
	public static final long APM_RESPONSE_SUCCESS_CODE = 4000;
	public static final long APM_RESPONSE_APIKEY_ERROR_CODE = 4004;
	
	/**
	 * The 65xx range, with 6504 for API key failures.
	 */
	public static final long APM_COMMON_ERROR_CODE = 6500;
	public static final long APM_APIKEY_ERROR_CODE = 6504;
	
	/**
	 * Maps an error key to its localized message. It is filled once in the static block and stays
	 * a plain mutable HashMap.
	 */
	public static final Map<String, String> APM_ERROR_CODES = new HashMap<String, String>();
	static {
		APM_ERROR_CODES.put("gen_err", bundle.getString("webclient.app.monitoring.apm.generr"));
		APM_ERROR_CODES.put("apm_db_error", bundle.getString("webclient.app.monitoring.apm.dberror"));
		APM_ERROR_CODES.put("connection_err", bundle.getString("webclient.app.monitoring.apm.connectionerr"));
	}
	
	public static final String APM_SUCCESS_STR = "Success";
	public static final String APM_FAILED_STR = "Failed";
	public static final String APM_APIKEY_ERROR_STR = "API_Key_Error";
	
	
}
