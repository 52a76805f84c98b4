/*
 * Manages one shared HTTP client for application monitoring and fetches the monitor list from a
 * remote server. initializeClient reads the platform proxy settings and picks either a proxied or
 * a direct client. Both initializeHTTPClient overloads close the previous static client before
 * they replace it. propertyChange reruns that choice when a "proxyProps" event arrives, using the
 * server URL from the handler's service model. The static fetchAndUpdateServices calls the API
 * handler and maps the JSON response-code either to a DAO update or to an AppMonitoringException.
 */
package com.adventnet.netflow.appmonitoring.service;

import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.netflow.appmonitoring.api.ApmAPIHandler;
import com.adventnet.netflow.appmonitoring.dao.ApmDao;
import com.adventnet.netflow.appmonitoring.exceptions.AppMonitoringException;
import com.adventnet.netflow.appmonitoring.handler.ApmAppMonitoringHandler;
import com.adventnet.netflow.appmonitoring.httpclient.AppMonitoringHTTPClient;
import com.adventnet.netflow.appmonitoring.httpclient.ProxyProps;
import com.adventnet.netflow.appmonitoring.model.AppMonitoringResponse;
import com.adventnet.netflow.flow.util.NetFlowUtil;

import java.beans.PropertyChangeEvent;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApmService implements AppMonitoringInterface {

    private static final Logger LOGGER = Logger.getLogger(ApmService.class.getName());
    /**
     * Messages are loaded once, at class load, in the locale that NetFlowUtil.Localevalue holds at
     * that moment.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("resources/ApplicationResources", new java.util.Locale(NetFlowUtil.Localevalue));
    private static ApmService instance = null;
    /**
     * Static, so every caller shares one client; getHttpClient returns null until one of the
     * initializeHTTPClient overloads has run.
     */
    private static AppMonitoringHTTPClient httpClient;
    
    /**
     * Singleton Object
     */
    public static ApmService getInstance() {
        // This first check takes no lock; the synchronized block checks for null again, so
        // concurrent first calls create only one instance.
        if (instance != null) {
            return instance;
        }
        synchronized (ApmService.class) {
            if (instance == null) {
                instance = new ApmService();
            }
        }
        return instance;
    }

    @Override
    public void initializeHTTPClient() {
        // Any existing client is closed and replaced, so a proxy change takes effect.
        if (httpClient != null) {
            httpClient.closeClient();
        }
        LOGGER.log(Level.INFO, "AppMonitoring :: Initializing httpclient without proxy for {0}", "ME_ApplicationsManager");
        httpClient = new AppMonitoringHTTPClient();
    }

    @Override
    public void initializeHTTPClient(ProxyProps proxyProps) {
        if (httpClient != null) {
            httpClient.closeClient();
        }
        LOGGER.log(Level.INFO, "AppMonitoring :: Initializing httpclient with proxy for {0}", "ME_ApplicationsManager");
        httpClient = new AppMonitoringHTTPClient(proxyProps);
    }

    public AppMonitoringHTTPClient getHttpClient() {
        return httpClient;
    }

    @Override
    public void initializeClient(String serverUrl) {
        // A proxy client is built only when proxy properties exist, the no-proxy list does not
        // contain the server host, and the proxy status is "true". Every other case falls through
        // to the direct client.
        Properties opmproxyProps = ProxyUtil.getInstance().getProxyProps();
        if (opmproxyProps != null) {
            String serverName = getServerNameOrIP(serverUrl);
            boolean excludeProxy = false;
            if (StringUtils.isNotBlank(ProxyUtil.getInstance().getNoProxyHostList())) {
                // String contains is a substring test, so the server name matches if it appears
                // anywhere in the no-proxy list text.
                excludeProxy = ProxyUtil.getInstance().getNoProxyHostList().contains(serverName);
            }
            if (!excludeProxy) {
                ProxyProps proxyProps = propsToProxyprops(opmproxyProps);
                // A null result means the proxy status is not "true", and control drops through to
                // the direct client below.
                if (proxyProps != null) {
                    ApmService.getInstance().initializeHTTPClient(proxyProps);
                    return;
                }
            }
        }
        ApmService.getInstance().initializeHTTPClient();
    }

    private String getServerNameOrIP(String serverUrl) {
        return serverUrl.split("://")[1].split(":")[0];
    }

    public static Map<String, String> fetchAndUpdateServices(String serverUrl, String key, boolean getDnsName) throws AppMonitoringException {
        Map<String, String> resultMap = null;
        String response = null;
        try {
            AppMonitoringResponse opmResponse = ApmAPIHandler.getApmMonitorList(serverUrl, key);
            response = opmResponse.getContent();
            JSONObject mainObj = new JSONObject(response);
            long responseCode = Long.parseLong((String) mainObj.get("response-code"));
            // 4000 is the only code that leads to a DAO update, and the map that update returns
            // becomes the method's result.
            if (4000L == responseCode) {
                resultMap = ApmDao.getInstance().checkAndUpdateServices(response, getDnsName);
            } else {
                if (4004L == responseCode) {
                    // 4004 becomes an API key error with code 6504; any other code is logged and
                    // raised as "gen_err" carrying the server's code.
                    throw new AppMonitoringException(bundle.getString("webclient.app.monitoring.apm.apikey.error"), Long.valueOf(6504L));
                }
                LOGGER.log(Level.SEVERE, "Apm fetchAndUpdateServices ::" + response.toString());
                throw new AppMonitoringException("gen_err", Long.valueOf(responseCode));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE, "fetchAndUpdateServices response: {0}", response);
            // JSON that cannot be parsed is rethrown as an AppMonitoringException with code 6500,
            // keeping the parser's message.
            throw new AppMonitoringException(e.getMessage(), Long.valueOf(6500L));
        }
        return resultMap;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        switch (evt.getPropertyName()) {
            case "proxyProps":
                // Without a service model there is no server URL, so a proxy change leaves the
                // current client in place.
                if (ApmAppMonitoringHandler.getAppMonitoringServiceModel() != null) {
                    initializeClient(ApmAppMonitoringHandler.getAppMonitoringServiceModel().getServerURL());
                }
                break;
            default:
                break;
        }
    }

    private ProxyProps propsToProxyprops(Properties proxyProps) {
        ProxyProps newProxyProps;
        // Only an exact, case-sensitive "true" status builds ProxyProps; the port must parse as a
        // number, or Long.parseLong throws NumberFormatException.
        if (proxyProps != null && proxyProps.getProperty("status") != null && proxyProps.getProperty("status").equals("true")) {
            newProxyProps = new ProxyProps(proxyProps.getProperty("host"), Long.parseLong(proxyProps.getProperty("port")), proxyProps.getProperty("username"), proxyProps.getProperty("password"));
            return newProxyProps;
        }
        return null;
    }

}
