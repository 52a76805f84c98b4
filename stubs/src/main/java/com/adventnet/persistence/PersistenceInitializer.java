/*
 * Stand-in for the persistence framework's configuration: a value is read from the database
 * settings file (conf/database_params.conf); a key it does not hold answers null.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

public class PersistenceInitializer
{
	public static String getConfigurationValue(String key)
	{
		return RelationalAPI.getInstance().getProperty(key);
	}
}
