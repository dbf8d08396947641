/*
 * The app's start under Robolectric (mvn -q test-compile exec:java@start): starts the melrerel
 * back end stand-in on the port of the manifest's melrerel.baseUrl, launches the launcher APIUI
 * with the host's part played by AndroidHost, waits until Melrerel.isReady(), and prints the
 * launcher screen, the SDK's log and what the stand-in received.
 */
package com.melrerel.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.example.APIUI;
import com.melrerel.stub.MelrerelServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/**
	 * Runs as a JUnit test so Robolectric supplies the application, its manifest and the main
	 * looper.
	 */
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The server listens on the port of this URL, so the SDK's requests to its configured base
		// URL reach it.
		String baseUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("melrerel.baseUrl");
		MelrerelServer server = new MelrerelServer(new File("stubs/melrerel-app.json"));
		System.out.println("Melrerel back end stand-in at " + server.start(Uri.parse(baseUrl).getPort()));
		try {
			// The device's id, which Android gives every device
			if (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
				Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "3f9a1c20b7d54e61");
			}
			Activity launcher = Robolectric.buildActivity(APIUI.class).setup().get();
			// Neither wait is asserted: a timeout gives false and the run goes on to print what
			// happened.
			boolean ready = AndroidHost.waitFor(() -> Melrerel.isReady(), 30000);
			// the start's inbox updates: the first ("Persistent") and onStart's ("Regular")
			AndroidHost.waitFor(() -> inboxUpdates() >= 2, 20000);

			System.out.println("Melrerel.isReady() = " + ready);
			System.out.println("Launcher screen " + launcher.getClass().getSimpleName() + ":");
			print((ViewGroup) launcher.findViewById(android.R.id.content));
			System.out.println("SDK log:");
			// Consecutive identical lines print once, followed by a count: three equal lines print
			// the line and then (2 more times) before the next different line.
			String last = null;
			int repeats = 0;
			for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
				// Only the SDK's tags are kept, and other log lines are skipped.
				if (!item.tag.equals("Melrerel") && !item.tag.equals("getGCMIntentServiceClassName")) {
					continue;
				}
				// The priority number picks a letter, so Log.DEBUG (3) gives D and Log.ERROR (6)
				// gives E.
				String line = "  " + "  VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg;
				if (line.equals(last)) {
					repeats++;
					continue;
				}
				if (repeats > 0) {
					System.out.println("  (" + repeats + " more times)");
				}
				System.out.println(line);
				last = line;
				repeats = 0;
			}
			System.out.println("The stand-in received:");
			for (String action : new String[] {"getApplicationConfiguration", "RegisterDevice", "getServerTime", "getDeviceMessages", "ReportApplicationActive"}) {
				// Counts the requests the server logged for each back end action.
				System.out.println("  " + action + " x" + server.requests(action).size());
			}
		} finally {
			// Stopped in finally so the port is freed even when a step throws.
			server.stop();
		}
	}

	private static long inboxUpdates() {
		// Counts every INBOX_UPDATED broadcast sent since the application started, so the count
		// only grows.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().filter(i -> MelrerelManager.INBOX_UPDATED.equals(i.getAction())).count();
	}

	private static void print(ViewGroup group) {
		// Walks the view tree depth first and prints only button labels, in layout order.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button) {
				System.out.println("  [" + ((Button) child).getText() + "]");
			} else if (child instanceof ViewGroup) {
				print((ViewGroup) child);
			}
		}
	}
}
