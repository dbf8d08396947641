/*
 * GCM callback service that links device registration to the Melrerel server and turns incoming
 * pushes into notifications. When GCM hands out a registration id, it is passed to the client's
 * registerDevice and, on success, a REGISTERED_ON_MELREREL flag is stored. An incoming message
 * gets its id from the "apbcd" or "p" extra, or a random id, and its title from the app name or
 * "push_title". It is then shown through MelrerelManager with an intent that opens InboxMessage
 * carrying all the extras.
 */
package com.melrerel.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melrerel.MelrerelClientException;
import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Random;

/**
 * 
 * GCM intent service implementation.
 * 
 * @ingroup GCM
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * 
	 * Returns the GCM sender id. 
	 * 
	 */
	@Override
	protected String[] getSenderIds(Context context) {
		// GCM registers for exactly one sender, taken from the manager for this context.
		return new String[] {MelrerelManager.getSenderId(context)};
	}

	/**
	 * 
	 * GCM Service onCreate.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * 
	 * Registered in GCM, got id. 
	 */
	@Override
	public void onRegistered(Context context, String registrationId) 
	{
		Utils.Debug("Setup DEBUG: 3/5 - registered in GCM, got id " + registrationId);
		try {
			// A failed server registration is only logged, so the registered flag stays unset.
			registerOnSite(registrationId);
		} catch (MelrerelClientException e) {
			Utils.DebugException(e);
		}
	}


	/**
	 * Register on Melrerel api.
	 * 
	 * @param registrationId
	 * @throws MelrerelClientException
	 */
	private void registerOnSite(String registrationId) throws MelrerelClientException {
		Utils.Debug("Setup DEBUG: 4/5 - register on melrerel server");
		boolean result = MelrerelManager.getClient().registerDevice(registrationId);
		Utils.Debug("Setup DEBUG: 5/5 - registered on melrerel server, result=" + result);
		
		// Set only on a true result; a false result leaves the device marked as not registered on
		// the server.
		if (result) MelrerelManager.setConfiguration("REGISTERED_ON_MELREREL", true);

	}

	/**
	 * unregister regId
	 */
	@Override
	public void onUnregistered(Context context, String registrationId) {
		Utils.Log("Unregistered : " + registrationId);
	}
	
	
	/**
	 * show error message
	 */
	@Override
	public void onError(Context context, String errorId) {
		Utils.Error("Got error : " + errorId);
	}
	
	/**
	 * got notification, we can display it to the user
	 */
	@Override
	public void onMessage(Context context, Intent intent) {
		// extract the extras.
		Bundle extras = intent.getExtras();

		if (extras != null) {
		    String alert = extras.getString("alert");
		    String sound = extras.getString("sound");
		    long messageId = 0;

		    String str = null;
			boolean hasMessage = false;
		    // "apbcd" marks a message with an inbox entry, so hasMessage becomes true even when
		    // its id fails to parse; with only "p", hasMessage stays false. For example,
		    // {"p":"17"} gives id 17 and no message.
		    if (extras.containsKey("apbcd")) {
		    	try {
			    	str = extras.getString("apbcd");
					messageId = Long.parseLong(str);
				} catch (NumberFormatException e) {
					Utils.Log("onMessage error: cannot parse message id=" + str);
					Utils.DebugException(e);
				} catch (Exception e) {
					Utils.DebugException(e);
				}
		    	hasMessage = true;
		    } else if (extras.containsKey("p")) {
		    	try {
			    	str = extras.getString("p");
					messageId = Long.parseLong(str);
				} catch (NumberFormatException e) {
					Utils.Log("onMessage error: cannot parse message p= " + str);
					Utils.DebugException(e);
				} catch (Exception e) {
					Utils.DebugException(e);
				}
		    }

		    // sanity check - if no message, create a random id...
		    if (messageId == 0) {
		    	// Covers a missing id, an unparsable one, and a literal "0". nextInt can be
		    	// negative, and two such ids can collide.
		    	messageId = (new Random()).nextInt();
		    }
	    	String push_description = null;
		    if (extras.containsKey("push_description")) {
				push_description = extras.getString("push_description");
			}
	    	String title = "";
	    	try {
	    		// Falls back to the app name, and stays empty if that lookup throws; "push_title"
	    		// below overrides either one.
	    		title = MelrerelManager.getAppName();
	    	} catch (Exception e) {
	    		// keep the empty title
	    	}
		    if (extras.containsKey("push_title")) {
		    	title = extras.getString("push_title");
		    }
		    
		    // build an intent for the pending intent in the notification, which launches the activity.
			Intent notificationIntent = new Intent();
		    // the intent class name.
		    String notificationIntentClass = "com.melrerel.InboxMessage";
		    // Targets the class by name, so the InboxMessage activity must exist in the app.
		    notificationIntent.setClassName(context, notificationIntentClass);
		    
		    // append the extras.
		    notificationIntent.putExtras(extras);

		    // Added after the original extras, so these values override any extras of the same
		    // name.
		    notificationIntent.putExtra("messageId", messageId);
		    notificationIntent.putExtra("hasMessage", hasMessage);
		    
		    Utils.Log("GCM: got new message:" + messageId + ", message=" + alert);
		    Utils.Debug("GCM: notification class name:" + notificationIntentClass);
		    Utils.Debug("GCM: has message ? " + hasMessage);
		    Utils.Debug("GCM: has extras : " + extras);

		    MelrerelManager.SendNotification(messageId, title, push_description, alert, sound, notificationIntent);
		}
	}
}
