package fr.obrinor.jdcaptcha;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;

import com.dalnovik.common.DataBaseObjects;

/**
 * Managing database objects: An object representing logs. It extend
 * DataBaseObjects class for performing some common management
 * */
public class Logs extends DataBaseObjects {

	/** Used as a cache for all the objects */
	private Cursor cursor;

	/**
	 * Create a cache with all described ones.
	 * 
	 * @param context
	 *            the application context
	 * */
	public Logs(Context context) {
		super(context);
		DataBase.LogsTable table = new DataBase.LogsTable();
		setTable(table, false);
	}

	/** Mark as not served all expired served notifications and cancel them */
	public void clearExpired(NotificationManager nm) {
		Time now = new Time();
		now.setToNow();
		// Expiry is stored in seconds, so the current time in milliseconds is divided by 1000
		// before comparing; expire 0 means never.
		Cursor c = getContext().getContentResolver().query(table.getContentUri(),
				new String[] { "served", "_id" },
				"served<>? AND expire<=? AND expire<>?",
				new String[] { "0", String.valueOf(now.toMillis(true) / 1000), "0" }, null);
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				if (nm != null) {
					// The notification id is the row _id, so cancelling by _id removes the
					// notification shown for that log.
					nm.cancel(c.getInt(c.getColumnIndex("_id")));
				}
				ContentValues values = new ContentValues();
				values.put("served", "0");
				getContext().getContentResolver().update(
						table.getContentIdUriBase(c.getInt(c.getColumnIndex("_id"))),
						values, null, null);
				// Stops on the last row so moveToNext is never called past the end of the cursor.
				if (c.isLast()) {
					break;
				}
				c.moveToNext();
			}
			c.close();
		}
	}

	/** Reset the cache */
	public void close() {
		if (cursor != null) {
			cursor.close();
		}
		cursor = null;
	}

	/** Delete the logs received before the given time */
	public void delete(Time before) {
		getContext().getContentResolver().delete(table.getContentUri(),
				"received<?",
				new String[] { String.valueOf(before.toMillis(true) / 1000) });
	}

	/** @return the count of logs saved in cache */
	@Override
	public int getCount() {
		return cursor != null ? cursor.getCount() : 0;
	}

	/**
	 * Get a Log from datas cache
	 * 
	 * @param position
	 *            Get the object located at this location
	 * @return the Log or null if not available (cache not loaded)
	 * */
	public Log getLog(int position) {
		// Each Log shares this cursor without copying it; it becomes unusable after close().
		return cursor != null ? new Log(getContext(), cursor, position) : null;
	}

	/** Load into the cache all served notifications that have not expired */
	public void setAllNotServed() {
		Time now = new Time();
		now.setToNow();
		// Selects shown logs that have not expired, with expire 0 meaning no expiry, oldest first.
		// Any previous cursor is replaced without being closed, so call close() first.
		cursor = getContext().getContentResolver().query(table.getContentIdUriBase(),
				DataBase.LogsTable.COLUMNS_LIST,
				"served>? AND ( expire>? OR expire=? )", new String[] { "0",
						String.valueOf(now.toMillis(true) / 1000), "0" },
				"received asc");
	}
}
