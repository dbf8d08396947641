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

import com.melrerel.run.AndroidHost;

import org.junit.Test;

public class PushTest extends WithBackEnd {

	/** Sends a push as the push service does, and returns the notification it posts. */
	private Notification push(int id, String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName());
		// Extras come as name/value pairs, so an odd count throws on the last name.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		context.sendBroadcast(intent);
		AndroidHost.deliver();
		// Gives null when nothing was posted under this id; the tests pass the same number they
		// send as the message id extra.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void pushShowsANotificationThatOpensTheMessage() {
		launchReady();

		Notification notification = push(1001, "alert", "Pit stop in five", "sound", "Chime.mp3", "push_title", "Race day",
				"push_description", "Pit stop!", "apbcd", "1001");

		assertEquals("Race day", shadowOf(notification).getContentTitle());
		assertEquals("Pit stop in five", shadowOf(notification).getContentText());
		assertEquals("Pit stop!", notification.tickerText);
		// The sound extra "Chime.mp3" is expected as the raw resource "chime", without extension
		// and in lower case.
		assertEquals("android.resource://" + context.getPackageName() + "/raw/chime", String.valueOf(notification.sound));
		// No setting was changed here, so vibration stays on.
		assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(InboxMessage.class.getName(), opens.getComponent().getClassName());
		// Sent under "apbcd", the message id opens the message itself, so hasMessage is true.
		assertEquals(1001L, opens.getLongExtra("messageId", 0));
		assertTrue(opens.getBooleanExtra("hasMessage", false));
	}

	@Test
	public void pushFollowsTheDeviceSettings() {
		launchReady();
		// These settings, written before the push, are expected to give no sound and a cleared
		// vibrate bit.
		MelrerelManager settings = new MelrerelManager();
		settings.SetSoundEnabled(false);
		settings.SetVibrateEnabled(false);

		// No push_title here, so the title falls back to the app label; the id comes under "p",
		// which leaves hasMessage false.
		Notification notification = push(77, "alert", "Qualifying is over", "sound", "chime", "p", "77");

		assertEquals("Qualifying is over", shadowOf(notification).getContentText());
		assertEquals(context.getString(context.getApplicationInfo().labelRes), shadowOf(notification).getContentTitle());
		assertNull(notification.sound);
		assertEquals(0, notification.defaults & Notification.DEFAULT_VIBRATE);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(77L, opens.getLongExtra("messageId", 0));
		assertFalse(opens.getBooleanExtra("hasMessage", true));
	}
}
