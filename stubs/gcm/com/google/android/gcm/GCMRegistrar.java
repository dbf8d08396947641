/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm), written from its
 * callers in com.melrerel (Setup, MelrerelManager). It keeps the registration id in the
 * library's own preferences, where getRegistrationId reads it. Google's push service is a host
 * part that does not exist here, so register answers the way that service does: with a
 * com.google.android.c2dm.intent.REGISTRATION broadcast to the app carrying a fresh id.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Checks that the device can use the push service.
	 * @throws UnsupportedOperationException if it cannot.
	 */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * Checks that the manifest declares the app's C2D_MESSAGE permission and a receiver for the
	 * push service's broadcasts.
	 * @throws IllegalStateException if it does not.
	 */
	public static void checkManifest(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		String permissionName = packageName + ".permission.C2D_MESSAGE";
		try {
			packageManager.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permissionName);
		}
		Intent registration = new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setPackage(packageName);
		if (packageManager.queryBroadcastReceivers(registration, 0).isEmpty()) {
			throw new IllegalStateException("No receiver allowed to receive " + GCMBaseIntentService.ACTION_REGISTRATION);
		}
	}

	/**
	 * Gets the registration id of this app.
	 * @return the id, or an empty string if the app is not registered.
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Registers the app for the given senders. The answer comes as a REGISTRATION broadcast:
	 * registration_id with a fresh id, or error when no sender is given.
	 */
	public static void register(Context context, String... senderIds) {
		Intent answer = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		answer.setPackage(context.getPackageName());
		answer.addCategory(context.getPackageName());
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0) {
			answer.putExtra(GCMBaseIntentService.EXTRA_ERROR, "INVALID_SENDER");
		} else {
			answer.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, "APA91b" + UUID.randomUUID().toString().replace("-", ""));
		}
		context.sendBroadcast(answer);
	}

	static void setRegistrationId(Context context, String regId) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		if (regId == null) {
			editor.remove(PROPERTY_REG_ID);
		} else {
			editor.putString(PROPERTY_REG_ID, regId);
		}
		editor.commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
