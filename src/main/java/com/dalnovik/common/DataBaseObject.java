/*
 * Wraps one row of a content-provider table as a set of ContentValues plus its row id. A subclass
 * calls setTable to bind the table and load a row by id or by any column. It reads columns through
 * the typed getters, changes them with set, and then calls save, which inserts when the id is 0
 * and otherwise updates through the id URI. Inserts read the new id back from the URI the provider
 * returns. Every method shares the values, table and id, so setTable must run before any save or
 * delete.
 */
package com.dalnovik.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import fr.obrinor.jdcaptcha.Log;
import fr.obrinor.jdcaptcha.Preferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataBaseObject
{
	/*
	 * Methods
	 */
	public DataBaseObject(Context context)
	{
		this.context = context;
		this.preferences = null;
		this.hasChanged = false;
		this.contentValues = new ContentValues();
	}
	
	public boolean delete()
	{
		boolean deleted = false;
		
		// An id of 0 means the row was never stored, so nothing is deleted and false is returned.
		if (this.id != 0)
		{
			int rowsDeleted = 0;
			
			rowsDeleted = this.context.getContentResolver().delete(this.table.getContentIdUriBase(this.id), null, null);
			if (rowsDeleted > 0)
				deleted = true;
		}
		
		return deleted;
	}
	
	public boolean delete(String fieldName, String fieldValue)
	{
		boolean deleted = false;
		int rowsDeleted = 0;
		
		// Removes every row whose column equals the value, whatever id this object holds, and
		// returns true if at least one row was removed.
		rowsDeleted = this.context.getContentResolver().delete(this.table.getContentUri(), fieldName + "=?", new String[] {fieldValue});
		if (rowsDeleted > 0)
			deleted = true;
		
		return deleted;
	}
	
	public int getID()
	{
		return this.id;
	}
	
	public boolean hasChanged()
	{
		return this.hasChanged;
	}
	
	public boolean save()
	{
		boolean saved = false;
		Uri uri = null;
		
		if (this.id == 0)
		{
			try
			{
				uri = this.context.getContentResolver().insert(this.table.getContentUri(), this.contentValues);
			}
			catch (Exception ex)
			{
				Log.e("Fail to insert the new element", ex);
			}
			if (uri != null)
			{
				saved = true;
				// The greedy ".*" leaves the group holding the last run of digits after a
				// non-digit, so a returned URI ending in "/items/42" sets the id to 42.
				Pattern p = Pattern.compile(".*[^0-9]([0-9]+)");
				Matcher m = p.matcher(uri.toString());
				while (m.find())
					this.id = Integer.parseInt(m.group(1));
			}
		}
		else
		{
			try
			{
				int rowsUpdated = this.context.getContentResolver().update(this.table.getContentIdUriBase(this.id), this.contentValues, null, null);
				// Any count other than exactly one gives false, including zero when the row no
				// longer exists.
				if (rowsUpdated == 1)
					saved = true;
			}
			catch (Exception ex)
			{
				Log.e("Fail to update the current element", ex);
			}
		}
		
		return saved;
	}
	
	/**
	 * Always inserts, under the id that is set; the id is then read back from the returned URI.
	 */
	public boolean saveWithID()
	{
		boolean saved = false;
		Uri uri = null;
		
		this.contentValues.put(this.table.getIDColumnName(), this.id);
		try
		{
			uri = this.context.getContentResolver().insert(this.table.getContentUri(), this.contentValues);
		}
		catch (Exception ex)
		{
			Log.e("Fail to insert the new element", ex);
		}
		if (uri != null)
		{
			saved = true;
			Pattern p = Pattern.compile(".*[^0-9]([0-9]+)");
			Matcher m = p.matcher(uri.toString());
			while (m.find())
				this.id = Integer.parseInt(m.group(1));
		}
		
		return saved;
	}
	
	public boolean updateOrInsert(String fieldName, String fieldValue)
	{
		boolean update = false;
		Uri uri = null;
		
		try
		{
			// Rows are matched by the given column rather than by id. Any count other than one,
			// whether zero or several, falls through to an insert that also stores the match
			// column.
			int rowsUpdated = this.context.getContentResolver().update(this.table.getContentUri(), this.contentValues, fieldName + "=?", new String[] {fieldValue});
			if (rowsUpdated == 1)
				update = true;
			else
			{
				this.contentValues.put(fieldName, fieldValue);
				uri = this.context.getContentResolver().insert(this.table.getContentUri(), this.contentValues);
			}
		}
		catch (Exception ex)
		{
			Log.e("Fail to update or insert the element", ex);
		}
		if (uri != null)
		{
			update = true;
			Pattern p = Pattern.compile(".*[^0-9]([0-9]+)");
			Matcher m = p.matcher(uri.toString());
			while (m.find())
				this.id = Integer.parseInt(m.group(1));
		}
		
		return update;
	}

	/*
	 * Protected methods
	 */
	protected boolean getBoolean(String key)
	{
		return this.getBoolean(key, false);
	}

	protected boolean getBoolean(String key, boolean defaultValue)
	{
		if (this.isNotNull(key))
		{
			// "1" and "on" count as true before ContentValues converts other stored values. The
			// "none" default is never reached, because the key is already known to be set.
			if (getString(key, "none").matches("1|on"))
			{
				return true;
			}
			else
			{
				return contentValues.getAsBoolean(key);
			}
		}
		return defaultValue;
	}
	
	protected double getDouble(String key)
	{
		return this.getDouble(key, -1);
	}
	
	protected double getDouble(String key, double defaultValue)
	{
		if (isNotNull(key))
			return contentValues.getAsDouble(key);
		return defaultValue;
	}
	
	protected int getInt(String key)
	{
		return this.getInt(key, -1);
	}
	
	protected int getInt(String key, int defaultValue)
	{
		if (isNotNull(key))
			return contentValues.getAsInteger(key);
		return defaultValue;
	}
	
	protected long getLong(String key)
	{
		return this.getLong(key, -1);
	}
	
	protected long getLong(String key, long defaultValue)
	{
		if (isNotNull(key))
			return contentValues.getAsLong(key);
		return defaultValue;
	}

	protected Preferences getPreferences()
	{
		// Preferences are created on first use and then kept for this object.
		if (this.preferences == null)
			this.preferences = new Preferences(this.context);
		return this.preferences;
	}

	protected String getString(String key)
	{
		return this.getString(key, null);
	}

	protected String getString(String key, String defaultValue)
	{
		if (isNotNull(key))
			return contentValues.getAsString(key);
		return defaultValue;
	}

	protected Context getContext()
	{
		return this.context;
	}

	protected Table getTable()
	{
		return this.table;
	}

	protected void init()
	{
		this.hasChanged = false;
	}

	protected boolean isNotNull(String key)
	{
		// A key that is present but holds null counts as missing, so the typed getters return
		// their defaults for it.
		return this.contentValues.containsKey(key) && (this.contentValues.get(key) != null);
	}

	protected void set(String key, String value)
	{
		// Every set marks the object as changed; after construction only init clears the flag.
		this.hasChanged = true;
		this.contentValues.put(key, value);
	}

	protected void set(String key, boolean value)
	{
		this.hasChanged = true;
		this.contentValues.put(key, value);
	}
	
	protected void setID(int id)
	{
		this.id = id;
	}

	protected void setTable(Table table, int id)
	{
		// Loads by the id column: setTable(t, 5) queries the row where that column equals "5".
		this.setTable(table, table.getIDColumnName(), String.valueOf(id));
	}

	protected void setTable(Table table, String fieldName, String fieldValue)
	{
		String[] fieldsNames = null;
		Cursor cursor = null;

		// Old values are dropped and the id is reset first, so a lookup that finds nothing leaves
		// an empty object with id 0, unless the id column itself was the match field.
		this.contentValues.clear();
		this.id = 0;
		this.table = table;
		if ((fieldName != null) && (fieldValue != null) && fieldName.equals(this.table.getIDColumnName()))
			this.id = Integer.valueOf(fieldValue);
		if ((fieldName != null) && (fieldValue != null))
		{
			fieldsNames = table.getColumnNames();
			cursor = this.context.getContentResolver().query(this.table.getContentIdUriBase(),
					fieldsNames,
					fieldName + "=?",
					new String[] {fieldValue},
					null);
			if (cursor != null)
			{
				cursor.moveToFirst();
				// Only the first matching row is copied, with each column read as a string.
				if (cursor.isAfterLast() == false)
				{
					for (int i = 0; i < fieldsNames.length; i++)
					{
						this.contentValues.put(fieldsNames[i], cursor.getString(cursor.getColumnIndex(fieldsNames[i])));
						if (fieldsNames[i] == table.getIDColumnName())
							this.id = cursor.getInt(cursor.getColumnIndex(fieldsNames[i]));
					}
				}
				else
					this.init();
				cursor.close();
			}
			else
				this.init();
		}
		else
			this.init();
	}
	
	/*
	 * Attributes
	 */
	private Context context;
	private Preferences preferences;
	private ContentValues contentValues;
	private Table table;
	private int id;
	private boolean hasChanged;
}
