package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;

import com.melrerel.example.APIUI;
import com.melrerel.run.AndroidHost;
import com.google.android.gcm.GCMRegistrar;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SetupTest extends WithBackEnd {

	@Test
	public void launcherSetsUpFromTheServerConfiguration() {
		launchReady();

		assertTrue(Melrerel.isReady());
		// These values come from stubs/melrerel-app.json through getApplicationConfiguration.
		SharedPreferences prefs = prefs();
		assertEquals(4711L, prefs.getLong("AppID", 0));
		assertEquals("Race news", prefs.getString("mailboxTitle", null));
		assertFalse(prefs.getBoolean("RTL", true));
		assertTrue(prefs.getBoolean("moreAppsEnabled", false));
		assertTrue(prefs.getBoolean("feedbackEnabled", false));
		assertEquals("sender-803471", prefs.getString("projectId", null));
	}

	@Test
	public void wrongSecretStoresAndRegistersNothing() {
		setting("melrerel.AppSecretKey", "not-the-secret");
		Robolectric.buildActivity(APIUI.class).create();
		drain();

		assertEquals(1, server.requests("getApplicationConfiguration").size());
		assertEquals(0L, prefs().getLong("AppID", 0));
		assertEquals(0, server.requests("RegisterDevice").size());
	}

	@Test
	public void registersForPushOnceUntilAValueChanges() throws Exception {
		launchReady();

		assertEquals(1, server.requests("RegisterDevice").size());
		JSONObject sent = server.requests("RegisterDevice").get(0).getJSONObject("RegisterDevice");
		// The stub registrar hands out a fresh id and returns "" while unregistered, hence the
		// length check.
		String regId = GCMRegistrar.getRegistrationId(context);
		assertTrue(regId.length() > 0);
		assertEquals(regId, sent.getString("pt"));
		assertEquals(DEVICE, sent.getString("key"));
		assertEquals(Build.MODEL, sent.getString("ht"));
		assertEquals(Build.VERSION.SDK_INT, sent.getInt("onu"));
		// The registration_values_ preferences keep what was sent, and a later setup compares
		// against them.
		assertEquals(regId, prefs().getString("registration_values_pt", null));
		assertEquals(DEVICE, prefs().getString("registration_values_key", null));
		assertEquals(Build.VERSION.RELEASE, prefs().getString("registration_values_onm", null));

		// Unchanged values: a second setup sends neither RegisterDevice nor another configuration
		// request.
		setupAgain();
		assertEquals(1, server.requests("RegisterDevice").size());
		assertEquals(1, server.requests("getApplicationConfiguration").size());

		// M15: a changed device setting re-registers with it
		new MelrerelManager().SetSoundEnabled(false);
		setupAgain();
		assertEquals(2, server.requests("RegisterDevice").size());
		// The server keeps only the latest registration, so doSound is now false while doVib is
		// untouched.
		assertFalse(server.device(DEVICE).getJSONObject("registration").getBoolean("doSound"));
		assertTrue(server.device(DEVICE).getJSONObject("registration").getBoolean("doVib"));
		assertFalse(prefs().getBoolean("registration_values_doSound", true));
	}

	@Test
	public void registersTheZoneOffsetInEffect() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// an hour east, with summer time half a year away
		int summer = (Calendar.getInstance().get(Calendar.MONTH) + 6) % 12;
		TimeZone.setDefault(new SimpleTimeZone(3600 * 1000, "Test/Summer", summer, 1, 0, 0, summer, 28, 0, 0));
		try {
			launchReady();
			// tzs is in seconds: 3600 * 1000 ms is 3600.
			assertEquals(3600, server.requests("RegisterDevice").get(0).getJSONObject("RegisterDevice").getInt("tzs"));
			setupAgain();
			assertEquals(1, server.requests("RegisterDevice").size());
		} finally {
			// The default zone is static, so it is restored even when an assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	private void setupAgain() {
		// Without clearing readiness, waitFor would succeed at once, before the new Setup
		// finished.
		MelrerelManager.setReady(false);
		Melrerel.Setup(context, new Configuration() {});
		assertTrue(AndroidHost.waitFor(() -> MelrerelManager.mReady, 20000));
		// Lets the registration tasks finish before the request counts are read.
		drain();
	}

	@Test
	public void reportsTheTimeInApp() throws Exception {
		ActivityController<APIUI> launcher = launchReady();
		launcher.start();
		assertTrue(AndroidHost.waitFor(() -> server.requests("ReportApplicationActive").size() == 1, 10000));
		// The first report after start carries no time yet.
		assertEquals(0, server.requests("ReportApplicationActive").get(0).getJSONObject("ReportApplicationActive").getLong("timeInApp"));

		long started = System.currentTimeMillis();
		Thread.sleep(200);
		launcher.stop();
		long stopped = System.currentTimeMillis();
		launcher.restart();
		assertTrue(AndroidHost.waitFor(() -> server.requests("ReportApplicationActive").size() == 2, 10000));
		long timeInApp = server.requests("ReportApplicationActive").get(1).getJSONObject("ReportApplicationActive").getLong("timeInApp");
		// Uses at least the 200 ms slept and at most the measured span plus a second of slack; the
		// message shows the value on failure.
		assertTrue(timeInApp + "", timeInApp >= 200 && timeInApp <= stopped - started + 1000);
		// The server sums timeInApp over reports; the first was 0, so the sum equals this one.
		assertEquals(timeInApp, server.device(DEVICE).getLong("timeInApp"));
	}

	@Test
	public void noClientYet() {
		// Only the preferences are opened and no Setup ran, while startBackEnd cleared the client,
		// so both calls throw.
		MelrerelManager.getSharedPreferences(context);
		assertThrows(MelrerelClientException.class, MelrerelManager::reportApplicationActive);
		assertThrows(MelrerelClientException.class, MelrerelManager::getClient);
	}
}
