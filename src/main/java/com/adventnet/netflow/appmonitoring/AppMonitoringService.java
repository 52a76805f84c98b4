/*
 * Starts and stops the monitoring integrations for each configured product. start takes the fixed
 * list of mappings and loads each mapping's service class by name. When the DAO holds a stored
 * model, it points the client at the saved server URL and also loads the handler. Every service is
 * registered as a proxy change listener. stop undoes this: it removes the listeners and stops any
 * handlers. A failure in one mapping is caught so the others still run.
 */
package com.adventnet.netflow.appmonitoring;

import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.netflow.appmonitoring.dao.AppMonitoringDao;
import com.adventnet.netflow.appmonitoring.handler.AppMonitoringHandlerInterface;
import com.adventnet.netflow.appmonitoring.model.AppMonitoringServiceMap;
import com.adventnet.netflow.appmonitoring.model.AppMonitoringServiceModel;
import com.adventnet.netflow.appmonitoring.service.AppMonitoringInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class AppMonitoringService {
	private static final Logger LOGGER = Logger.getLogger(AppMonitoringService.class.getName());
	private static AppMonitoringService instance = null;
	/**
	 * Shared by start and stop. It stays null until start runs, and stop returns early while it is
	 * null.
	 */
	private static List<AppMonitoringServiceMap> appMonitoringServiceMapList = null;

	/**
	 * Checks once without the lock and again inside it, so concurrent first callers all get a
	 * single instance.
	 */
	public static AppMonitoringService getInstance() {
		if (instance != null) {
			return instance;
		}
		synchronized (AppMonitoringService.class) {

			if (instance == null) {
				instance = new AppMonitoringService();
			}
		}
		return instance;
	}

	public void start() {
		try {
			appMonitoringServiceMapList = getAllAppMonitoringServiceMappings();
			Iterator<AppMonitoringServiceMap> serviceMapList = appMonitoringServiceMapList.iterator();
			while (serviceMapList.hasNext()) {
				try {

					AppMonitoringServiceMap appMonitoringServiceMap = serviceMapList.next();

					AppMonitoringServiceModel appMonitoringServiceModel = AppMonitoringDao.getInstance().getAppMonitoringSerivce(appMonitoringServiceMap.getProductName());

					// The named class needs a public no-argument constructor and must implement
					// AppMonitoringInterface. Otherwise the exception is caught below and only
					// this mapping is skipped.
					AppMonitoringInterface appMonitoringIns = (AppMonitoringInterface) Class.forName(appMonitoringServiceMap.getServiceClass()).newInstance();					
					// The service is stored before the model check, so stop can unregister it even
					// when no model exists.
					appMonitoringServiceMap.setService(appMonitoringIns);
					if(appMonitoringServiceModel != null) {
						appMonitoringIns.initializeClient(appMonitoringServiceModel.getServerURL());
					}
					// The listener is registered even without a stored model, so proxy changes
					// still reach the service.
					ProxyUtil.getInstance().addPropertyChangeListener(appMonitoringIns);					
					if(appMonitoringServiceModel != null) {
						// A handler is only created when a stored model exists. Without one,
						// getHandler stays null, which stop checks for.
						AppMonitoringHandlerInterface appMonitoringHandler = (AppMonitoringHandlerInterface) Class.forName(appMonitoringServiceMap.getHandlerClass()).newInstance();
						appMonitoringServiceMap.setHandler(appMonitoringHandler);
						appMonitoringHandler.initializeService(appMonitoringServiceModel);
					}
				} catch (Exception exin) {
					exin.printStackTrace();
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void stop() {
		if (appMonitoringServiceMapList == null) {
			return;
		}
		for (AppMonitoringServiceMap tpiServiceMap : appMonitoringServiceMapList) {
			try {
				ProxyUtil.getInstance().removePropertyChangeListener(tpiServiceMap.getService());
				// Handlers are missing for products with no stored model, so this null check is
				// needed.
				if (tpiServiceMap.getHandler() != null) {
					tpiServiceMap.getHandler().stopService();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private List<AppMonitoringServiceMap> getAllAppMonitoringServiceMappings() {
		List<AppMonitoringServiceMap> list = new ArrayList<AppMonitoringServiceMap>();
		// Only the Applications Manager product is mapped, and its two class names are resolved by
		// reflection in start.
		list.add(new AppMonitoringServiceMap(AppMonitoringConstants.ME_APM_PRODUCT_NAME, "com.adventnet.netflow.appmonitoring.handler.ApmAppMonitoringHandler", "com.adventnet.netflow.appmonitoring.service.ApmService"));
		return list;
	}

}
