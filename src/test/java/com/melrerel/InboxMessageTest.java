/*
 * Checks the single-message screen opened from a push notification. notificationIntent hands a
 * RECEIVE intent to GCMIntentService.onMessage, takes the notification posted under the given
 * numeric id and returns the intent its content PendingIntent wraps. show builds InboxMessage from
 * that intent, drains the background work and advances the main looper by the inbox message
 * timeout. The tests cover an existing message (URL loaded, open reported once, marked read,
 * notification cancelled), deleted or unknown messages that close the screen, and a push carrying
 * no message that reports a push open and starts the default activity.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melrerel.example.APIUI;
import com.melrerel.gcm.GCMIntentService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InboxMessageTest extends WithInbox {

	@Test
	public void pushedMessageOpensItsLinkAndIsReportedOnce() throws Exception {
		launchReady();
		drain();
		// Message 3001 is added after the first sync, so the screen has to fetch it itself.
		server.addMessage(message(3001, "Race day", 0L, null));
		// The name of the id extra selects the kind of push: here it carries an inbox message id,
		// while the "p" extra below gives a push without a message.
		Intent open = notificationIntent("apbcd", "3001");

		InboxMessage screen = show(open);
		// The report is sent in the background, so the test polls until the server has logged one.
		waitUntil(() -> server.requests("ReportDeviceMessageActionOpen").size() == 1);
		drain();
		assertEquals("http://127.0.0.1/messages/3001.html", shadowOf(screen.webView).getLastLoadedUrl());
		// The report carries the server's group id 3101 for message 3001, not the message id.
		assertEquals(3101, server.requests("ReportDeviceMessageActionOpen").get(0).getJSONObject("ReportDeviceMessageActionOpen").getLong("messageGroupID"));
		assertTrue(stored(3001).isRead());
		// Opening the message cancels the notification posted under its id.
		assertNull(notifications().getNotification(3001));

		InboxMessage again = show(open);
		waitUntil(() -> shadowOf(again.webView).getLastLoadedUrl() != null);
		drain();
		// Opening an already read message a second time sends no further report; the server
		// records only the one open.
		assertEquals(1, server.requests("ReportDeviceMessageActionOpen").size());
		assertEquals(3101, server.device(DEVICE).getJSONArray("messageOpens").getLong(0));
	}

	@Test
	public void deletedOrUnknownMessageClosesTheScreen() throws Exception {
		launchReady();
		drain();
		// Deleting 1002 on the server after the sync leaves a stored copy for the screen's update
		// to mark deleted.
		server.deleteMessage(1002);
		InboxMessage deleted = show(notificationIntent("apbcd", "1002"));
		waitUntil(deleted::isFinishing);
		assertTrue(stored(1002).isDeleted());
		// No page is loaded for a deleted message.
		assertNull(shadowOf(deleted.webView).getLastLoadedUrl());

		// Id 4242 exists neither on the server nor in the local store.
		InboxMessage unknown = show(notificationIntent("apbcd", "4242"));
		// it looks for the message again later, and the main thread is free meanwhile
		assertFalse(unknown.isFinishing());
		// Advancing the clock by tries times wait covers every retry the screen makes before it
		// gives up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MelrerelManager.getMessageLoadTries() * MelrerelManager.getMessageLoadWait()));
		assertTrue(unknown.isFinishing());
		// Neither the deleted nor the unknown message sends an open report.
		assertEquals(0, server.requests("ReportDeviceMessageActionOpen").size());
	}

	@Test
	public void pushWithoutMessageReportsTheOpenAndCloses() throws Exception {
		launchReady();
		drain();
		// The default activity class is the screen started when a push without a message closes.
		Configuration.SetAppDefaultActivityClass(APIUI.class.getName());

		InboxMessage screen = Robolectric.buildActivity(InboxMessage.class, notificationIntent("p", "777")).setup().get();
		// The screen finishes during setup, without waiting for any update.
		assertTrue(screen.isFinishing());
		assertEquals(APIUI.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		waitUntil(() -> server.requests("ReportDevicePushOpen").size() == 1);
		// The push open report carries 777, the id passed in the "p" extra.
		assertEquals(777, server.requests("ReportDevicePushOpen").get(0).getJSONObject("ReportDevicePushOpen").getLong("messageGroupID"));
	}

	/** Starts the screen and lets its update run; the update broadcast may come before the screen listens, then its timeout sends one. */
	private static InboxMessage show(Intent open) {
		InboxMessage screen = Robolectric.buildActivity(InboxMessage.class, open).setup().get();
		drain();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Configuration.GetAppInboxMessageTimeout()));
		return screen;
	}

	/** Receives a push with the given id extra and gives the intent its notification opens. */
	private Intent notificationIntent(String idExtra, String id) {
		// The action is the one GCM uses for an incoming message.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("alert", "Something happened");
		push.putExtra(idExtra, id);
		// The service is created by Robolectric and its onMessage is called directly with the test
		// context.
		Robolectric.buildService(GCMIntentService.class).create().get().onMessage(context, push);
		// The notification is looked up under the id parsed as an int, so the id must be numeric
		// or parseInt throws.
		Notification notification = notifications().getNotification(Integer.parseInt(id));
		// getSavedIntent gives back the intent wrapped by the notification's PendingIntent.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	private org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
