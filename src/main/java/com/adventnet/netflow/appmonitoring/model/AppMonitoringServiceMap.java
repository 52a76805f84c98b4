/*
 * A registry entry for one monitoring product. It holds the handler and service class names the
 * product is configured with, and the handler and service instances once something creates and
 * sets them.
 */
package com.adventnet.netflow.appmonitoring.model;

import com.adventnet.netflow.appmonitoring.handler.AppMonitoringHandlerInterface;
import com.adventnet.netflow.appmonitoring.service.AppMonitoringInterface;

/**
 * One monitoring product with its handler and service classes, and the instances started for it.
 */
public class AppMonitoringServiceMap {
	private String productName;
	/**
	 * These are class names, not instances; the handler and service fields stay null until their
	 * setters are called.
	 */
	private String handlerClass;
	private String serviceClass;
	private AppMonitoringInterface service;
	private AppMonitoringHandlerInterface handler;

	public AppMonitoringServiceMap(String productName, String handlerClass, String serviceClass) {
		this.productName = productName;
		this.handlerClass = handlerClass;
		this.serviceClass = serviceClass;
	}

	public String getProductName() {
		return productName;
	}

	public String getHandlerClass() {
		return handlerClass;
	}

	public String getServiceClass() {
		return serviceClass;
	}

	public AppMonitoringInterface getService() {
		return service;
	}

	public void setService(AppMonitoringInterface service) {
		this.service = service;
	}

	public AppMonitoringHandlerInterface getHandler() {
		return handler;
	}

	public void setHandler(AppMonitoringHandlerInterface handler) {
		this.handler = handler;
	}
}
