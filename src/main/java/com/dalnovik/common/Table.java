package com.dalnovik.common;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.database.DatabaseUtilsCompat;

import java.util.HashMap;

/**
 * Describes one table behind the content provider: its name, its column list and the name of its
 * id column, from which the content URIs and projection map are built.
 */
public class Table implements BaseColumns {

	/** The authority for this content provider. */
	public static final String AUTHORITY = "fr.obrinor.jdcaptcha";

	private String tableName;
	private String[] columnNames;
	private String columnId;

	public Table(String tableName, String[] columnNames, String columnId) {
		this.tableName = tableName;
		this.columnNames = columnNames;
		this.columnId = columnId;
	}

	/**
	 * Prefixes the caller's selection with an "_id = N" test taken from the last URI segment, so a
	 * URI ending in /7 with where "a=1" yields a clause matching only row 7 that also satisfies
	 * a=1. The literal "_id" is used here, not the configured id column.
	 */
	public String appendIDWhere(final Uri uri, final String where) {
		String whereClause = where;
		final long id = ContentUris.parseId(uri);

		whereClause = DatabaseUtilsCompat.concatenateWhere("_id = " + id, whereClause);
		return whereClause;
	}

	/** Get the column names of the {@link Table}. */
	public String[] getColumnNames() {
		return columnNames;
	}

	/** Get the base URI for this content provider. */
	public Uri getContentIdUriBase() {
		return Uri.parse("content://" + AUTHORITY + "/" + tableName + "/");
	}

	public Uri getContentIdUriBase(int id) {
		return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/" + tableName + "/"), id);
	}

	/** Returns the MIME type for an individual item. */
	public String getContentItemType() {
		return "vnd.android.cursor.item/vnd.jdcaptcha";
	}

	/** Get the MIME type for this content provider. */
	public String getContentType() {
		return "vnd.android.cursor.dir/vnd.jdcaptcha";
	}

	/** Get the {@link Uri} for this table. */
	public Uri getContentUri() {
		return Uri.parse("content://" + AUTHORITY + "/" + tableName);
	}

	public String getIDColumnName() {
		return columnId;
	}

	/**
	 * Get the {@link HashMap} of {@link String} that maps all columns available
	 * from {@link Table}.
	 */
	public HashMap<String, String> getProjectionMap() {
		// Every column maps to itself, so a projection may only name columns of this table, each
		// passed through unchanged.
		HashMap<String, String> projectionMap = new HashMap<String, String>();

		for (int i = 0; i < columnNames.length; i++) {
			projectionMap.put(columnNames[i], columnNames[i]);
		}

		return projectionMap;
	}

	/** Get the table name of {@link Table}. */
	public String getTableName() {
		return tableName;
	}

	/**
	 * Can be used to verify insertion.
	 * 
	 * @param initialValues the values to be inserted.
	 * @return the correct values for insertion.
	 */
	public ContentValues insertCheck(final ContentValues initialValues) {
		return initialValues;
	}

	/**
	 * Default does nothing; each table creates or migrates its own schema by overriding these.
	 */
	public void onCreate(SQLiteDatabase db) {
	};

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	};
}
