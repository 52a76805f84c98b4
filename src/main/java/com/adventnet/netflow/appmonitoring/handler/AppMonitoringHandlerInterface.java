/*
 * Lifecycle contract for a product handler: initializeService starts syncing from the given model,
 * and stopService halts that sync.
 */
package com.adventnet.netflow.appmonitoring.handler;

import com.adventnet.netflow.appmonitoring.model.AppMonitoringServiceModel;

/**
 * Keeps the applications of one monitoring product in step with its server.
 */
public interface AppMonitoringHandlerInterface {

	public void initializeService(AppMonitoringServiceModel appMonitoringServiceModel);

	public void stopService();
}
