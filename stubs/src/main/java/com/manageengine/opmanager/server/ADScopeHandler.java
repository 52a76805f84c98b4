/* Stand-in for the host's plug-in type that keeps a module's scope of an AD domain filter. */
package com.manageengine.opmanager.server;

import java.util.Map;

public interface ADScopeHandler
{
	void updateADAuthConfig(Map paramsMap, long domainId, long filterID) throws Exception;
}
