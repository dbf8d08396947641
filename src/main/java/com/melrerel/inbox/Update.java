package com.melrerel.inbox;

import android.content.Intent;
import android.os.AsyncTask;

import com.melrerel.MelrerelClientException;
import com.melrerel.MelrerelManager;
import com.melrerel.connection.MelrerelClient;
import com.melrerel.utils.Utils;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Brings the local inbox up to date with the server. Takes the query type, "Regular" or
 * "Persistent" (the first load of an installation). It stores the server/device time difference,
 * gets the messages the server changed since the newest stored one, stores them and broadcasts
 * <b>MELREREL_INBOX_UPDATE</b> with the number of messages received.
 */
public class Update extends AsyncTask<String, Void, Integer> {

	private static final String PERSISTENT = "Persistent";

	@Override
	protected Integer doInBackground(String... queryTypes) {
		int numberOfMessages = 0;
		String queryType = queryTypes[0];

		MelrerelClient client;
		try {
			client = MelrerelManager.getClient();
		} catch (MelrerelClientException e) {
			Utils.Log("Update: Melrerel is not set up yet, the inbox is not updated");
			return numberOfMessages;
		}

		try {
			// Stores SERVER_DEVICE_TIME_DIFF, by which the inbox hides expired messages
			client.getServerTime();

			Dao<Message, Long> messageDao = MelrerelManager.getHelper().getMessageDao();
			HashMap<Long, Message> messages = client.getDeviceMessages(getLatestMessageDate(messageDao), queryType);

			if (messages == null) {
				Utils.Debug("Update error: no messages received for query " + queryType);
			}
			else {
				for (Message message : messages.values()) {
					Message stored = messageDao.queryForId(message.getId());
					if (stored != null) {
						// The server does not know what was read or deleted on this device
						message.setRead(stored.isRead());
						if (stored.isDeleted())
							message.setDeleted(true);
					}
					messageDao.createOrUpdate(message);
					numberOfMessages++;
				}

				if (PERSISTENT.equals(queryType))
					MelrerelManager.setConfiguration("FirstTimeExecution", false);
			}
		} catch (JSONException e) {
			Utils.Debug("Update error: JSONException");
			Utils.DebugException(e);
		} catch (SQLException e) {
			Utils.Debug("Update error: failed to store the messages");
			Utils.DebugException(e);
		}

		Intent intent = new Intent(MelrerelManager.INBOX_UPDATED);
		intent.putExtra("numberOfMessage", numberOfMessages);
		MelrerelManager.getContext().sendBroadcast(intent);

		return numberOfMessages;
	}

	/**
	 * Gets the update date of the newest stored message, in the server's date format.
	 * @return the date, or an empty string when no message is stored
	 */
	private String getLatestMessageDate(Dao<Message, Long> messageDao) throws SQLException {
		String latestMessageDate = "";
		Message latest = messageDao.queryBuilder().orderBy(Message.UPDATE_DATE_COLUME, false).limit(1L).queryForFirst();
		if (latest != null && latest.getUpdateDate() != null) {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			latestMessageDate = format.format(latest.getUpdateDate());
		}
		return latestMessageDate;
	}
}
