/*
 * Marks each inbox message whose id is passed in as deleted, off the main thread. For each id it
 * loads the row, sets its deleted flag, saves it, and cancels the system notification posted under
 * the same id. Once the loop ends, if any row changed, it sends a MELREREL_INBOX_UPDATE broadcast
 * and returns the number of rows updated.
 */
package com.melrerel.inbox;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;

import java.sql.SQLException;

public class Delete extends AsyncTask<Integer, Void, Integer>{

	@Override
	protected Integer doInBackground(Integer... forDelete) {
		int deletedMessages= 0;
		for(int i=0; i < forDelete.length; i++){
			long id = forDelete[i].intValue();
			try {
				Message message= MelrerelManager.getHelper().getMessageDao().queryForId(id);
				message.setDeleted(true);
				deletedMessages+= MelrerelManager.getHelper().getMessageDao().update(message);
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) MelrerelManager.getContext().getSystemService(ns);
				// The notification is cancelled whenever the load and save throw no SQLException,
				// even if update reported zero rows.
				mNotificationManager.cancel((int)id);
			} catch (SQLException e) {
				Utils.DebugException(e);
			}
		}
		// The broadcast goes out only when at least one row changed. For example, with ids 5 and 7
		// where saving 7 throws, the count is 1, so the broadcast is still sent.
		if(deletedMessages > 0)
		{
			Intent intent = new Intent("MELREREL_INBOX_UPDATE");
			MelrerelManager.getContext().sendBroadcast(intent);
		}
		return deletedMessages;
	}

}
