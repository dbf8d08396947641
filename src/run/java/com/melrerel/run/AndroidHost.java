/*
 * Plays the host's part for the app under Robolectric, as Android would: it delivers the
 * broadcasts and other work posted to the main thread, and runs each service the app starts (such
 * as GCMIntentService on the GCM stand-in's REGISTRATION broadcast), an IntentService on its own
 * worker thread. Used by the app's start and by the tests.
 */
package com.melrerel.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

public class AndroidHost {

	/**
	 * Runs what is posted to the main thread and the services started meanwhile, until none is left.
	 */
	public static void deliver() {
		Intent intent;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent != null) {
				runService(intent);
			}
		} while (intent != null);
	}

	/**
	 * Delivers until the condition holds or the time is up.
	 * @return whether the condition holds
	 */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			deliver();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	private static void runService(Intent intent) {
		try {
			start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("No service " + intent.getComponent(), e);
		}
	}

	private static <T extends Service> void start(Class<T> serviceClass, Intent intent) {
		ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
		if (controller.get() instanceof IntentService) {
			// onHandleIntent runs on the service's worker: wait until it is done
			Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
			shadowOf(worker).idle();
		}
		controller.destroy();
	}
}
