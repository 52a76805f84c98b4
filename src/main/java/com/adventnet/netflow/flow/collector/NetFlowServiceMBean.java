/*
 * Declares the management operations of the flow service: lifecycle calls from create to destroy,
 * plus the listener port attribute.
 */
package com.adventnet.netflow.flow.collector;

import com.adventnet.persistence.DataObject;

/**
 * The service as the host manages it: created, started, stopped at shutdown and destroyed, with
 * the listener port as an attribute.
 */
public interface NetFlowServiceMBean
{
	void create(DataObject data);

	void start() throws Exception;

	void stop();

	void destroy();

	long getNetFlowListenerPort();

	void setNetFlowListenerPort(long port);
}
