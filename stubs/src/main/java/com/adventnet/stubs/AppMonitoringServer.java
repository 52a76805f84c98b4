/*
 * Stand-in for the app-monitoring server: an HTTP server on 127.0.0.1 that answers the two JSON
 * paths the flow monitor asks (ListMonitor, ListDashboards) from a data file holding its API key,
 * monitors and dashboards. A wrong apikey gets response-code 4004, an answer 4000.
 * Run: AppMonitoringServer [port, 0 for any] [data file, stubs/data/appmonitoring.json]
 */
package com.adventnet.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers from data read once from the file at construction, unlike a live server. The monitor and
 * dashboard lists never change while it runs. Only the two listed paths exist, and every other
 * path gets HTTP 404 with response-code 4404 before any key check.
 */
public class AppMonitoringServer
{
	private final HttpServer server;
	private final JSONObject data;

	public AppMonitoringServer(int port, File dataFile) throws IOException
	{
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		URI uri = exchange.getRequestURI();
		// as in a servlet container, repeated slashes count as one (the client asks for "//ctx/...")
		String path = uri.getRawPath().replaceAll("/+", "/");
		Map<String, String> query = new HashMap<String, String>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		JSONObject reply = new JSONObject();
		int status = 200;
		JSONArray result = new JSONArray();
		if (path.equals("/AppManager/json/ListMonitor")) {
			String type = query.getOrDefault("type", "all");
			for (Object monitor : data.getJSONArray("monitors")) {
				if ("all".equalsIgnoreCase(type) || type.equalsIgnoreCase(((JSONObject) monitor).optString("TYPESHORTNAME"))) {
					result.put(monitor);
				}
			}
		} else if (path.equals("/AppManager/json/ListDashboards")) {
			result = data.getJSONArray("dashboards");
		} else {
			status = 404;
		}
		if (status == 404) {
			reply.put("response-code", "4404").put("response", new JSONObject().put("message", "No such API " + path));
		} else if (!data.getString("apikey").equals(query.get("apikey"))) {
			reply.put("response-code", "4004").put("response", new JSONObject().put("message", "The API key is not valid"));
		} else {
			reply.put("response-code", "4000").put("response", new JSONObject().put("result", result));
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		File dataFile = new File(args.length > 1 ? args[1] : "stubs/data/appmonitoring.json");
		AppMonitoringServer stub = new AppMonitoringServer(port, dataFile);
		System.out.println("App-monitoring stand-in on http://127.0.0.1:" + stub.getPort() + " (data " + dataFile + ")");
	}
}
