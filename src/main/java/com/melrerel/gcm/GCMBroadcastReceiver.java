package com.melrerel.gcm;

import android.content.Context;
import android.util.Log;

/**
 * 
 * GCM Broadcast Receiver.
 * 
 */
public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {

	/**
	 * 
	 * Returns the name of the GCM intent service class.
	 * 
	 */
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		
		Log.w("getGCMIntentServiceClassName", "Context Class Name: " + context.getPackageName().getClass().getName());
		
		return "com.melrerel.gcm.GCMIntentService";
	}
}
