/*
 * Stand-in for the host's licence framework. It answers "no licence": no module count, no
 * module, no add-on, not an evaluation. Only a test's own call to the ForTest setters grants
 * anything.
 */
package com.me.opmanager.server.license;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LicenseFrameWorkAPI
{
	private static LicenseFrameWorkAPI licenseAPI = null;
	private final Map<Integer, Long> moduleCounts = new HashMap<Integer, Long>();
	private final Set<String> granted = new HashSet<String>();

	public static synchronized LicenseFrameWorkAPI getInstance()
	{
		if (licenseAPI == null) {
			licenseAPI = new LicenseFrameWorkAPI();
		}
		return licenseAPI;
	}

	public long getAllowedModuleCount(int moduleId)
	{
		return moduleCounts.getOrDefault(moduleId, 0L);
	}

	public boolean isModulePresent(String module)
	{
		return granted.contains(module);
	}

	public boolean isEvaluationUserNew()
	{
		return granted.contains("Evaluation");
	}

	public boolean isNetFlowCstoreRawAddonEnabled()
	{
		return granted.contains("CstoreRaw");
	}

	public boolean isNetFlowNBAAvailable()
	{
		return granted.contains("NBA");
	}

	public boolean isNetFlowVectorwiseAvailable()
	{
		return granted.contains("Vectorwise");
	}

	/** For tests only: the count of a module (10, 20, ...). */
	public void setAllowedModuleCountForTest(int moduleId, long count)
	{
		moduleCounts.put(moduleId, count);
	}

	/** For tests only: a module ("DPI", ...) or add-on ("CstoreRaw", "NBA", "Vectorwise", "Evaluation"). */
	public void grantForTest(String feature)
	{
		granted.add(feature);
	}

	/** For tests only: back to "no licence". */
	public void resetForTest()
	{
		moduleCounts.clear();
		granted.clear();
	}
}
