/*
 * Opens the inbox SQLite database through OrmLite and hands out one cached DAO for the message
 * table. A new database gets the table in onCreate, while any version change drops and recreates
 * it, so stored messages are lost. Every SQLException is logged and rethrown unchecked, so a
 * failed create, upgrade or DAO lookup stops the caller.
 */
package com.melrerel.inbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melrerel.utils.Utils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens the local inbox database, holding the table <b>message</b> made from Message.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "melrerel_inbox.db";
	/**
	 * Raising this makes OrmLite call onUpgrade, which empties the table.
	 */
	private static final int DATABASE_VERSION = 1;

	private Dao<Message, Long> messageDao = null;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Message.class);
		} catch (SQLException e) {
			Utils.Debug("DatabaseHelper error: could not create the message table");
			Utils.DebugException(e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true flag ignores errors, so a missing table does not stop the upgrade.
			TableUtils.dropTable(connectionSource, Message.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Utils.Debug("DatabaseHelper error: could not upgrade the message table");
			Utils.DebugException(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gets the DAO of the message table, created on first use.
	 * @return the message DAO, keyed by the message id
	 */
	public Dao<Message, Long> getMessageDao() {
		// Built on the first call and reused after that; a failed lookup leaves it null, so the
		// next call tries again.
		if (messageDao == null) {
			try {
				messageDao = getDao(Message.class);
			} catch (SQLException e) {
				Utils.Debug("DatabaseHelper error: could not create the message DAO");
				Utils.DebugException(e);
				throw new RuntimeException(e);
			}
		}
		return messageDao;
	}
}
