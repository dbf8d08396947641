/*
 * Writes the iap library's debug, info and error log lines under one tag, always, with no debug
 * switch.
 */
package com.lorrivia.xgen.logger;

import android.util.Log;

public class Logger {

	private static final String TAG = "LorriviaIAP";

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void printStackTrace(Throwable e) {
		// String.valueOf turns a null exception message into the text null.
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
