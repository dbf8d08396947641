/*
 * Exercises client calls, both through the example APIUI buttons and directly on MelrerelClient,
 * and checks the logged lines and the state left on the test server and in preferences. tap finds
 * a button by its label, clicks it, drains the pending work and returns only the log lines that
 * click added. The tests share the server's record for DEVICE and the preferences, so each check
 * reads server.device and prefs after the calls. The last test points MelrerelManager.baseUrl at a
 * local HttpServer and restores it in finally.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.ViewGroup;
import android.widget.Button;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.example.APIUI;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ClientCallsTest extends WithBackEnd {

	/** Taps the APIUI button with that text and waits for its task. */
	private List<String> tap(APIUI launcher, String text) {
		// The buttons must be direct children of the content view's first child; every child is
		// cast to Button, so any other kind of view there throws ClassCastException.
		ViewGroup layout = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++) {
			Button button = (Button) layout.getChildAt(i);
			if (button.getText().toString().equals(text)) {
				// The log size before the click marks where this tap's lines begin, so lines from
				// earlier taps are left out of the result.
				int from = log().size();
				button.performClick();
				// Draining before taking the sublist lets the button's task write its lines first.
				drain();
				return log().subList(from, log().size());
			}
		}
		// Reached only when no child's text equals the label exactly.
		throw new AssertionError("no button " + text);
	}

	@Test
	public void aliasButton() throws Exception {
		List<String> log = tap(launchReady().get(), "Alias test");

		// containsAll checks that the lines are present but not their order; the whole log is the
		// failure message.
		assertTrue(log.toString(), log.containsAll(Arrays.asList("Result is true", "Got alias from device = 12345",
				"Are they the same ? true", "Remove properly ? true", "Got alias from device = null")));
		// After the button's run the alias is gone from both the server record and the local
		// preferences.
		assertFalse(server.device(DEVICE).has("alias"));
		assertNull(prefs().getString("alias", null));

		// cached only on success: a device the server does not know is refused
		MelrerelManager.getClient().changeDeviceID("moved-away", DEVICE);
		assertFalse(Melrerel.setDeviceAlias("67890"));
		assertNull(prefs().getString("alias", null));
	}

	@Test
	public void tagsButton() throws Exception {
		List<String> log = tap(launchReady().get(), "Tags test");

		assertTrue(log.toString(), log.containsAll(Arrays.asList("Got tags from device = [news, racing, offers]",
				"Adding [news] to device was a true", "Tags of device:[news]", "Removing [news] to device was a true",
				"Tags of device after removing them:[]", "Add suppose to return false -false")));
		// The server keeps an empty tags array rather than dropping the field, while preferences
		// hold no tags at all.
		assertEquals(0, server.device(DEVICE).getJSONArray("tags").length());
		assertNull(prefs().getString("tags", null));
	}

	@Test
	public void attributesButtonAddsUp() throws Exception {
		APIUI launcher = launchReady().get();
		// The same launcher is tapped twice, so the values asserted below are totals after both
		// runs, not after one.
		tap(launcher, "Attributes test");
		List<String> log = tap(launcher, "Attributes test");

		JSONObject attributes = server.device(DEVICE).getJSONObject("attributes");
		// The delta absorbs rounding in the summed double.
		assertEquals(6.8, attributes.getDouble("payment"), 1e-5);
		assertEquals(84, attributes.getInt("numProductPurchased"));
		// Resolution and density come from the stored record, so the logged values must match
		// whatever the emulated screen reported.
		assertTrue(log.toString(), log.containsAll(Arrays.asList("getDeviceOsName:" + Build.VERSION.RELEASE,
				"getDeviceOsNumber:" + Build.VERSION.SDK_INT, "getHardwareType:" + Build.MODEL,
				"getDeviceLocale:en_US", "getDeviceCountry:US", "getDevicePlatform:Android", "getDeviceSdkVersion:1.23",
				"getDeviceResolution:" + attributes.getString("resolution"), "getDeviceDensity:" + attributes.getString("density"),
				"increaseInAppPayment:true", "increaseNumProductPurchased:true",
				"getInAppPayment:" + attributes.getDouble("payment"), "getNumProductPurchased:84")));
	}

	@Test
	public void keyValuesAttributesAndDeviceIdChangeTheServerState() throws Exception {
		launchReady();
		MelrerelClient client = MelrerelManager.getClient();

		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("laps", 3);
		values.put("team", "red");
		// "set" stores laps 3 and team red; the "increase" below adds 2, giving 5.
		assertTrue(client.assignKeyValue("set", values));
		values.clear();
		values.put("laps", 2);
		assertTrue(client.assignKeyValue("increase", values));
		assertEquals(5, client.getKeyValue("laps"));
		assertTrue(client.removeKeyValue(new ArrayList<String>(Arrays.asList("team"))));
		assertNull(client.getKeyValue("team"));
		values.put("laps", "fast");
		// An increase by the non-number "fast" is refused and leaves laps at 5.
		assertFalse(client.assignKeyValue("increase", values));
		assertEquals(5, client.getKeyValue("laps"));

		assertTrue(client.setAttributesJSON_V3(new JSONObject().put("favoriteDriver", "Lina").put("seat", 12)));
		assertEquals("Lina", server.device(DEVICE).getJSONObject("attributes").getString("favoriteDriver"));
		// Unsetting favoriteDriver removes only that key; seat stays at 12.
		assertTrue(client.unsetAttributesJSON_V3(new JSONObject().put("favoriteDriver", "")));
		assertFalse(server.device(DEVICE).getJSONObject("attributes").has("favoriteDriver"));
		assertEquals(12, server.device(DEVICE).getJSONObject("attributes").getInt("seat"));

		// Changing the id moves the record: the old key returns null and the attributes live on
		// under "new-device".
		assertTrue(client.changeDeviceID("new-device", DEVICE));
		assertNull(server.device(DEVICE));
		assertEquals(12, server.device("new-device").getJSONObject("attributes").getInt("seat"));
		// Once the id has changed, this client's attribute call returns false.
		assertFalse(client.setAttributesJSON_V3(new JSONObject().put("seat", 13)));
	}

	@Test
	public void repliesThatEndTheirLineLeaveTheConnectionFree() throws Exception {
		// Port 0 lets the system pick a free port, read back from getAddress below.
		HttpServer lines = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		lines.createContext("/", exchange -> {
			// The request body is read fully before the reply is written.
			exchange.getRequestBody().readAllBytes();
			// The reply body ends with a newline, the case this test checks.
			byte[] reply = "{\"errorCode\":0}\n".getBytes(StandardCharsets.UTF_8);
			// An exact content length lets the client read the body to its end.
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		lines.start();
		// baseUrl is static and shared by other tests, so it is saved here and restored in
		// finally.
		String baseUrl = MelrerelManager.baseUrl;
		MelrerelManager.baseUrl = "http://127.0.0.1:" + lines.getAddress().getPort() + "/";
		try {
			MelrerelClient client = new MelrerelClient();
			assertEquals(0, client.call_V3(new JSONObject()).getInt("errorCode"));
			// The same client makes several calls in a row; the later calls succeed only if the
			// earlier replies left the connection usable.
			assertEquals(0, client.call(new JSONObject()).getInt("errorCode"));
			assertEquals(0, client.call(new JSONObject()).getInt("errorCode"));
		} finally {
			MelrerelManager.baseUrl = baseUrl;
			// stop(0) shuts the server down without waiting for open exchanges.
			lines.stop(0);
		}
	}
}
