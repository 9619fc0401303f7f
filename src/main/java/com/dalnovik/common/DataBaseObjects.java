/*
 * Works on a set of rows of one content-provider table. It can preload their ids into an
 * index-ordered list, delete rows by column equality or by excluding ids, and build a CursorLoader
 * for the same table. Column filters arrive as a Bundle whose keys are column names and whose
 * string values are the required values. getWhere and getWhereValues turn that Bundle into a
 * "col=? AND col=?" clause and its argument array. setTable must run before any other database
 * call, since every query uses the table it stores.
 */
package com.dalnovik.common;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.util.SparseIntArray;

import fr.obrinor.jdcaptcha.Preferences;

import java.util.Iterator;
import java.util.Set;

public class DataBaseObjects
{
	/*
	 * Methods
	 */
	public DataBaseObjects(Context context)
	{
		this.context = context;
		this.preferences = null;
		this.idArray = new SparseIntArray();
	}
	
	public boolean delete(Bundle where)
	{
		boolean deleted = false;
		int rowsDeleted = 0;
		
		rowsDeleted = this.context.getContentResolver().delete(this.table.getContentUri(),
				this.getWhere(where),
				this.getWhereValues(where));
		if (rowsDeleted > 0)
			deleted = true;
		
		return deleted;
	}
	
	public boolean delete(String fieldName, String fieldValue)
	{
		boolean deleted = false;
		Bundle where = null;
		
		where = new Bundle();
		where.putString(fieldName, fieldValue);
		
		// Wraps the single pair in a Bundle so it goes through the same clause builder.
		deleted = this.delete(where);
		
		return deleted;
	}
	
	public void deleteAll()
	{
		// A null selection deletes every row of the table.
		this.context.getContentResolver().delete(this.table.getContentUri(),
				null,
				null);
	}
	
	public String exportToString()
	{
		String data = null;
		
		return data;
	}
	
	public Context getContext()
	{
		return this.context;
	}
	
	public int getCount()
	{
		// Counts only the ids loaded by setTable with preLoad true; without preloading it stays 0.
		return this.idArray.size();
	}
	
	public CursorLoader getCursorLoader(String[] fieldsNames, String where, String[] whereValues, String order)
	{
		CursorLoader cursorLoader;
		
		cursorLoader = new CursorLoader(this.getContext(),
				this.table.getContentUri(),
				fieldsNames,
				where,
				whereValues,
				order);
		
		return cursorLoader;
	}
	
	public int getId(int index)
	{
		int id = -1;
		
		// An out-of-range index gives -1 instead of throwing.
		if ((index >= 0) && (index < this.getCount()))
			id = this.idArray.get(index);
		
		return id;
	}
	
	/**
	 * Deletes every row whose id is none of the given ones. The ids {3, 7} with a null idName give
	 * "_id<>? AND _id<>?" with the arguments "3" and "7". An empty array leaves the selection
	 * null, so all rows are deleted.
	 */
	public boolean invertDelete(int[] ids, String idName)
	{
		boolean deleted = false;
		int rowsDeleted = 0;
		String where = null;
		String[] whereValues = null;
		
		if (ids.length > 0)
		{
			whereValues = new String[ids.length];
			where = "";
			for (int i = 0; i < ids.length; i++)
			{
				if (i > 0)
					where += " AND ";
				if (idName != null)
					where += idName;
				else
					where += "_id";
				where += "<>?";
				whereValues[i] = String.valueOf(ids[i]);
			}
		}
		else
		{
			where = null;
			whereValues = null;
		}
		rowsDeleted = this.context.getContentResolver().delete(this.table.getContentUri(),
				where,
				whereValues);
		if (rowsDeleted > 0)
			deleted = true;
		
		return deleted;
	}
	
	public boolean importFromString(String data)
	{
		boolean success = false;
		
		return success;
	}

	/*
	 * Protected methods
	 */
	protected Preferences getPreferences()
	{
		if (this.preferences == null)
			this.preferences = new Preferences(this.context);
		return this.preferences;
	}
	
	protected void setTable(Table table, boolean preLoad)
	{
		this.setTable(table, preLoad, null);
	}

	protected void setTable(Table table, boolean preLoad, Bundle where)
	{
		Cursor cursor = null;
		int i;

		// Old ids are dropped even when preLoad is false, so getCount then returns 0.
		this.idArray.clear();
		this.table = table;
		if (preLoad)
		{
			cursor = this.context.getContentResolver().query(this.table.getContentUri(),
					new String[] {table.getIDColumnName()},
					this.getWhere(where),
					this.getWhereValues(where),
					null);
			if (cursor != null)
			{
				i = 0;
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false)
				{
					// Ids are stored under consecutive positions from 0, in cursor order. The
					// isLast check ends the loop on the final row before the cursor moves past it.
					this.idArray.put(i, cursor.getInt(cursor.getColumnIndex(table.getIDColumnName())));
					if (cursor.isLast() == true)
						break;
					i++;
					cursor.moveToNext();
				}
				cursor.close();
			}
		}
	}
	
	private String getWhere(Bundle where)
	{
		String whereSQL = null;
		
		if (where != null)
		{
			Set<String> columnsNames = where.keySet();
			Iterator<String> it = columnsNames.iterator();
			while (it.hasNext())
			{
				String columnName = it.next();
				if (whereSQL != null)
					whereSQL += " AND ";
				else
					whereSQL = "";
				whereSQL += columnName;
				whereSQL += "=?";
			}
		}
		
		return whereSQL;
	}
	
	private String[] getWhereValues(Bundle where)
	{
		String[] whereValuesSQL = null;
		
		if (where != null)
		{
			Set<String> columnsNames = where.keySet();
			// Both builders iterate the same key set, so placeholders and values line up as long
			// as the Bundle does not change between the two calls.
			whereValuesSQL = new String[columnsNames.size()];
			Iterator<String> it = columnsNames.iterator();
			int i = 0;
			while (it.hasNext())
			{
				String columnName = it.next();
				whereValuesSQL[i] = where.getString(columnName);
				i++;
			}
		}
		
		return whereValuesSQL;
	}
	
	/*
	 * Attributes
	 */
	private Context context;
	private Preferences preferences;
	public Table table;
	private SparseIntArray idArray;
}
