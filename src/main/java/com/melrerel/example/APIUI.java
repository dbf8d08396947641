/*
 * Demo screen that reads the SDK key, secret and server URL from the manifest meta-data, sets the
 * SDK up, and offers three buttons that exercise the SDK's alias, tag and attribute calls. Each
 * button runs its SDK calls in an AsyncTask's background method, because these calls block on
 * network requests and Android does not allow network access on the main thread. Results are only
 * written to the debug log. onStart and onStop forward the activity lifecycle to the SDK.
 */
package com.melrerel.example;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melrerel.Configuration;
import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;

import java.util.ArrayList;
import java.util.Random;

public class APIUI extends Activity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Runs before any button exists, so the SDK is configured before a click can trigger a
        // call.
        setup();
        LinearLayout layout = new LinearLayout(this);
        Button addAlias = new Button(this);
        addAlias.setText("Alias test");
        addAlias.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						String alias = "12345";
						Utils.Debug("Testing Alias API");
						Utils.Debug("Setting alias to " + alias);
						// Round trip: set the alias, read it back and compare, remove it, then
						// read again to show the removed state.
						boolean result = Melrerel.setDeviceAlias(alias);
						Utils.Debug("Result is " + result);

						String got = Melrerel.getDeviceAlias();
						Utils.Debug("Got alias from device = " + got);
						boolean same = alias.equals(got);

						Utils.Debug("Are they the same ? " + same);
						boolean remove = Melrerel.removeDeviceAlias();

						Utils.Debug("Remove properly ? " + remove);

						got = Melrerel.getDeviceAlias();
						Utils.Debug("Got alias from device = " + got);

						return null;
					}
				}.execute();

			}

		});

        layout.addView(addAlias);

        Button addTag = new Button(this);
        addTag.setText("Tags test");
        addTag.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// The app-wide tag list; only its first entry is used for the add and
						// remove check below.
						ArrayList<String> tags = Melrerel.getTagList();
						Utils.Debug("Got tags from device = " + tags);

						if (tags !=null && tags.size() > 0) {
							String tag = tags.get(0);
							ArrayList<String> devTags = new ArrayList<String>();
							devTags.add(tag);
							Utils.Debug("Adding " + devTags +  " to device");
							boolean a2d = Melrerel.addTagsToDevice(devTags);

							Utils.Debug("Adding " + devTags +  " to device was a " + a2d);

							ArrayList<String> deviceTags = Melrerel.getDeviceTags();
							Utils.Debug("Tags of device:" + deviceTags);

							// Removes every tag the device reported, not just the one added above.
							Utils.Debug("Removing " + devTags + " to device was a "
									+ Melrerel.removeTagsFromDevice(deviceTags));

							devTags = Melrerel.getDeviceTags();
							Utils.Debug("Tags of device after removing them:" + devTags);
						}
						
						// A random long, such as a negative 19-digit number, is used as a tag name
						// that should not exist in the app's tag list.
						String rand = String.valueOf(new Random().nextLong());
						Utils.Debug("Try to add random string");
						
						// Guards the append below when the tag list came back null.
						if (tags == null) {
							tags = new ArrayList<String>();
						}
						
						tags.add(String.valueOf(rand));
						// The list holds the known tags plus the random one, and the log expects
						// the server to reject the whole add.
						boolean add1 = Melrerel.addTagsToDevice(tags);
						Utils.Debug("Add suppose to return false -" + add1);
						return null;
					}
				}.execute();

			}

		});

        layout.addView(addTag);
        
        Button att = new Button(this);
        att.setText("Attributes test");
        att.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						Utils.Debug("getDeviceOsName:" + Melrerel.getDeviceOsName());
						Utils.Debug("getDeviceOsNumber:" +Melrerel.getDeviceOsNumber());
						Utils.Debug("getHardwareType:" +Melrerel.getHardwareType());
						Utils.Debug("getDeviceLocale:" +Melrerel.getDeviceLocale());
						Utils.Debug("getDeviceCountry:" +Melrerel.getDeviceCountry());
						Utils.Debug("getDevicePlatform:" +Melrerel.getDevicePlatform());
						Utils.Debug("getDeviceSdkVersion:" +Melrerel.getDeviceSdkVersion());
						Utils.Debug("getDeviceResolution:" +Melrerel.getDeviceResolution());
						Utils.Debug("getDeviceDensity:" +Melrerel.getDeviceDensity());
						
						// Adds 3.4 to the payment total and 42 to the purchase count, then reads
						// both back so the log shows the new totals.
						Utils.Debug("increaseInAppPayment:" +Melrerel.increaseInAppPayment(3.4f)); 
						Utils.Debug("increaseNumProductPurchased:" + Melrerel.increaseNumProductPurchased(42));
						Utils.Debug("getInAppPayment:" + Melrerel.getInAppPayment());
						Utils.Debug("getNumProductPurchased:" + Melrerel.getNumProductPurchased());
						
						return null;
					}
				}.execute();

			}

		});

        layout.addView(att);
        
        setContentView(layout);
    }

    /**
     * Sets the SDK up with the key, secret and server address of the manifest's meta-data.
     */
    private void setup() {
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            Configuration.SetAppSDKKey(metaData.getString("melrerel.AppSDKKey"));
            Configuration.SetAppSecretKey(metaData.getString("melrerel.AppSecretKey"));
            // Written straight to the manager's static field; JSONServerClient appends "v3/device"
            // to this value, so it needs a trailing slash.
            MelrerelManager.baseUrl = metaData.getString("melrerel.baseUrl");
        } catch (PackageManager.NameNotFoundException e) {
            // Setup below still runs with whatever keys were set before the failure.
            Utils.DebugException(e);
        }
        Melrerel.Setup(getApplicationContext(), new Configuration() {});
    }

    @Override
    protected void onStart() {
        super.onStart();
        Melrerel.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Melrerel.onStop();
    }
}
