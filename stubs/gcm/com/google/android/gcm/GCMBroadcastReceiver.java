/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm), written
 * from its caller com.melrerel.gcm.GCMBroadcastReceiver: it hands each push service broadcast
 * (REGISTRATION, RECEIVE) to the app's intent service, named by getGCMIntentServiceClassName.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		String className = getGCMIntentServiceClassName(context);
		intent.setClassName(context, className);
		context.startService(intent);
	}

	/**
	 * Gets the class name of the intent service that handles the broadcasts.
	 */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
