/*
 * Covers the inbox from sync to screen. The tests check resource lookup by name, Update storing
 * the server's messages and broadcasting their count, and the Inbox list: which rows show, their
 * order, dates and read styling, item clicks, the empty state and the hidden buttons. They also
 * cover pull to refresh and long-press delete. State is read back from the message DAO through
 * MelrerelManager.getHelper, from preferences and from the requests the test server has logged.
 * row, text, bold and pull are small view helpers shared by the list tests.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melrerel.inbox.Message;
import com.melrerel.inbox.Update;
import com.melrerel.widgets.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class InboxTest extends WithInbox {

	@Test
	public void resourcesAreFoundByName() {
		// Preferences are obtained with the test context before the lookups, and getLayoutIds must
		// then report success.
		MelrerelManager.getSharedPreferences(context);
		assertTrue(MelrerelManager.getLayoutIds());
		Resources res = context.getResources();
		// The name "inbox_layout" resolves to the layout entry melrerel_default_inbox_layout, and
		// "pressed" resolves to a color.
		assertEquals("melrerel_default_inbox_layout", res.getResourceEntryName(MelrerelManager.getResourceId("inbox_layout")));
		assertEquals("layout", res.getResourceTypeName(MelrerelManager.getResourceId("inbox_layout")));
		assertEquals("color", res.getResourceTypeName(MelrerelManager.getResourceId("pressed")));
	}

	@Test
	public void updateStoresTheServerMessages() throws Exception {
		List<Integer> broadcasts = new ArrayList<Integer>();
		// The receiver is registered before launchReady so the first sync's broadcast is counted;
		// -1 would record a broadcast sent without the count extra.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent.getIntExtra("numberOfMessage", -1));
			}
		}, new IntentFilter("MELREREL_INBOX_UPDATE"));

		launchReady();
		drain();
		// The first sync queries with type "Persistent".
		assertEquals("Persistent", server.requests("getDeviceMessages").get(0).getJSONObject("getDeviceMessages").getString("queryType"));
		assertEquals("Season schedule", stored(1002).getTitle());
		assertEquals(DATES.parse("2026-12-01T09:00:00"), stored(1001).getPostDate());
		assertEquals(2, MelrerelManager.getHelper().getMessageDao().countOf());
		assertFalse(prefs().getBoolean("FirstTimeExecution", true));
		// The stored server-to-device clock difference must be under 5 seconds; the Long.MAX_VALUE
		// default fails the check if it was never written.
		assertTrue(Math.abs(prefs().getLong("SERVER_DEVICE_TIME_DIFF", Long.MAX_VALUE)) < 5000);
		// Exactly one broadcast, reporting 2 messages.
		assertEquals(List.of(2), broadcasts);

		// M14, and a second sync: a read message stays read, one the server deleted is marked deleted
		Message read = stored(1002);
		read.setRead(true);
		MelrerelManager.getHelper().getMessageDao().update(read);
		server.deleteMessage(1001);
		// The second sync is started by hand with type "Regular".
		new Update().execute("Regular");
		drain();
		JSONObject query = server.requests("getDeviceMessages").get(1).getJSONObject("getDeviceMessages");
		assertEquals("Regular", query.getString("queryType"));
		// latestMessageDate is the newest stored post date, later than 1001's 2026-12-01T09:00:00.
		assertEquals("2026-12-10T18:30:00", query.getString("latestMessageDate"));
		assertTrue(stored(1001).isDeleted());
		assertTrue(stored(1002).isRead());
		// The second broadcast again reports 2, so the message marked deleted is still counted.
		assertEquals(List.of(2, 2), broadcasts);
		assertEquals(1, Melrerel.getReadMessages());
		assertEquals(1, Melrerel.getUnreadMessages());
	}

	@Test
	public void inboxListsTheMessagesToShow() throws Exception {
		// Of these four messages, "Expired" and the withdrawn 2003 are the ones expected to stay
		// out of the list.
		server.addMessage(message(2001, "Today", 0L, null));
		server.addMessage(message(2002, "Expired", 48 * HOUR, -HOUR));
		server.addMessage(message(2003, "Withdrawn", 48 * HOUR, null));
		server.deleteMessage(2003);
		server.addMessage(message(2004, "Ends soon", 48 * HOUR, 2 * HOUR));
		launchReady();
		drain();
		Message read = stored(1001);
		read.setRead(true);
		MelrerelManager.getHelper().getMessageDao().update(read);

		Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
		PullToRefreshListView list = inbox.findViewById(MelrerelManager.getResourceId("inbox_list"));
		// A count of 5 is the four messages plus one extra row at position 0, which is why the ids
		// below are read from position 1.
		waitUntil(() -> list.getAdapter().getCount() == 5);
		drain();
		assertEquals("Race news", ((TextView) inbox.findViewById(MelrerelManager.getResourceId("inbox_title"))).getText().toString());
		assertEquals(View.GONE, inbox.findViewById(MelrerelManager.getResourceId("empty_inbox")).getVisibility());
		assertEquals(View.VISIBLE, inbox.findViewById(MelrerelManager.getResourceId("feedback_button")).getVisibility());
		assertEquals(View.VISIBLE, inbox.findViewById(MelrerelManager.getResourceId("moreapps_button")).getVisibility());
		assertEquals(View.VISIBLE, inbox.findViewById(MelrerelManager.getResourceId("separator")).getVisibility());
		// The four messages that are shown, in the order the list is expected to hold them.
		long[] ids = {2004, 2001, 1002, 1001};
		for (int i = 0; i < ids.length; i++) assertEquals(ids[i], list.getItemIdAtPosition(i + 1));

		View today = row(list, 2);
		assertEquals("Today", text(today, "inbox_message_title"));
		// A message posted today shows its time in h:mmaa form.
		assertEquals(DateFormat.format("h:mmaa", stored(2001).getPostDate()).toString(), text(today, "inbox_message_date"));
		assertTrue(bold(today.findViewById(MelrerelManager.getResourceId("inbox_message_title"))));
		View earlier = row(list, 4);
		// An older message shows its date as day/month/year: 2026-12-01 becomes "01/12/26".
		assertEquals("01/12/26", text(earlier, "inbox_message_date"));
		TextView readTitle = earlier.findViewById(MelrerelManager.getResourceId("inbox_message_title"));
		// A read title is drawn without bold and in the read color, while an unread title is bold.
		assertFalse(bold(readTitle));
		assertEquals(inbox.getResources().getColor(MelrerelManager.getResourceId("inbox_message_read_color")), readTitle.getCurrentTextColor());

		// a tap opens the message of that row: list position 2 is the second message
		list.performItemClick(today, 2, 2001);
		Intent open = shadowOf(inbox).getNextStartedActivity();
		assertEquals(InboxMessage.class.getName(), open.getComponent().getClassName());
		assertEquals(2001, open.getLongExtra("messageId", 0));
		assertTrue(open.getBooleanExtra("hasMessage", false));

		// expiry is judged by the server's clock: two hours ahead, "Ends soon" has ended
		prefs().edit().putLong("SERVER_DEVICE_TIME_DIFF", 3 * HOUR).commit();
		// The update broadcast makes the inbox reload its rows under the new clock difference,
		// dropping to 4 rows with 2001 first.
		context.sendBroadcast(new Intent("MELREREL_INBOX_UPDATE"));
		waitUntil(() -> list.getAdapter().getCount() == 4);
		assertEquals(2001, list.getItemIdAtPosition(1));
	}

	@Test
	public void emptyInboxWithoutButtons() throws Exception {
		server.deleteMessage(1001);
		server.deleteMessage(1002);
		launchReady();
		drain();
		// The button flags are switched off in preferences before the Inbox is built.
		prefs().edit().putBoolean("feedbackEnabled", false).putBoolean("moreAppsEnabled", false).commit();

		Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
		View empty = inbox.findViewById(MelrerelManager.getResourceId("empty_inbox"));
		waitUntil(() -> empty.getVisibility() == View.VISIBLE);
		// A count of 1 is only the extra row, with no messages.
		assertEquals(1, ((PullToRefreshListView) inbox.findViewById(MelrerelManager.getResourceId("inbox_list"))).getAdapter().getCount());
		assertEquals(View.GONE, inbox.findViewById(MelrerelManager.getResourceId("inbox_buttons")).getVisibility());
	}

	@Test
	public void pullToRefreshFetchesNewMessages() throws Exception {
		launchReady();
		drain();
		Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
		PullToRefreshListView list = inbox.findViewById(MelrerelManager.getResourceId("inbox_list"));
		waitUntil(() -> list.getAdapter().getCount() == 3);
		drain();
		// Recording the query count lets the test expect exactly one new request from the pull.
		int queries = server.requests("getDeviceMessages").size();
		server.addMessage(message(3001, "Breaking", 0L, null));

		// A 30-pixel drag leaves the progress view hidden; a 400-pixel drag starts a refresh.
		pull(list, 10, 30);
		assertEquals(View.GONE, list.findViewById(MelrerelManager.getResourceId("pull_to_refresh_progress")).getVisibility());
		pull(list, 10, 400);
		assertEquals(View.VISIBLE, list.findViewById(MelrerelManager.getResourceId("pull_to_refresh_progress")).getVisibility());
		waitUntil(() -> list.getAdapter().getCount() == 4
				&& list.findViewById(MelrerelManager.getResourceId("pull_to_refresh_progress")).getVisibility() == View.GONE);
		assertEquals(3001, list.getItemIdAtPosition(1));
		assertEquals(queries + 1, server.requests("getDeviceMessages").size());
		// After a refresh the updated-at label is shown.
		assertEquals(View.VISIBLE, list.findViewById(MelrerelManager.getResourceId("pull_to_refresh_updated_at")).getVisibility());
	}

	@Test
	public void longPressAndDeleteRemovesTheMessage() throws Exception {
		launchReady();
		drain();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification is posted under 1001 so the test can check that deleting the message
		// cancels it.
		notifications.notify(1001, new Notification());
		Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
		PullToRefreshListView list = inbox.findViewById(MelrerelManager.getResourceId("inbox_list"));
		waitUntil(() -> list.getAdapter().getCount() == 3);
		drain();

		View row = row(list, 2);
		View delete = row.findViewById(MelrerelManager.getResourceId("delete_button"));
		assertEquals(View.GONE, delete.getVisibility());
		// Position 2 holds 1001, after 1002 at position 1; a long press shows that row's delete
		// button.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 2, 1001);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// scrolled away, the row's view is reused for another message, without the button
		list.getAdapter().getView(1, row, list);
		assertEquals(View.GONE, delete.getVisibility());
		// The row is rebound to message 1001 before the second long press, so the delete acts on
		// it.
		list.getAdapter().getView(2, row, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, 2, 1001);
		delete.performClick();
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals(1002, list.getItemIdAtPosition(1));
		assertTrue(stored(1001).isDeleted());
		assertFalse(stored(1002).isDeleted());
		assertNull(shadowOf(notifications).getNotification(1001));
	}

	private static View row(PullToRefreshListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// Passing a null convertView makes the adapter inflate a fresh row.
		return adapter.getView(position, null, list);
	}

	private static String text(View row, String name) {
		return ((TextView) row.findViewById(MelrerelManager.getResourceId(name))).getText().toString();
	}

	private static boolean bold(TextView text) {
		// A null typeface counts as not bold.
		return text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
	}

	/** Drags the list down by the given distance from y and lets go. */
	private static void pull(View list, float y, float distance) {
		// All three events share one down time from uptimeMillis and are 100 ms apart, at x 50,
		// ending at y plus distance.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, y + distance, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, y + distance, 0));
	}
}
