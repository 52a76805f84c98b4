/*
 * Runs one daemon timer that repeatedly calls ApmService.fetchAndUpdateServices with the stored
 * server's URL, API key and DNS flag, and logs each result or failure. The model and timer are
 * static, so a later initializeService replaces the sync that is running.
 */
package com.adventnet.netflow.appmonitoring.handler;

import com.adventnet.netflow.appmonitoring.ApmConstants;
import com.adventnet.netflow.appmonitoring.model.AppMonitoringServiceModel;
import com.adventnet.netflow.appmonitoring.service.ApmService;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Imports the monitors of the stored server as applications at once, and again every syncInterval
 * minutes, until stopService.
 */
public class ApmAppMonitoringHandler implements AppMonitoringHandlerInterface {
	private static final Logger LOGGER = Logger.getLogger(ApmAppMonitoringHandler.class.getName());
	private static AppMonitoringServiceModel appMonitoringServiceModel = null;
	private static Timer syncTimer = null;

	public static AppMonitoringServiceModel getAppMonitoringServiceModel() {
		return appMonitoringServiceModel;
	}

	@Override
	public void initializeService(final AppMonitoringServiceModel serviceModel) {
		// Any earlier timer is cancelled first, so two sync loops never overlap.
		stopService();
		appMonitoringServiceModel = serviceModel;
		// A missing or non-numeric interval throws NumberFormatException after the old timer has
		// already stopped; a missing DNS flag reads as false.
		long syncInterval = Long.parseLong(serviceModel.getProps().get(ApmConstants.ADDONPROPS_PARAMS[0]));
		final boolean getDnsName = Boolean.parseBoolean(serviceModel.getProps().get(ApmConstants.ADDONPROPS_PARAMS[1]));
		syncTimer = new Timer("ApmSync", true);
		// A delay of 0 runs the first sync at once; the period converts minutes to milliseconds,
		// so 15 gives 900000. An interval of 0 makes schedule throw.
		syncTimer.schedule(new TimerTask() {
			public void run() {
				try {
					Map<String, String> result = ApmService.fetchAndUpdateServices(serviceModel.getServerURL(), serviceModel.getApiKey(), getDnsName);
					LOGGER.log(Level.INFO, "Apm sync :: {0}", result);
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Apm sync failed", e);
				}
			}
		}, 0, syncInterval * 60 * 1000);
	}

	@Override
	public void stopService() {
		if (syncTimer != null) {
			syncTimer.cancel();
			syncTimer = null;
		}
	}
}
