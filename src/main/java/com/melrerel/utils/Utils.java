/*
 * Logs under one tag: Debug and DebugException write only while MelrerelManager.isDebug() is true,
 * which setupLogger sets from the build's DEBUG flag, while Log and Error always write.
 * String.valueOf lets a null message print as null.
 */
package com.melrerel.utils;

import android.util.Log;

import com.melrerel.BuildConfig;
import com.melrerel.MelrerelManager;

public class Utils {

	private static final String TAG = "Melrerel";

	public static void setupLogger() {
		MelrerelManager.setDebug(BuildConfig.DEBUG);
	}

	public static void Debug(String message) {
		if (MelrerelManager.isDebug()) {
			Log.d(TAG, String.valueOf(message));
		}
	}

	public static void DebugException(Throwable e) {
		if (MelrerelManager.isDebug()) {
			Log.d(TAG, String.valueOf(e.getMessage()), e);
		}
	}

	public static void Log(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void Error(String message) {
		Log.e(TAG, String.valueOf(message));
	}
}
