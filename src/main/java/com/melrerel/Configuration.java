/*
 * Holds the SDK's static settings (SDK and secret keys, versions, default activity class, inbox
 * switch, inbox message timeout) and the keys under which server configuration is stored.
 * getServerConfiguration fetches a JSON object through MelrerelManager's client and saves each
 * field to shared preferences via MelrerelManager.setConfiguration, then stamps the fetch time. A
 * client must be set on MelrerelManager first, or getClient throws MelrerelClientException. All
 * state is static, so every instance and subclass shares it.
 */
package com.melrerel;

import com.melrerel.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class Configuration {
	
	public static final String APP_ID = "AppID";
	public static final String PROJECT_ID = "projectId";
	public static final String MAILBOX_TITLE = "mailboxTitle";
	public static final String RTL = "RTL";
	public static final String MORE_APPS_ENABLED = "moreAppsEnabled";
	public static final String FEEDBACK_ENABLED = "feedbackEnabled";
	// Following configuration codes are managed locally by the device/app itself
	public static final String PUSH_ENABLED = "pushEnabled";
	public static final String SOUND_ENABLED = "soundEnabled";
	public static final String VIBRATE_ENABLED = "vibrateEnabled";

	private static String AppSDKKey = null;
	private static String AppSecretKey = null;
	protected static String AppVersion = null;
	
	private static String AppDefaultActivityClass = null;
	public static String AppClientVersion = null;
	private static boolean MelrerelInboxEnable = true;
	/**
	 * Defaults to 1000 ms (one second); being protected, a subclass may change it.
	 */
	protected static long AppInboxMessageTimeout = 1000;//in milliseconds
	
	public static long GetAppInboxMessageTimeout() {
		return AppInboxMessageTimeout;
	}
	
	public static String GetAppSDKKey() {
		return AppSDKKey;
	}

	public static String GetAppSecretKey() {
		return AppSecretKey;
	}

	/**
	 * Whitespace is trimmed, so " abc " is stored as "abc"; null only logs and keeps the earlier
	 * key.
	 */
	public static void SetAppSDKKey(String ss) {
		if (ss != null)
			AppSDKKey = ss.trim();
		else
			Utils.Log("Invalid SetAppSDKKey");
	}
	
	public static void SetAppSecretKey(String ss) {
		if (ss != null)
			AppSecretKey = ss.trim();
		else
			Utils.Log("Invalid SetAppSecretKey");
	}
	
	/**
	 * Loads the application configuration from the server and saves it locally.
	 * @return true if the configuration was loaded, false otherwise
	 * @throws MelrerelClientException
	 */
	public boolean getServerConfiguration() throws MelrerelClientException {
		boolean result = false;
		try {
			JSONObject serverConfiguration = MelrerelManager.getClient().getApplicationConfiguration();
			if (serverConfiguration != null) {
				// Every field is read before any is saved, so a missing or mistyped key throws
				// JSONException, nothing is written and false is returned.
				Long appId = serverConfiguration.getLong(APP_ID);
				String mailboxTitle = serverConfiguration.getString(MAILBOX_TITLE);
				boolean rtl = serverConfiguration.getBoolean(RTL);
				boolean moreAppsEnabled = serverConfiguration.getBoolean(MORE_APPS_ENABLED);
				boolean feedbackEnabled = serverConfiguration.getBoolean(FEEDBACK_ENABLED);
				// The project id sits in a nested "android" object, not at the top level.
				String projectId = serverConfiguration.getJSONObject("android").getString(PROJECT_ID);
				MelrerelManager.setConfiguration(APP_ID, appId);
				MelrerelManager.setConfiguration(MAILBOX_TITLE, mailboxTitle);
				MelrerelManager.setConfiguration(RTL, rtl);
				MelrerelManager.setConfiguration(MORE_APPS_ENABLED, moreAppsEnabled);
				MelrerelManager.setConfiguration(FEEDBACK_ENABLED, feedbackEnabled);
				MelrerelManager.setConfiguration(PROJECT_ID, projectId);
				result = true;
				// MelrerelManager.timeToUpdateConfiguration reads this timestamp to decide whether
				// twelve hours have passed since the last fetch.
				MelrerelManager.setConfiguration("configuration_values_timestamp", new Date().getTime());
			}
		} catch (JSONException e) {
			Utils.Debug("getServerConfiguration error - using default values");
			Utils.DebugException(e);
		}
		return result;
	}
	
	/**
	 * The int code becomes a string, e.g. 6 becomes "6", the form reRegisterDevice compares with
	 * the saved version.
	 */
	public void setAppVersion(int versionCode){
		AppVersion = String.valueOf(versionCode);
	}     
	
	public static void setAppClientVersion(String appClientVersion) {
		 AppClientVersion = appClientVersion; 
		 }
	
	public static String GetAppVersion() {
		return AppVersion;
	}
	

	public static String GetAppDefaultActivityClass() {
		return AppDefaultActivityClass;
	}

	public static void SetAppDefaultActivityClass(String ss) {
		AppDefaultActivityClass = ss;
	}
	
	public static String getAppClientVersion() {
		return AppClientVersion;
	}     

	public static boolean GetAppNoInbox() {
		return !MelrerelInboxEnable;
	}
	
	/**
	 * Inverts its argument, so passing true turns the inbox off; GetAppNoInbox and
	 * GetMelrerelInboxEnable read the same flag.
	 */
	public static void SetAppNoInbox(boolean AppNoInbox) {
		SetMelrerelInboxEnable(!AppNoInbox);
	}
	
	public static boolean GetMelrerelInboxEnable() {
		return MelrerelInboxEnable;
	}
	
	public static void SetMelrerelInboxEnable(boolean set) {
		MelrerelInboxEnable = set;
	}	
}
