/*
 * Stand-in for the melrerel back end, the server at MelrerelManager.baseUrl, for runs and tests.
 * An HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that answers
 *   POST {baseUrl}api/           every action MelrerelClient sends, with
 *                                {"response":"Success","result":...} or
 *                                {"response":"Error","message":...,"code":...}
 *   PUT  {baseUrl}api/v3/device  set / unset of device attributes (header X_KEY = AppSDKKey), with
 *                                {"metadata":{"error":false}} or {"metadata":{"error":true,"message":...}}
 * Each POST must carry the auth block JSONServerClient.getAuth makes: a known AppSDKKey and
 * signature = MD5 hex of timestamp + secret + AppSDKKey + random.
 * The app (AppSDKKey, secret, AppID, mailboxTitle, RTL, moreAppsEnabled, feedbackEnabled,
 * android.projectId, tags, messages) comes from a data file (stubs/melrerel-app.json); the devices
 * are kept in memory by device key, created by RegisterDevice, and device(key) shows one:
 *   {"key", "registration": <the RegisterDevice values>, "attributes": {osName, osNumber,
 *    hardwareType, locale, countryCode, platform, resolution, density, payment,
 *    numProductPurchased, ...}, "alias", "tags": [...], "keyValues": {...}, "timeInApp": <sum>,
 *    "activeReports": <count>, "pushOpens": [group ids], "messageOpens": [group ids]}
 *
 * Message JSON form, as getDeviceMessages answers it (an array in "result") and Message.FromJson
 * reads it; dates are yyyy-MM-dd'T'HH:mm:ss in the server's local time:
 *   {"MessageID": 1001, "MessageGroupID": 501, "AppID": 4711, "type": "html",
 *    "MessageLink": "http://...", "MessageHeader": "title", "MessageDescription": "text",
 *    "MessagePostDate": "2026-12-01T09:00:00", "MessageUpdateDate": "2026-12-01T09:00:00",
 *    "Expiration": "2027-12-01T09:00:00" (optional), "Deleted": false (optional)}
 * addMessage fills a missing AppID with the app's and missing dates with now. Every message is for
 * every device. queryType "Persistent" gets all messages; "Regular" those whose
 * MessageUpdateDate is at or after latestMessageDate (all when that is empty or not a date).
 * deleteMessage sets "Deleted": true and MessageUpdateDate to now, so the next query reports it.
 * requests(action) lists the bodies received for an action; the v3 PUTs are listed as "v3".
 */
package com.melrerel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MelrerelServer {

	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private final JSONObject app;
	private final List<JSONObject> messages = new ArrayList<JSONObject>();
	private final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
	private final Map<String, List<JSONObject>> requests = new HashMap<String, List<JSONObject>>();
	private HttpServer server;

	public MelrerelServer(File appData) {
		try {
			app = new JSONObject(new String(Files.readAllBytes(appData.toPath()), StandardCharsets.UTF_8));
			JSONArray list = app.optJSONArray("messages");
			for (int i = 0; list != null && i < list.length(); i++) {
				addMessage(list.getJSONObject(i));
			}
		} catch (IOException | JSONException e) {
			throw new IllegalArgumentException("Cannot read app data " + appData, e);
		}
	}

	/** Starts on a free port; returns the base URL "http://127.0.0.1:PORT/". */
	public String start() throws IOException {
		return start(0);
	}

	/** Starts on the given port (0: a free one); returns the base URL "http://127.0.0.1:PORT/". */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/api/", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	public synchronized void addMessage(JSONObject message) {
		try {
			JSONObject m = new JSONObject(message.toString());
			String now = dateFormat.format(new Date());
			if (!m.has("AppID")) m.put("AppID", app.getLong("AppID"));
			if (!m.has("MessagePostDate")) m.put("MessagePostDate", now);
			if (!m.has("MessageUpdateDate")) m.put("MessageUpdateDate", m.getString("MessagePostDate"));
			messages.add(m);
		} catch (JSONException e) {
			throw new IllegalArgumentException("Bad message " + message, e);
		}
	}

	public synchronized void deleteMessage(long id) {
		for (JSONObject m : messages) {
			if (m.optLong("MessageID") == id) {
				try {
					m.put("Deleted", true);
					m.put("MessageUpdateDate", dateFormat.format(new Date()));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	public synchronized List<JSONObject> requests(String action) {
		List<JSONObject> list = requests.get(action);
		return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
	}

	public synchronized JSONObject device(String deviceKey) {
		JSONObject device = devices.get(deviceKey);
		try {
			return device == null ? null : new JSONObject(device.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			String body = read(exchange.getRequestBody());
			String path = exchange.getRequestURI().getPath();
			synchronized (this) {
				if ("POST".equals(exchange.getRequestMethod()) && "/api/".equals(path)) {
					answer = action(body);
				} else if ("PUT".equals(exchange.getRequestMethod()) && "/api/v3/device".equals(path)) {
					answer = v3(exchange.getRequestHeaders().getFirst("X_KEY"), body);
				} else {
					answer = error("no such service " + exchange.getRequestMethod() + " " + path, "404");
				}
			}
		} catch (RuntimeException e) {
			answer = error("server error " + e, "500");
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String action(String body) {
		JSONObject request;
		try {
			request = new JSONObject(body);
		} catch (JSONException e) {
			return error("request is not JSON", "400");
		}
		String action = request.optString("action");
		record(action, request);
		String authError = checkAuth(request.optJSONObject("auth"));
		if (authError != null) {
			return error(authError, "401");
		}
		try {
			switch (action) {
				case "getApplicationConfiguration":
					return success(configuration());
				case "RegisterDevice":
					return registerDevice(request.getJSONObject("RegisterDevice"));
				case "getServerTime":
					return success(dateFormat.format(new Date()));
				case "getDeviceMessages":
					return deviceMessages(request.getJSONObject("getDeviceMessages"));
				case "alias":
				case "tag":
				case "key-value":
				case "attribute":
					return deviceAction(action, request);
				case "ReportApplicationActive":
				case "ReportDevicePushOpen":
				case "ReportDeviceMessageActionOpen":
					return report(action, request.getJSONObject(action));
				case "ChangeDeviceID":
					return changeDeviceId(request.getJSONObject("ChangeDeviceID"));
				default:
					return error("unknown action " + action, "400");
			}
		} catch (JSONException e) {
			return error("bad " + action + " request: " + e.getMessage(), "400");
		}
	}

	private String checkAuth(JSONObject auth) {
		if (auth == null) {
			return "missing auth";
		}
		String key = auth.optString("AppSDKKey");
		if (!app.optString("AppSDKKey").equals(key)) {
			return "unknown AppSDKKey " + key;
		}
		String signature = md5(String.valueOf(auth.opt("timestamp")) + app.optString("secret") + key + auth.optString("random"));
		if (!signature.equals(auth.optString("signature"))) {
			return "bad signature";
		}
		return null;
	}

	private JSONObject configuration() throws JSONException {
		JSONObject configuration = new JSONObject();
		for (String name : new String[] {"AppID", "mailboxTitle", "RTL", "moreAppsEnabled", "feedbackEnabled"}) {
			configuration.put(name, app.get(name));
		}
		configuration.put("android", new JSONObject().put("projectId", app.getJSONObject("android").getString("projectId")));
		return configuration;
	}

	private String registerDevice(JSONObject values) throws JSONException {
		String key = values.optString("key");
		if (key.length() == 0) {
			return error("missing device key", "400");
		}
		JSONObject device = devices.get(key);
		if (device == null) {
			device = newDevice(key);
			devices.put(key, device);
		}
		device.put("registration", values);
		String locale = values.optString("cl");
		JSONObject attributes = device.getJSONObject("attributes");
		attributes.put("osName", values.optString("onm"));
		attributes.put("osNumber", String.valueOf(values.opt("onu")));
		attributes.put("hardwareType", values.optString("ht"));
		attributes.put("locale", locale);
		attributes.put("countryCode", locale.contains("_") ? locale.substring(locale.indexOf('_') + 1) : "");
		attributes.put("platform", values.optString("platform"));
		attributes.put("resolution", values.optString("resolution"));
		attributes.put("density", String.valueOf(values.opt("density")));
		return success(null);
	}

	private JSONObject newDevice(String key) throws JSONException {
		JSONObject device = new JSONObject();
		device.put("key", key);
		device.put("attributes", new JSONObject());
		device.put("tags", new JSONArray());
		device.put("keyValues", new JSONObject());
		device.put("timeInApp", 0L);
		device.put("activeReports", 0);
		device.put("pushOpens", new JSONArray());
		device.put("messageOpens", new JSONArray());
		return device;
	}

	private String deviceMessages(JSONObject query) throws JSONException {
		if (query.optString("key").length() == 0) {
			return error("missing device key", "400");
		}
		Date since = parse(query.optString("latestMessageDate"));
		boolean all = since == null || "Persistent".equals(query.optString("queryType"));
		JSONArray result = new JSONArray();
		for (JSONObject m : messages) {
			Date updated = parse(m.optString("MessageUpdateDate"));
			if (all || updated == null || !updated.before(since)) {
				result.put(new JSONObject(m.toString()));
			}
		}
		return success(result);
	}

	private String deviceAction(String action, JSONObject request) throws JSONException {
		JSONObject device = devices.get(request.optString("udid"));
		if (device == null) {
			return error("unknown device " + request.optString("udid"), "404");
		}
		if (action.equals("alias")) {
			return alias(device, request.get("alias"));
		} else if (action.equals("tag")) {
			return tag(device, request.get("tags"));
		} else if (action.equals("key-value")) {
			return keyValue(device.getJSONObject("keyValues"), request);
		} else {
			return attribute(device.getJSONObject("attributes"), request.getJSONObject("attribute"));
		}
	}

	private String alias(JSONObject device, Object alias) throws JSONException {
		if (alias instanceof JSONObject && ((JSONObject) alias).has("set")) {
			device.put("alias", ((JSONObject) alias).getString("set"));
			return success(null);
		} else if ("get".equals(alias)) {
			return success(device.opt("alias"));
		} else if ("remove".equals(alias)) {
			device.remove("alias");
			return success(null);
		}
		return error("unknown alias action " + alias, "400");
	}

	private String tag(JSONObject device, Object tags) throws JSONException {
		JSONArray appTags = app.getJSONArray("tags");
		if ("get".equals(tags)) {
			return success(device.getJSONArray("tags"));
		} else if ("tagList".equals(tags)) {
			return success(appTags);
		} else if (tags instanceof JSONObject && ((JSONObject) tags).has("set")) {
			JSONArray values = ((JSONObject) tags).getJSONArray("set");
			for (int i = 0; i < values.length(); i++) {
				if (!contains(appTags, values.getString(i))) {
					return error("tag " + values.getString(i) + " is not in the app's tag list", "403");
				}
			}
			device.put("tags", values);
			return success(null);
		} else if (tags instanceof JSONObject && ((JSONObject) tags).has("remove")) {
			JSONArray values = ((JSONObject) tags).getJSONArray("remove");
			JSONArray kept = new JSONArray();
			JSONArray current = device.getJSONArray("tags");
			for (int i = 0; i < current.length(); i++) {
				if (!contains(values, current.getString(i))) {
					kept.put(current.getString(i));
				}
			}
			device.put("tags", kept);
			return success(null);
		}
		return error("unknown tag action " + tags, "400");
	}

	private String keyValue(JSONObject keyValues, JSONObject request) throws JSONException {
		if (request.has("get")) {
			return success(keyValues.opt(request.getString("get")));
		} else if (request.has("set") || request.has("increase")) {
			String error = assign(keyValues, request.has("set") ? "set" : "increase", request.optJSONObject(request.has("set") ? "set" : "increase"));
			return error == null ? success(null) : error(error, "400");
		} else if (request.has("remove")) {
			JSONArray keys = request.getJSONArray("remove");
			for (int i = 0; i < keys.length(); i++) {
				keyValues.remove(keys.getString(i));
			}
			return success(null);
		}
		return error("unknown key-value action", "400");
	}

	private String attribute(JSONObject attributes, JSONObject attribute) throws JSONException {
		if (attribute.has("get")) {
			return success(attributes.opt(attribute.getString("get")));
		}
		String action = attribute.has("set") ? "set" : "increase";
		String error = assign(attributes, action, attribute.optJSONObject(action));
		return error == null ? success(null) : error(error, "400");
	}

	/** Sets or increases the given values; payment is kept as a decimal number. */
	private String assign(JSONObject target, String action, JSONObject values) throws JSONException {
		if (values == null) {
			return "missing " + action + " values";
		}
		Iterator<String> keys = values.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = values.get(key);
			if (action.equals("increase")) {
				Object old = target.opt(key);
				if (!(value instanceof Number) || (old != null && !(old instanceof Number))) {
					return "cannot increase " + key + " by " + value;
				}
				Number a = old == null ? 0 : (Number) old;
				Number b = (Number) value;
				boolean integral = isIntegral(a) && isIntegral(b) && !key.equals("payment");
				value = integral ? (Object) (a.longValue() + b.longValue()) : (Object) (a.doubleValue() + b.doubleValue());
			}
			target.put(key, value);
		}
		return null;
	}

	private String report(String action, JSONObject report) throws JSONException {
		JSONObject device = devices.get(report.optString("key"));
		if (device == null) {
			return error("unknown device " + report.optString("key"), "404");
		}
		if (action.equals("ReportApplicationActive")) {
			device.put("timeInApp", device.getLong("timeInApp") + report.getLong("timeInApp"));
			device.put("activeReports", device.getInt("activeReports") + 1);
		} else {
			device.getJSONArray(action.equals("ReportDevicePushOpen") ? "pushOpens" : "messageOpens").put(report.getLong("messageGroupID"));
		}
		return success(null);
	}

	private String changeDeviceId(JSONObject change) throws JSONException {
		String newKey = change.optString("newkey");
		String oldKey = change.optString("oldkey");
		if (!devices.containsKey(oldKey)) {
			return error("unknown device " + oldKey, "404");
		}
		if (newKey.length() == 0 || devices.containsKey(newKey)) {
			return error("new device key " + newKey + " is empty or taken", "400");
		}
		JSONObject device = devices.remove(oldKey);
		device.put("key", newKey);
		devices.put(newKey, device);
		return success(null);
	}

	private String v3(String appKey, String body) {
		try {
			JSONObject request;
			try {
				request = new JSONObject(body);
			} catch (JSONException e) {
				return v3Error("request is not JSON");
			}
			record("v3", request);
			if (!app.optString("AppSDKKey").equals(appKey)) {
				return v3Error("unknown X_KEY " + appKey);
			}
			JSONObject device = devices.get(request.optString("key"));
			if (device == null) {
				return v3Error("unknown device " + request.optString("key"));
			}
			JSONObject attributes = device.getJSONObject("attributes");
			JSONObject actions = request.getJSONObject("actions");
			JSONObject set = actions.optJSONObject("set");
			JSONObject unset = actions.optJSONObject("unset");
			if (set != null) {
				assign(attributes, "set", set);
			}
			if (unset != null) {
				Iterator<String> keys = unset.keys();
				while (keys.hasNext()) {
					attributes.remove(keys.next());
				}
			}
			return new JSONObject().put("metadata", new JSONObject().put("error", false)).toString();
		} catch (JSONException e) {
			return v3Error("bad request: " + e.getMessage());
		}
	}

	private String v3Error(String message) {
		try {
			return new JSONObject().put("metadata", new JSONObject().put("error", true).put("message", message)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private String success(Object result) {
		try {
			JSONObject answer = new JSONObject().put("response", "Success");
			if (result instanceof Double) {
				// Written by hand, so that a whole amount stays a decimal number for the client
				return answer.toString().replaceFirst("\\}$", ",\"result\":" + result + "}");
			}
			if (result != null) {
				answer.put("result", result);
			}
			return answer.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private String error(String message, String code) {
		try {
			return new JSONObject().put("response", "Error").put("message", message).put("code", code).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void record(String action, JSONObject request) {
		List<JSONObject> list = requests.get(action);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			requests.put(action, list);
		}
		list.add(request);
	}

	private Date parse(String date) {
		try {
			return date == null || date.length() == 0 ? null : dateFormat.parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	private static boolean isIntegral(Number n) {
		return n instanceof Integer || n instanceof Long;
	}

	private static boolean contains(JSONArray array, String value) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.getString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
