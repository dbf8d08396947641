package com.melrerel;

import static org.junit.Assert.assertTrue;

import com.melrerel.inbox.Message;
import com.melrerel.run.AndroidHost;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;

/** The app set up against the back end stand-in, with a fresh inbox database. */
public abstract class WithInbox extends WithBackEnd {

	static final SimpleDateFormat DATES = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	static final long HOUR = 3600 * 1000L;

	@After
	public void noDefaultActivity() {
		Configuration.SetAppDefaultActivityClass(null);
	}

	/** A message in the form the server sends, posted and expiring relative to now (null: none). */
	static JSONObject message(long id, String title, Long postedAgo, Long expiresIn) throws JSONException {
		JSONObject m = new JSONObject().put("MessageID", id).put("MessageGroupID", id + 100).put("type", "html")
				.put("MessageLink", "http://127.0.0.1/messages/" + id + ".html")
				.put("MessageHeader", title).put("MessageDescription", title + " in detail");
		if (postedAgo != null) m.put("MessagePostDate", DATES.format(new Date(System.currentTimeMillis() - postedAgo)));
		if (expiresIn != null) m.put("Expiration", DATES.format(new Date(System.currentTimeMillis() + expiresIn)));
		return m;
	}

	static Message stored(long id) throws Exception {
		return MelrerelManager.getHelper().getMessageDao().queryForId(id);
	}

	static void waitUntil(BooleanSupplier condition) {
		assertTrue(AndroidHost.waitFor(condition, 15000));
	}
}
