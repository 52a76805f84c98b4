/*
 * Stand-in for the AWS services the cloud-flow code calls through the AWS SDK (pointed here by
 * the system property aws.endpoint, see AWSConnection): EC2 CreateFlowLogs,
 * DescribeNetworkInterfaces and DescribeFlowLogs, IAM ListRoles (AWS Query, XML replies) and
 * CloudWatch Logs CreateLogGroup, PutRetentionPolicy, PutLogEvents and GetLogEvents (JSON 1.1).
 * One HTTP server on 127.0.0.1 keeping its state in memory: network interfaces and roles come
 * from a data file (stubs/data/aws.txt), log groups, flow logs and log events are kept as they
 * are created or put. Signatures are not checked; the region is the one of the signature's
 * credential scope (us-east-1 for an unsigned request). Creating a flow log makes its log group
 * and its stream "<interface id>-<traffic type>", as flow-log delivery does; PutLogEvents then
 * feeds that stream.
 */
package standin.aws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AwsStandIn
{
	private static final String EC2_NS = "http://ec2.amazonaws.com/doc/2016-11-15/";
	private static final String IAM_NS = "https://iam.amazonaws.com/doc/2010-05-08/";

	private final HttpServer server;
	/** region -> network interfaces, each a map of EC2 field name -> value */
	private final Map<String, List<Map<String, String>>> interfaces = new HashMap<>();
	/** role name -> arn */
	private final Map<String, String> roles = new LinkedHashMap<>();
	/** "region/group" -> log group */
	private final Map<String, LogGroup> logGroups = new HashMap<>();
	private final List<FlowLog> flowLogs = new ArrayList<>();

	private static class LogGroup
	{
		Integer retentionInDays;
		Map<String, List<JSONObject>> streams = new HashMap<>();
	}

	private static class FlowLog
	{
		String region;
		Map<String, String> fields = new LinkedHashMap<>();
		Map<String, String> tags = new LinkedHashMap<>();
	}

	/** Data file lines: "eni region id vpc subnet ip dnsname status instance|-" and "role name arn". */
	public AwsStandIn(int port, String dataFile) throws IOException
	{
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("eni") && f.length == 9) {
				Map<String, String> eni = new LinkedHashMap<>();
				eni.put("networkInterfaceId", f[2]);
				eni.put("vpcId", f[3]);
				eni.put("subnetId", f[4]);
				eni.put("privateIpAddress", f[5]);
				eni.put("privateDnsName", f[6]);
				eni.put("status", f[7]);
				eni.put("instanceId", f[8].equals("-") ? null : f[8]);
				interfaces.computeIfAbsent(f[1], r -> new ArrayList<>()).add(eni);
			} else if (f[0].equals("role") && f.length == 3) {
				roles.put(f[1], f[2]);
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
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

	private synchronized void handle(HttpExchange ex) throws IOException
	{
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String region = "us-east-1";
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.contains("Credential=")) {
			region = auth.substring(auth.indexOf("Credential=")).split("/")[2];
		}
		String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
		if (target != null) {
			logs(ex, region, target.substring(target.indexOf('.') + 1), new JSONObject(body.isEmpty() ? "{}" : body));
			return;
		}
		Map<String, String> p = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String action = p.get("Action");
		if ("2010-05-08".equals(p.get("Version"))) {
			iam(ex, action);
		} else {
			ec2(ex, region, action, p);
		}
	}

	// ---- CloudWatch Logs, JSON 1.1 ----

	private void logs(HttpExchange ex, String region, String op, JSONObject req) throws IOException
	{
		String groupName = req.optString("logGroupName");
		LogGroup group = logGroups.get(region + "/" + groupName);
		JSONObject res = new JSONObject();
		if (op.equals("CreateLogGroup")) {
			if (group != null) {
				logsError(ex, "ResourceAlreadyExistsException", "The specified log group already exists");
				return;
			}
			logGroups.put(region + "/" + groupName, new LogGroup());
		} else if (op.equals("PutRetentionPolicy") || op.equals("PutLogEvents") || op.equals("GetLogEvents")) {
			if (group == null) {
				logsError(ex, "ResourceNotFoundException", "The specified log group does not exist.");
				return;
			}
			if (op.equals("PutRetentionPolicy")) {
				// Any integer is stored as the retention here, whereas CloudWatch Logs accepts
				// only its fixed list of retention periods and rejects other values.
				group.retentionInDays = req.getInt("retentionInDays");
				send(ex, 200, "application/x-amz-json-1.1", res.toString());
				return;
			}
			List<JSONObject> stream = group.streams.get(req.optString("logStreamName"));
			if (stream == null) {
				logsError(ex, "ResourceNotFoundException", "The specified log stream does not exist.");
				return;
			}
			if (op.equals("PutLogEvents")) {
				JSONArray put = req.getJSONArray("logEvents");
				for (int i = 0; i < put.length(); i++) {
					JSONObject e = put.getJSONObject(i);
					stream.add(new JSONObject().put("timestamp", e.getLong("timestamp")).put("message", e.getString("message"))
							.put("ingestionTime", System.currentTimeMillis()));
				}
				stream.sort((a, b) -> Long.compare(a.getLong("timestamp"), b.getLong("timestamp")));
			} else {
				// startTime inclusive, endTime exclusive, both epoch milliseconds
				long start = req.optLong("startTime", Long.MIN_VALUE);
				long end = req.optLong("endTime", Long.MAX_VALUE);
				// Every matching event comes back in one reply, with no nextForwardToken or
				// nextBackwardToken, whereas GetLogEvents caps each reply and always returns both
				// tokens, and without startFromHead it starts from the latest events.
				JSONArray events = new JSONArray();
				for (JSONObject e : stream) {
					if (e.getLong("timestamp") >= start && e.getLong("timestamp") < end) {
						events.put(e);
					}
				}
				res.put("events", events);
			}
		} else {
			logsError(ex, "UnknownOperationException", "Unknown operation " + op);
			return;
		}
		send(ex, 200, "application/x-amz-json-1.1", res.toString());
	}

	private void logsError(HttpExchange ex, String type, String message) throws IOException
	{
		send(ex, 400, "application/x-amz-json-1.1", new JSONObject().put("__type", type).put("message", message).toString());
	}

	// ---- EC2, AWS Query with XML replies ----

	private void ec2(HttpExchange ex, String region, String action, Map<String, String> p) throws IOException
	{
		List<Map<String, String>> enis = interfaces.getOrDefault(region, new ArrayList<>());
		StringBuilder x = new StringBuilder();
		if ("CreateFlowLogs".equals(action)) {
			StringBuilder ids = new StringBuilder();
			StringBuilder failed = new StringBuilder();
			Map<String, String> tags = new LinkedHashMap<>();
			for (int t = 1; p.containsKey("TagSpecification." + t + ".ResourceType"); t++) {
				for (int k = 1; "vpc-flow-log".equals(p.get("TagSpecification." + t + ".ResourceType")) && p.containsKey("TagSpecification." + t + ".Tag." + k + ".Key"); k++) {
					tags.put(p.get("TagSpecification." + t + ".Tag." + k + ".Key"), p.getOrDefault("TagSpecification." + t + ".Tag." + k + ".Value", ""));
				}
			}
			String groupName = p.get("LogGroupName");
			for (String id : list(p, "ResourceId")) {
				if (enis.stream().noneMatch(e -> e.get("networkInterfaceId").equals(id))) {
					failed.append("<item><error><code>InvalidNetworkInterfaceId.NotFound</code><message>The networkInterface ID '").append(esc(id))
							.append("' does not exist</message></error><resourceId>").append(esc(id)).append("</resourceId></item>");
					continue;
				}
				// No creationTime is recorded, so flow-log items here lack the creationTime field
				// that EC2 returns in DescribeFlowLogs.
				FlowLog fl = new FlowLog();
				fl.region = region;
				fl.tags.putAll(tags);
				fl.fields.put("flowLogId", String.format("fl-%017x", flowLogs.size() + 1));
				fl.fields.put("resourceId", id);
				fl.fields.put("logGroupName", groupName);
				fl.fields.put("trafficType", p.get("TrafficType"));
				fl.fields.put("logDestinationType", p.getOrDefault("LogDestinationType", "cloud-watch-logs"));
				fl.fields.put("deliverLogsPermissionArn", p.get("DeliverLogsPermissionArn"));
				fl.fields.put("logFormat", p.get("LogFormat"));
				fl.fields.put("maxAggregationInterval", p.getOrDefault("MaxAggregationInterval", "600"));
				fl.fields.put("flowLogStatus", "ACTIVE");
				fl.fields.put("deliverLogsStatus", "SUCCESS");
				flowLogs.add(fl);
				ids.append("<item>").append(fl.fields.get("flowLogId")).append("</item>");
				if (groupName != null) {
					logGroups.computeIfAbsent(region + "/" + groupName, g -> new LogGroup()).streams
							.computeIfAbsent(id + "-" + String.valueOf(p.get("TrafficType")).toLowerCase(), s -> new ArrayList<>());
				}
			}
			x.append("<flowLogIdSet>").append(ids).append("</flowLogIdSet><unsuccessful>").append(failed).append("</unsuccessful>");
		} else if ("DescribeNetworkInterfaces".equals(action)) {
			// The request's parameters are ignored and every interface of the region is listed,
			// whereas EC2 applies NetworkInterfaceId.N, Filter.N and paging parameters.
			x.append("<networkInterfaceSet>");
			for (Map<String, String> e : enis) {
				x.append("<item>");
				for (Map.Entry<String, String> f : e.entrySet()) {
					if (f.getKey().equals("instanceId")) {
						if (f.getValue() != null) {
							x.append("<attachment><instanceId>").append(esc(f.getValue())).append("</instanceId><status>attached</status></attachment>");
						}
					} else {
						x.append('<').append(f.getKey()).append('>').append(esc(f.getValue())).append("</").append(f.getKey()).append('>');
					}
				}
				x.append("</item>");
			}
			x.append("</networkInterfaceSet>");
		} else if ("DescribeFlowLogs".equals(action)) {
			for (int n = 1; p.containsKey("Filter." + n + ".Name"); n++) {
				// EC2 accepts further flow-log filters, such as flow-log-id, traffic-type and
				// tag:<key>, which get InvalidParameterValue here, and FlowLogId.N and paging
				// parameters are ignored.
				if (!List.of("tag-key", "resource-id", "log-group-name").contains(p.get("Filter." + n + ".Name"))) {
					ec2Error(ex, "InvalidParameterValue", "The filter '" + p.get("Filter." + n + ".Name") + "' is invalid");
					return;
				}
			}
			x.append("<flowLogSet>");
			for (FlowLog fl : flowLogs) {
				boolean match = fl.region.equals(region);
				for (int n = 1; p.containsKey("Filter." + n + ".Name"); n++) {
					String name = p.get("Filter." + n + ".Name");
					List<String> values = list(p, "Filter." + n + ".Value");
					if (name.equals("tag-key")) {
						match &= values.stream().anyMatch(fl.tags::containsKey);
					} else {
						match &= values.contains(fl.fields.get(name.equals("resource-id") ? "resourceId" : "logGroupName"));
					}
				}
				if (match) {
					x.append("<item>");
					for (Map.Entry<String, String> f : fl.fields.entrySet()) {
						if (f.getValue() != null) {
							x.append('<').append(f.getKey()).append('>').append(esc(f.getValue())).append("</").append(f.getKey()).append('>');
						}
					}
					x.append("<tagSet>");
					fl.tags.forEach((k, v) -> x.append("<item><key>").append(esc(k)).append("</key><value>").append(esc(v)).append("</value></item>"));
					x.append("</tagSet></item>");
				}
			}
			x.append("</flowLogSet>");
		} else {
			ec2Error(ex, "InvalidAction", "The action " + action + " is not valid for this web service.");
			return;
		}
		send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + action + "Response xmlns=\"" + EC2_NS + "\"><requestId>"
				+ UUID.randomUUID() + "</requestId>" + x + "</" + action + "Response>");
	}

	private void ec2Error(HttpExchange ex, String code, String message) throws IOException
	{
		send(ex, 400, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><Errors><Error><Code>" + code + "</Code><Message>" + esc(message)
				+ "</Message></Error></Errors><RequestID>" + UUID.randomUUID() + "</RequestID></Response>");
	}

	// ---- IAM, AWS Query with XML replies ----

	private void iam(HttpExchange ex, String action) throws IOException
	{
		if (!"ListRoles".equals(action)) {
			send(ex, 400, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ErrorResponse xmlns=\"" + IAM_NS
					+ "\"><Error><Type>Sender</Type><Code>InvalidAction</Code><Message>Could not find operation " + esc(String.valueOf(action))
					+ "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
			return;
		}
		StringBuilder x = new StringBuilder();
		// Every role is returned in one page with IsTruncated false and only RoleName and Arn,
		// whereas IAM ListRoles pages by MaxItems and Marker, applies PathPrefix and also returns
		// Path, RoleId and CreateDate for each role.
		roles.forEach((name, arn) -> x.append("<member><RoleName>").append(esc(name)).append("</RoleName><Arn>").append(esc(arn)).append("</Arn></member>"));
		send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListRolesResponse xmlns=\"" + IAM_NS + "\"><ListRolesResult><IsTruncated>false</IsTruncated><Roles>"
				+ x + "</Roles></ListRolesResult><ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></ListRolesResponse>");
	}

	/** The values of a Query list: prefix.1, prefix.2, ... */
	private static List<String> list(Map<String, String> p, String prefix)
	{
		List<String> values = new ArrayList<>();
		for (int i = 1; p.containsKey(prefix + "." + i); i++) {
			values.add(p.get(prefix + "." + i));
		}
		return values;
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Arguments: port (0 for any free one) and, optionally, the data file (default stubs/data/aws.txt). */
	public static void main(String[] args) throws IOException
	{
		AwsStandIn standIn = new AwsStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/data/aws.txt");
		System.out.println("AWS stand-in on http://127.0.0.1:" + standIn.getPort());
	}
}
