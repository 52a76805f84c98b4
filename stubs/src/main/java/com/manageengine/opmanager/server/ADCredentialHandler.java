/*
 * Stand-in for the host's AD configuration store: per domain and filter, per module and category,
 * a serialized list of ids, kept in memory and read back through ITOMObjectInputStream.
 */
package com.manageengine.opmanager.server;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ADCredentialHandler
{
	private static ADCredentialHandler adCredentialHandler = null;

	/* "<domain>#<filter>" -> module -> category -> serialized ids */
	private final Map<String, Map<Integer, Map<Long, byte[]>>> authConfig = new HashMap<String, Map<Integer, Map<Long, byte[]>>>();

	public static synchronized ADCredentialHandler getInstance()
	{
		if (adCredentialHandler == null) {
			adCredentialHandler = new ADCredentialHandler();
		}
		return adCredentialHandler;
	}

	public synchronized void addADAuthConfig(long domainId, long filterId, int module, int category, Long[] ids) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(ids);
		}
		authConfig.computeIfAbsent(domainId + "#" + filterId, k -> new HashMap<Integer, Map<Long, byte[]>>())
			.computeIfAbsent(module, k -> new HashMap<Long, byte[]>()).put((long) category, bytes.toByteArray());
	}

	public synchronized void deleteADAuthConfig(long domainId, long filterId)
	{
		authConfig.remove(domainId + "#" + filterId);
	}

	/** The module's categories (Long) of the domain filter, each a stream of its ids. */
	public synchronized HashMap getADAuthConfig(long domainId, long filterId, int module) throws IOException
	{
		HashMap config = new HashMap();
		Map<Long, byte[]> categories = authConfig.getOrDefault(domainId + "#" + filterId, new HashMap<Integer, Map<Long, byte[]>>()).get(module);
		if (categories != null) {
			for (Map.Entry<Long, byte[]> e : categories.entrySet()) {
				config.put(e.getKey(), new ITOMObjectInputStream(new ByteArrayInputStream(e.getValue())));
			}
		}
		return config;
	}
}
