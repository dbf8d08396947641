/*
 * Builds JSON requests for a push-messaging server's device actions (registration, configuration,
 * inbox messages, server time, aliases, tags, key-values, attributes and open reports), sends them
 * through the inherited call or call_V3, and reduces each reply to a boolean, an object, a map or
 * null. The two setAttributes/unset methods nest a device key and an "actions" object and judge
 * the reply by metadata.error. All other requests carry an "action" name and are judged by
 * checkResponse, which accepts only a "response" string equal to "Success". Payloads are then read
 * from the reply's "result" entry through getResult. Most requests read the device identifier from
 * MelrerelManager at call time.
 */
package com.melrerel.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.inbox.Message;
import com.melrerel.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thin request layer over JSONServerClient that holds no fields of its own, so every method works
 * only from its arguments, MelrerelManager values and the reply.
 */
@SuppressLint("SimpleDateFormat")
public class MelrerelClient extends JSONServerClient {

	/**
	 * Passes the new instance to Melrerel.setClient from inside the constructor, before any
	 * subclass constructor body has run.
	 */
	public MelrerelClient() {
		Melrerel.setClient(this);
	}

	/**
	 * Returns true only for a non-null reply whose "metadata" object has "error" set to false, so
	 * {"metadata":{"error":false}} gives true. A missing "metadata" or "error" entry, or a
	 * non-boolean "error", throws JSONException, which is printed and leaves the result false.
	 */
	private boolean checkResponse_V3(final JSONObject callResult) {
		boolean result = false;
		try {
			if (callResult != null) {
				final JSONObject jResult = callResult.getJSONObject("metadata");
				result = !jResult.getBoolean("error");
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends {"key": deviceId, "actions": {"set": attributes}} through call_V3 and returns true
	 * only when checkResponse_V3 accepts the reply. A JSONException while building the request is
	 * logged and gives false.
	 */
	public boolean setAttributesJSON_V3(final JSONObject attributes) {
		boolean result = false;
		try {
			// create JSON action
			final JSONObject params = new JSONObject();
			final JSONObject action = new JSONObject();
			action.put("key", MelrerelManager.getDeviceID());
			params.put("set", attributes);
			action.put("actions", params);

			Utils.Debug("setAttributesJSON SET API: action : " + action.toString());

			// send request
			final JSONObject response = call_V3(action);
			Utils.Debug("setAttributesJSON SET API: response : " + response.toString());

			// check responce
			final boolean success = checkResponse_V3(response);
			if (success) {
				Utils.Debug("Attributes_V3 SET API: error: result is not null");
				result = true;
			}
			else {
				Utils.Debug("Attributes_V3 SET API: error: result is null");
			}
		}
		catch (final JSONException e) {
			Utils.Debug("Attributes_V3 SET API: problem with creating request");
			Utils.DebugException(e);
		}
		return result;
	}

	/**
	 * Same shape as setAttributesJSON_V3, but the attributes go under "unset". For example,
	 * {"city":""} is sent as {"key": deviceId, "actions": {"unset": {"city":""}}}.
	 */
	public boolean unsetAttributesJSON_V3(final JSONObject attributes) {
		boolean result = false;
		try {
			// create JSON action
			final JSONObject params = new JSONObject();
			final JSONObject action = new JSONObject();
			action.put("key", MelrerelManager.getDeviceID());
			params.put("unset", attributes);
			action.put("actions", params);

			Utils.Debug("setAttributesJSON SET API: action : " + action.toString());

			// send request
			final JSONObject response = call_V3(action);
			Utils.Debug("setAttributesJSON SET API: response : " + response.toString());

			// check responce
			final boolean success = checkResponse_V3(response);
			if (success) {
				Utils.Debug("Attributes_V3 SET API: error: result is not null");
				result = true;
			}
			else {
				Utils.Debug("Attributes_V3 SET API: error: result is null");
			}
		}
		catch (final JSONException e) {
			Utils.Debug("Attributes_V3 SET API: problem with creating request");
			Utils.DebugException(e);
		}
		return result;
	}

	/**
	 * Collects the display size and density, the time zone and the locale, then sends them with
	 * the push token in a RegisterDevice request. Only when checkResponse succeeds is each value
	 * stored under a "registration_values_" configuration key, so the stored set always describes
	 * the last accepted registration.
	 */
	public boolean registerDevice(final String registrationId) {
		boolean result = false;
		final DisplayMetrics metrics = new DisplayMetrics();
		final WindowManager wm = (WindowManager) MelrerelManager.getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		final TimeZone timezone = TimeZone.getDefault();
		// getOffset includes any daylight-saving shift at this instant and is in milliseconds, so
		// dividing by 1000 gives seconds. For example, UTC+2 gives 7,200,000 / 1000 = 7200.
		final int tzs = timezone.getOffset(System.currentTimeMillis()) / 1000;
		final Locale locale = Locale.getDefault();
		final JSONObject params = new JSONObject();
		try {

			params.put("action", "RegisterDevice");

			final JSONObject registerDevice = new JSONObject();

			registerDevice.put("key", MelrerelManager.getDeviceID());
			registerDevice.put("pt", registrationId);
			registerDevice.put("apv", MelrerelManager.getAppVersion());
			registerDevice.put("apcv", MelrerelManager.getAppClientVersion());
			registerDevice.put("ht", android.os.Build.MODEL);
			registerDevice.put("onm", android.os.Build.VERSION.RELEASE);
			registerDevice.put("onu", android.os.Build.VERSION.SDK_INT);
			registerDevice.put("cl", locale.toString());
			registerDevice.put("tzn", timezone.getID());
			registerDevice.put("tzs", tzs);
			registerDevice.put("platform", "Android");
			// Resolution is sent as width "x" height in pixels, for example 1080x2340, which
			// depends on the current orientation.
			registerDevice.put("resolution", metrics.widthPixels + "x" + metrics.heightPixels);
			registerDevice.put("density", metrics.densityDpi);
			registerDevice.put("doPush", MelrerelManager.isPushEnabled());
			registerDevice.put("doSound", MelrerelManager.isSoundEnabled());
			registerDevice.put("doVib", MelrerelManager.isVibrateEnabled());

			params.put("RegisterDevice", registerDevice);

			final JSONObject response = call(params);

			result = checkResponse(response);
			if (result)
			{
				// The stored values are read again from MelrerelManager rather than copied from
				// the sent object, so they match what was sent only if those settings did not
				// change during the call.
				MelrerelManager.setConfiguration("registration_values_key",MelrerelManager.getDeviceID());
				MelrerelManager.setConfiguration("registration_values_pt",registrationId);
				MelrerelManager.setConfiguration("registration_values_apv",MelrerelManager.getAppVersion());
				MelrerelManager.setConfiguration("registration_values_apcv",MelrerelManager.getAppClientVersion());
				MelrerelManager.setConfiguration("registration_values_ht", android.os.Build.MODEL);
				MelrerelManager.setConfiguration("registration_values_onm", android.os.Build.VERSION.RELEASE);
				MelrerelManager.setConfiguration("registration_values_onu", android.os.Build.VERSION.SDK_INT);
				MelrerelManager.setConfiguration("registration_values_cl", locale.toString());
				MelrerelManager.setConfiguration("registration_values_tzn", timezone.getID());
				MelrerelManager.setConfiguration("registration_values_tzs", tzs);
				MelrerelManager.setConfiguration("registration_values_platform", "Android");
				MelrerelManager.setConfiguration("registration_values_resolution", metrics.widthPixels + "x" + metrics.heightPixels);
				MelrerelManager.setConfiguration("registration_values_density", metrics.densityDpi);
				MelrerelManager.setConfiguration("registration_values_doPush", MelrerelManager.isPushEnabled());
				MelrerelManager.setConfiguration("registration_values_doSound", MelrerelManager.isSoundEnabled());
				MelrerelManager.setConfiguration("registration_values_doVib", MelrerelManager.isVibrateEnabled());
				// Device-clock epoch milliseconds at the moment of success, not the time the
				// request was sent.
				MelrerelManager.setConfiguration("registration_values_timestamp", new Date().getTime());
			}

			else {
				Utils.Debug("registerDevice get no responce.");
			}

		}
		catch (final JSONException e) {
			Utils.Debug("registerDevice JSONException - problem with parameters");
			Utils.DebugException(e);
		}

		return result;
	}

	/**
	 * Returns the reply's "result" object, or null when checkResponse fails or "result" is missing
	 * or not an object. The declared JSONException can only come from building the request.
	 */
	public JSONObject getApplicationConfiguration() throws JSONException {
		final JSONObject params = new JSONObject();
		params.put("action", "getApplicationConfiguration");

		final JSONObject response = call(params);
		JSONObject applicationConfiguration = null;
		final boolean result = checkResponse(response);
		if (result) {
			try {
				applicationConfiguration = response.getJSONObject("result");
			}
			catch (final JSONException e) {
				Utils.Debug("getApplicationConfiguration error: failed to retrieve result");
				Utils.DebugException(e);
			}
		}
		else {
			Utils.Debug("getApplicationConfiguration error: bad result");
		}
		return applicationConfiguration;
	}

	/**
	 * Returns null when checkResponse rejects the reply. Otherwise it returns a map of messages
	 * keyed by id, so two messages with the same id leave only the later one. The result may be an
	 * array of message objects or a single object; any other type yields an empty map.
	 */
	public HashMap<Long, Message> getDeviceMessages(final String latestMessageDate, final String queryType) throws JSONException {
		Utils.Debug("Calling getDeviceMessages query " + queryType + " - last time=" + latestMessageDate);
		final JSONObject params = new JSONObject();
		params.put("action", "getDeviceMessages");
		final JSONObject getDeviceMessages = new JSONObject();
		getDeviceMessages.put("key", MelrerelManager.getDeviceID());
		getDeviceMessages.put("latestMessageDate", latestMessageDate);
		getDeviceMessages.put("queryType", queryType);

		params.put("getDeviceMessages", getDeviceMessages);
		final JSONObject response = call(params);
		HashMap<Long, Message> messages = null;
		final boolean result = checkResponse(response);
		if (!result) {
			Utils.Debug("getDeviceMessages error: result is null");
		}
		else {
			try {
				// The map is created before parsing, so an accepted reply always returns a
				// non-null map. A JSONException partway through the array is caught below and
				// returns the messages read so far.
				messages = new HashMap<Long, Message>();
				if (response.has("result")) {
					final Object resultObject = response.get("result");
					if (resultObject instanceof JSONArray) {
						final JSONArray messagesArray = (JSONArray) resultObject;
						for (int i = 0; i < messagesArray.length(); i++) {
							final JSONObject messagesJson = (JSONObject) messagesArray.get(i);
							final Message tmpMessages = Message.FromJson(messagesJson);
							// Entries for which Message.FromJson returns null are dropped
							// silently.
							if (tmpMessages != null) {
								messages.put(tmpMessages.getId(), tmpMessages);
							}
						}
					}
					else if (resultObject instanceof JSONObject) {

						final JSONObject messagesJson = (JSONObject) resultObject;
						// The single-object path catches every Exception, unlike the array path,
						// and logs only its message.
						try {
							final Message tmpMessages = Message.FromJson(messagesJson);
							if (tmpMessages != null) {
								messages.put(tmpMessages.getId(), tmpMessages);
							}
						}
						catch (final Exception e) {
							Log.e("JSON EXCEPTION", e.getMessage());
						}

					}
					else {
						Utils.Debug("getDeviceMessages error: result is not valid messages");
					}
				}
			}
			catch (final JSONException e) {
				Utils.Debug("getDeviceMessages error: JSONException");
				Utils.DebugException(e);
			}
		}
		return messages;
	}

	/**
	 * Reads the reply's "result" string as the server time, stores the server-minus-device
	 * difference in milliseconds under SERVER_DEVICE_TIME_DIFF, and returns the string. An
	 * unreadable or unparseable time returns null and stores nothing.
	 */
	public String getServerTime() throws JSONException {
		final JSONObject params = new JSONObject();
		params.put("action", "getServerTime");
		final JSONObject response = call(params);
		String serverTime = null;
		final boolean result = checkResponse(response);
		if (!result) {
			Utils.Debug("getServerTime error: result is null");
		}
		else {
			try {
				serverTime = response.getString("result");
			}
			catch (final JSONException e) {
				Utils.Debug("getServerTime error: JSONException");
				Utils.DebugException(e);
			}
		}
		if (serverTime != null) {
			// The pattern has no zone field, so the text is read in the device's default time
			// zone. For example, a server time of 12:00:05 against a device time of 12:00:00
			// stores 5000.
			final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			try {
				final Date serverNow = formatter.parse(serverTime);
				// Device time is taken after the reply arrives, so network delay shrinks a
				// positive difference.
				final Date deviceNow = new Date();
				MelrerelManager.setConfiguration("SERVER_DEVICE_TIME_DIFF", serverNow.getTime() - deviceNow.getTime());
			}
			catch (final ParseException e) {
				Utils.Debug("getServerTime is not a valid time");
				serverTime = null;
			}
		}
		return serverTime;
	}

	/**
	 * With a null aliasValue, "alias" holds the aliasAction string itself. Otherwise it holds
	 * {aliasAction: aliasValue}. Returns the whole reply when accepted, and null on a rejected
	 * reply or a build error.
	 */
	public JSONObject alias(final String aliasAction, final String aliasValue) {
		final JSONObject params = new JSONObject();
		try {
			params.put("action", "alias");
			params.put("udid", MelrerelManager.getDeviceID());
			if (aliasValue == null) {
				params.put("alias", aliasAction);
			}
			else {
				final JSONObject alias = new JSONObject();
				alias.put(aliasAction, aliasValue);
				params.put("alias", alias);
			}
		}
		catch (final JSONException e) {
			Utils.Debug("Alias API: problem with creating request");
			Utils.DebugException(e);
			return null;
		}
		Utils.Debug("alias " + aliasAction + " with " + aliasValue);
		JSONObject response = call(params);
		final boolean result = checkResponse(response);
		if (!result) {
			Utils.Debug("Alias API: error: result is null");
			response = null;
		}
		return response;
	}

	public void unregisterDevice(final long nid) throws JSONException, ServiceNotAvailableException {

	}

	/**
	 * Delegates with null values, so "tags" is sent as the plain action string.
	 */
	public JSONObject tag(final String tagAction) {
		return tag(tagAction, null);
	}

	/**
	 * With values, the list becomes a JSON array under the action name. For example, tag("add",
	 * ["a","b"]) sends "tags":{"add":["a","b"]}. Returns the full reply, or null when it is
	 * rejected.
	 */
	public JSONObject tag(final String tagAction, final ArrayList<String> values) {
		final JSONObject params = new JSONObject();
		try {
			params.put("action", "tag");
			params.put("udid", MelrerelManager.getDeviceID());
			if (values == null) {
				params.put("tags", tagAction);
			}
			else {

				final JSONArray valuesArray = new JSONArray(values);
				final JSONObject tags = new JSONObject();
				tags.put(tagAction, valuesArray);
				params.put("tags", tags);
			}
		}
		catch (final JSONException e) {
			Utils.Debug("Tags API: problem with creating request");
			Utils.DebugException(e);
			return null;
		}
		JSONObject response = call(params);
		final boolean result = checkResponse(response);
		if (!result) {
			Utils.Debug("Tags API: error: result is null");
			response = null;
		}
		return response;
	}

	/**
	 * Copies the array's elements into a list in order. A null array gives an empty list, and an
	 * element that cannot be read is logged and skipped rather than ending the copy.
	 */
	public ArrayList<Object> toArray(final JSONArray array) {
		final ArrayList<Object> list = new ArrayList<Object>();
		if (array != null) {
			final int len = array.length();
			for (int i = 0; i < len; i++) {
				try {
					list.add(array.get(i));
				}
				catch (final JSONException e) {
					Utils.DebugException(e);
				}
			}
		}
		return list;
	}

	/**
	 * A null or empty key is rejected before any request is made. On success it returns the raw
	 * "result" value, which may be any JSON type. Otherwise it returns null.
	 */
	public Object getKeyValue(final String key) {
		Object result = null;
		if ((key != null) && (key.length() != 0)) {
			try {
				final JSONObject params = new JSONObject();
				params.put("action", "key-value");
				params.put("udid", MelrerelManager.getDeviceID());
				params.put("get", key);
				final JSONObject response = call(params);
				final boolean response_result = checkResponse(response);
				if (response_result) {
					result = getResult(response);
				}
			}
			catch (final JSONException e) {
				Utils.Log("Key-Value API: problem with creating request");
				Utils.DebugException(e);
			}
		}
		else {
			Utils.Log("Key-Value API: problem with creating request - key cannot be null nor empty");
		}
		return result;
	}

	/**
	 * A null list is rejected without a request. An empty list still sends an empty "remove"
	 * array.
	 */
	public boolean removeKeyValue(final ArrayList<String> keys) {
		boolean result = false;
		if (keys == null) {
			Utils.Log("Key-Value API: problem with creating request - key-value cannot be null");
		}
		else {
			try {
				final JSONObject params = new JSONObject();
				params.put("action", "key-value");
				params.put("udid", MelrerelManager.getDeviceID());
				final JSONArray jsonKeys = new JSONArray();
				for (final String key : keys) {
					jsonKeys.put(key);
				}
				params.put("remove", jsonKeys);
				final JSONObject response = call(params);
				result = checkResponse(response);
			}
			catch (final JSONException e) {
				Utils.Log("Key-Value API: problem with creating request");
				Utils.DebugException(e);
			}
		}
		return result;
	}

	/**
	 * Only "set" or "increase" is accepted, and the action becomes the key that holds the pairs.
	 * For example, ("increase", {"visits":1}) sends "increase":{"visits":1}. A null map is
	 * rejected without a request.
	 */
	public boolean assignKeyValue(final String action, final HashMap<String, Object> keyValue) {
		boolean result = false;
		if ((action == null) || (!(action.equals("set") || action.equals("increase")))) {
			Utils.Log("Key-Value API: problem with creating request - action is neither set nor increase");
		}
		else if (keyValue == null) {
			Utils.Log("Key-Value API: problem with creating request - key-value cannot be null");
		}
		else {
			final JSONObject params = new JSONObject();
			try {
				params.put("action", "key-value");
				params.put("udid", MelrerelManager.getDeviceID());
				final JSONObject jsonKeyValue = new JSONObject();
				for (final String key : keyValue.keySet()) {
					jsonKeyValue.put(key, keyValue.get(key));
				}
				params.put(action, jsonKeyValue);
				final JSONObject response = call(params);
				result = checkResponse(response);
			}
			catch (final JSONException e) {
				Utils.Log("Key-Value API: problem with creating request");
				Utils.DebugException(e);
			}
		}
		return result;
	}

	public String getStringAttribute(final String attribute) {
		String attributeValue = null;
		final Object value = getAttribute(attribute);
		// Values of any other JSON type, such as numbers, give null rather than being converted.
		if ((value != null) && (value instanceof String)) {
			attributeValue = (String) value;
		}
		return attributeValue;
	}

	/**
	 * Sends {"attribute":{"get":name}} and returns the raw "result" value, or null on an empty
	 * name, a rejected reply or a build error.
	 */
	public Object getAttribute(final String attribute) {
		Object attributeValue = null;
		if ((attribute == null) || (attribute.length() == 0)) {
			Utils.Log("Attributes API: problem with creating request - attribute cannot be null or empty");
		}
		else {
			final JSONObject params = new JSONObject();
			try {
				params.put("action", "attribute");
				params.put("udid", MelrerelManager.getDeviceID());
				final JSONObject attributeObject = new JSONObject();
				attributeObject.put("get", attribute);
				params.put("attribute", attributeObject);
				final JSONObject response = call(params);
				final boolean result = checkResponse(response);
				if (result) {
					attributeValue = getResult(response);
				}
			}
			catch (final JSONException e) {
				Utils.Debug("Attributes API: problem with creating request");
				Utils.DebugException(e);
			}
		}
		return attributeValue;
	}

	/**
	 * Builds {"attribute":{action:{attribute:value}}} for "set" or "increase" only. The float is
	 * widened to double when stored, so 0.1f is sent as 0.10000000149011612, while 2.5f stays 2.5.
	 */
	public boolean assignAttribute(final String action, final String attribute, final float value) {
		boolean result = false;
		if (action == null) {
			Utils.Log("assignAttribute: null action");
		}
		else if (action.equals("set") || action.equals("increase")) {
			final JSONObject params = new JSONObject();
			try {
				params.put("action", "attribute");
				params.put("udid", MelrerelManager.getDeviceID());
				// A null attribute is reported only after the device fields are added, and no
				// request is sent, so the method returns false.
				if (attribute == null) {
					Utils.Log("assignAttribute: attribute can't be null");
				}
				else {
					final JSONObject valueObject = new JSONObject();
					valueObject.put(attribute, value);
					final JSONObject attributeObject = new JSONObject();
					attributeObject.put(action, valueObject);
					params.put("attribute", attributeObject);
					final JSONObject response = call(params);
					result = checkResponse(response);
				}
			}
			catch (final JSONException e) {
				Utils.Debug("Attributes API: problem with creating request");
				Utils.DebugException(e);
			}
		}
		else {
			Utils.Debug("assignAttribute: invalid action " + action);
		}
		return result;
	}

	/**
	 * Reports time in the app with the device key. The unit of timeInApp is whatever the caller
	 * uses, since the value is sent unchanged.
	 */
	public boolean reportApplicationActive(final long timeInApp) {
		boolean result = false;
		try {
			final JSONObject params = new JSONObject();
			params.put("action", "ReportApplicationActive");
			final JSONObject reportApplicationActive = new JSONObject();
			reportApplicationActive.put("key", MelrerelManager.getDeviceID());
			reportApplicationActive.put("timeInApp", timeInApp);
			params.put("ReportApplicationActive", reportApplicationActive);
			final JSONObject response = call(params);
			result = checkResponse(response);
		}
		catch (final JSONException e) {
			Utils.Debug("reportApplicationActive API: problem with creating request");
			Utils.DebugException(e);
		}
		return result;
	}

	public boolean reportDeviceMessageActionOpen(final long messageGroupID) throws JSONException {
		boolean result = false;
		// A zero group id is treated as already reported: it returns true without contacting the
		// server, so callers see no failure for such messages.
		if (messageGroupID == 0) {
			Utils.Debug("reportDeviceMessageActionOpen: message with Zero ID");
			result = true;
		}
		else {

			final JSONObject params = new JSONObject();
			params.put("action", "ReportDeviceMessageActionOpen");
			final JSONObject reportDeviceMessageActionOpen = new JSONObject();
			reportDeviceMessageActionOpen.put("key", MelrerelManager.getDeviceID());
			reportDeviceMessageActionOpen.put("messageGroupID", messageGroupID);
			params.put("ReportDeviceMessageActionOpen", reportDeviceMessageActionOpen);
			final JSONObject response = call(params);
			result = checkResponse(response);
		}
		return result;
	}

	public boolean reportDevicePushOpen(final long messageGroupID) throws JSONException {
		boolean result = false;
		// Same zero-id rule as reportDeviceMessageActionOpen: true is returned and no request is
		// made.
		if (messageGroupID == 0) {
			Utils.Debug("reportDevicePushOpen:  message with Zero ID");
			result = true;
		}
		else {
			final JSONObject params = new JSONObject();
			params.put("action", "ReportDevicePushOpen");
			final JSONObject reportDeviceMessageActionOpen = new JSONObject();
			reportDeviceMessageActionOpen.put("key", MelrerelManager.getDeviceID());
			reportDeviceMessageActionOpen.put("messageGroupID", messageGroupID);
			params.put("ReportDevicePushOpen", reportDeviceMessageActionOpen);
			final JSONObject response = call(params);
			result = checkResponse(response);
		}

		return result;
	}

	/**
	 * Uses only the two keys passed in and never reads the current device id, so the caller must
	 * supply the old key.
	 */
	public boolean changeDeviceID(final String newKey, final String oldKey) throws JSONException {
		final JSONObject params = new JSONObject();
		params.put("action", "ChangeDeviceID");
		final JSONObject changeDeviceId = new JSONObject();
		changeDeviceId.put("newkey", newKey);
		changeDeviceId.put("oldkey", oldKey);
		params.put("ChangeDeviceID", changeDeviceId);
		final JSONObject response = call(params);
		return checkResponse(response);
	}

	/**
	 * Gives true only when "response" is the string "Success". "Error" logs the reply's message
	 * and code when both are present. Any other string, a non-string value or a missing key gives
	 * false.
	 */
	public boolean checkResponse(final JSONObject callResult) {
		boolean result = false;
		if (callResult == null) {
			Utils.Debug("Response error: result is null");
		}
		else {
			if (callResult.has("response")) {
				try {
					final Object responseObject = callResult.get("response");
					if (responseObject == null) {
						Utils.Debug("Response error: response object is null");
					}
					else if (responseObject instanceof String) {
						final String response = (String) responseObject;
						if (response.equals("Success")) {
							result = true;
						}
						else if (response.equals("Error")) {
							Utils.Debug("Response is Error");
							try {
								final String msg = callResult.getString("message");
								final String code = callResult.getString("code");
								Utils.Debug("Response error: " + msg + " (" + code + ")");
							}
							catch (final JSONException e) {
								Utils.Debug("Response error: failed to retrieve error message/code");
								Utils.DebugException(e);
							}
						}
						else {
							Utils.Debug("Response error: unknown response " + response);
						}
					}
					else {
						Utils.Debug("Response error: response object is not a String");
					}
				}
				catch (final JSONException e) {
					Utils.Debug("Response error: response made JSONException, might not exist");
					Utils.DebugException(e);
				}
			}
			else {
				Utils.Debug("Response error: response key does not exist");
			}
		}
		return result;
	}

	/**
	 * Returns the reply's "result" value of any type, or null when the reply is null or has no
	 * "result".
	 */
	private Object getResult(final JSONObject response) {
		Object result = null;
		if ((response != null) && response.has("result")) {
			try {
				result = response.get("result");
			}
			catch (final JSONException e) {
				Utils.Debug("Response error: response made JSONException, might not exist");
				Utils.DebugException(e);
			}
		}
		return result;
	}

	public String getStringResult(final JSONObject response) {
		String result = null;
		final Object resultObject = getResult(response);
		if ((resultObject != null) && (resultObject instanceof String)) {
			result = (String) resultObject;
		}
		return result;
	}

	/**
	 * Returns true for any non-null reply without looking at its content.
	 */
	public boolean getBooleanResult(final JSONObject response) {
		boolean result = false;
		if (response != null) {
			result = true;
		}
		return result;
	}

	/**
	 * Never returns null. An array keeps only its non-empty string elements, so ["a","",3] gives
	 * ["a"]. A single non-empty string becomes a one-element list. Any other type or a missing
	 * result gives an empty list.
	 */
	public ArrayList<String> getArrayResult(final JSONObject response) {
		final ArrayList<String> result = new ArrayList<String>();
		final Object resultObject = getResult(response);
		if (resultObject != null) {
			if (resultObject instanceof JSONArray) {
				final JSONArray values = (JSONArray) resultObject;
				for (final Object object : toArray(values)) {
					if (object instanceof String) {
						final String temp = (String) object;
						if (temp.length() > 0) {
							result.add(temp);
						}
					}
				}
			}
			else if (resultObject instanceof String) {
				final String temp = (String) resultObject;
				if (temp.length() > 0) {
					result.add(temp);
				}
			}
			else {
				Utils.Debug("Result error: result is neither array nor string");
			}
		}
		return result;
	}

}
