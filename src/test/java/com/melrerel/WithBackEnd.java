package com.melrerel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;

import com.melrerel.example.APIUI;
import com.melrerel.run.AndroidHost;
import com.melrerel.stub.MelrerelServer;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The app against the back end stand-in on a free port, which the app's setting points at. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithBackEnd {

	static final String DEVICE = "3f9a1c20b7d54e61";

	MelrerelServer server;
	Context context;

	@Before
	public void startBackEnd() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new MelrerelServer(new File("stubs/melrerel-app.json"));
		setting("melrerel.baseUrl", server.start());
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
		// The SDK keeps its state in statics, which outlive a test
		MelrerelManager.setReady(false);
		MelrerelManager.setClient(null);
		Melrerel.setClient(null);
		ReflectionHelpers.setStaticField(MelrerelManager.class, "databaseHelper", null);
		// ORMLite keeps the open helper, and with it the last test's database, in a static
		ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 1);
		OpenHelperManager.releaseHelper();
	}

	@After
	public void stopBackEnd() {
		drain();
		drain();
		server.stop();
	}

	/** Sets a meta-data value of the app's manifest. */
	void setting(String name, String value) {
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData.putString(name, value);
	}

	/** Launches APIUI (onCreate sets the SDK up) and waits until it is ready and registered. */
	ActivityController<APIUI> launchReady() {
		ActivityController<APIUI> launcher = Robolectric.buildActivity(APIUI.class).create();
		assertTrue(AndroidHost.waitFor(() -> MelrerelManager.mReady && prefs().getBoolean(MelrerelManager.REGISTERED_ON_MELREREL, false), 20000));
		return launcher;
	}

	/** Waits until the AsyncTasks queued so far have run, then delivers what they posted. */
	static void drain() {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		try {
			assertTrue(done.await(30, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		AndroidHost.deliver();
	}

	SharedPreferences prefs() {
		return MelrerelManager.getSharedPreferences(context);
	}

	/** The SDK's log. */
	static List<String> log() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Melrerel")) {
			lines.add(item.msg);
		}
		return lines;
	}
}
