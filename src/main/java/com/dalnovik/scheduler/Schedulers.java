package com.dalnovik.scheduler;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import com.dalnovik.common.DataBaseObjects;
import com.dalnovik.ui.TextView;

import fr.obrinor.jdcaptcha.DataBase;
import fr.obrinor.jdcaptcha.Log;
import fr.obrinor.jdcaptcha.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declare Scheduler DataBase Objects
 * @see Scheduler
 */
public class Schedulers extends DataBaseObjects {

	/**
	 * The cursor is null until one of the set* queries runs, and again after close(). In that
	 * state getCount returns 0 and getScheduler returns null.
	 */
	private Cursor cursor;
	
	/**
	 * Constructor depending of a context. Sets the scheduler table to read the database.
	 * @param context context of the activity or the service starting the db query
	 */
	public Schedulers(Context context) {
		super(context);
		DataBase.SchedulerTable schedulerTable = new DataBase.SchedulerTable();
		// The scheduler table backs every query below through table.getContentIdUriBase().
		setTable(schedulerTable, false);
	}
	
	/**
	 * Close this Schedulers object.
	 * All access to this object will now return default object.
	 */
	public void close() {
		if (cursor != null) {
			cursor.close();
		}
		cursor = null;
	}
	
	/**
	 * Convert this Schedulers DataBaseObjects into a JSONArray.
	 * @return a JSONArray of Scheduler object or null if the operation fails
	 * @see Scheduler#exportToJSONObject()
	 */
	public JSONArray exportToJSONArray() {
		// This replaces any current cursor with the full title-ordered query, and the method
		// closes it before returning.
		setAll();
		JSONArray jsonSchedules;
		try {
			jsonSchedules = new JSONArray();
			for (int i = 0; i < this.getCount(); i++) {
				Scheduler scheduler = this.getScheduler(i);
				JSONObject jsonObject = scheduler.exportToJSONObject();
				// The array index follows the cursor order, which here is by title.
				jsonSchedules.put(i, jsonObject);
			}
		} catch (JSONException e) {
			jsonSchedules = null;
			Log.e("Fail to create JSON Array", e);
		}
		close();
		return jsonSchedules;
	}

	/**
	 * The string format of the exported JSONArray.
	 * @see #exportToJSONArray()
	 */
	@Override
	public String exportToString() {
		JSONArray array = exportToJSONArray();
		return array == null ? null : array.toString();
	}

	/**
	 * @return current number of rows in the cursor
	 */
	@Override
	public int getCount() {
		return cursor != null ? cursor.getCount() : 0;
	}

	/**
	 * @param position of the scheduler in the database
	 * @return a Scheduler relative to the given position or null
	 */
	public Scheduler getScheduler(int position) {
		return cursor != null ? new Scheduler(getContext(), cursor, position) : null;
	}
	
	/**
	 * Return the SpinnerAdapter of the associated Schedulers.
	 * @return an SchedulerAdapter with the data from this Schedulers.
	 * @see SchedulerAdapter
	 */
	public SpinnerAdapter getSpinnerAdapter() {
		// The adapter holds the current cursor directly. Calling close() on this object afterwards
		// leaves the adapter with a closed cursor.
		return new SchedulerAdapter(cursor);
	}

	/**
	 * Import a JSONArray of Schedulers in the database.
	 * @param jsonSchedules
	 * @return true if all Scheduler basic information were correctly imported
	 * @see Scheduler#importFromJSONObject(JSONObject)
	 */
	public boolean importFromJSONArray(JSONArray jsonSchedules) {
		boolean result = true;
		for (int i = 0; i < jsonSchedules.length(); i++) {
			try {
				// Each object is addressed by its "_id". A missing "_id" throws JSONException,
				// which marks the import false and skips that element while the rest continue.
				Scheduler scheduler = new Scheduler(getContext(), jsonSchedules.getJSONObject(i).getInt("_id"));
				// The &= operator keeps false once any element has failed.
				result &= scheduler.importFromJSONObject(jsonSchedules.getJSONObject(i));
			} catch (JSONException e) {
				result = false;
				Log.e("Fail to parse JSON array", e);
			}
		}
		close();
		return result;
	}

	/**
	 * Import a JSONArray given in string format.
	 */
	@Override
	public boolean importFromString(String data) {
		boolean status = false;
		try {
			JSONArray jsonSchedulers = new JSONArray(data);
			status = importFromJSONArray(jsonSchedulers);
		} catch (JSONException e) {
			Log.e("Fail to parse JSON string", e);
		}
		return status;
	}

	/**
	 * Query all the Schedulers, sorted by title.
	 */
	public void setAll() {
		// Each set* method reassigns the cursor without closing the previous one, so callers
		// close() between queries.
		cursor = getContext().getContentResolver().query(table.getContentIdUriBase(),
				DataBase.SchedulerTable.COLUMNS_LIST, null, null,
				"title asc");
	}
	
	/**
	 * Query all the enabled Schedulers.
	 */
	public void setAllEnabled() {
		cursor = getContext().getContentResolver().query(table.getContentIdUriBase(),
				DataBase.SchedulerTable.COLUMNS_LIST, "enabled=1", null, null);
	}

	/**
	 * Query the enabled Schedulers that match any of the given conditions, each once.
	 */
	public void setMatchingCondition(int... conditions) {
		String search = "";
		for (int condition : conditions) {
			search += (search.equals("") ? "" : " OR ") + Scheduler.Conditions.formatSearchCondition(condition);
		}
		cursor = getContext().getContentResolver().query(table.getContentIdUriBase(),
				DataBase.SchedulerTable.COLUMNS_LIST,
				"(" + search + ") AND "
						+ "enabled" + "=1", null, null);
	}
	
	/**
	 * Query the enabled Schedulers that respect timed conditions.
	 */
	public void setMatchingTimeCondition() {
		cursor = getContext().getContentResolver().query(table.getContentIdUriBase(),
				DataBase.SchedulerTable.COLUMNS_LIST,
				Scheduler.Conditions.formatSearchTimeCondition() + " AND "
						+ "enabled" + "=1", null, null);
	}

	/*
	 * Adapter internal class
	 */
	private class SchedulerAdapter implements SpinnerAdapter {

		private Cursor cursor;

		public SchedulerAdapter(Cursor cursor) {
			this.cursor = cursor;
		}

		@Override
		public int getCount() {
			return cursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			return new Scheduler(getContext(), cursor, position);
		}

		@Override
		public long getItemId(int position) {
			cursor.moveToPosition(position);
			return cursor.getLong(cursor.getColumnIndex("_id"));
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getDropDownView(position, convertView, parent);
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			// This always returns false, even when the cursor has no rows.
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			cursor.moveToPosition(position);
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View scheduleRow = inflater.inflate(R.layout.schedule, null);
			// 0x44000000 is black at about 27% opacity in ARGB.
			scheduleRow.setBackgroundColor(0x44000000);
			scheduleRow.findViewById(R.id.enabled).setVisibility(View.GONE);
			scheduleRow.findViewById(R.id.last).setVisibility(View.GONE);
			((TextView) scheduleRow.findViewById(R.id.title)).setCustomText(
					cursor.getString(cursor.getColumnIndex("title")));
			scheduleRow.findViewById(R.id.title).setFocusable(false);
			scheduleRow.findViewById(R.id.title).setClickable(false);
			scheduleRow.setFocusable(false);
			scheduleRow.setClickable(false);
			return scheduleRow;
		}
	}
}
