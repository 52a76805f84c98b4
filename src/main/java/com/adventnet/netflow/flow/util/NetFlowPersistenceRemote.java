/*
 * Hands back the DataAccess persistence service, which NetFlowUtil.writeDataObject uses to add a
 * router's data object.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Persistence;

/**
 * The persistence service the flow code stores its rows through.
 */
public class NetFlowPersistenceRemote
{
	public static Persistence getPersistence()
	{
		return DataAccess.getPersistence();
	}
}
