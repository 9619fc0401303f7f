/*
 * Defines the app's SQLite schema and serves it through a ContentProvider under AUTHORITY. The
 * tables array is the one registry of tables: DatabaseHelper walks it to create or upgrade each
 * Table subclass, and SimpleProvider walks it to give each table two URI match codes, one for the
 * whole table and one for a single numeric row. Each provider call turns its URI back into a new
 * Table instance through getTable, then builds the SQL from that table's name, projection map and
 * id clause. Each table class holds its own CREATE statement and the upgrade steps for each
 * version threshold.
 */
package fr.obrinor.jdcaptcha;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.v4.database.DatabaseUtilsCompat;

import com.dalnovik.common.Table;

import java.lang.reflect.Constructor;

public class DataBase {

	public static final String AUTHORITY = "fr.obrinor.jdcaptcha";

	private static final String DATABASE_NAME = "jdCaptcha";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version. Every
	 * table compares that oldVersion against its own thresholds, so a schema change needs a new
	 * number here plus a matching branch in the affected table's onUpgrade.
	 */
	private static final int DATABASE_VERSION = 12;

	/**
	 * Position in this array sets the URI match codes: index i gives code 2i for the table and
	 * 2i+1 for one row. For example, LogsTable at index 5 gets 10 and 11. The helper and the
	 * provider both read this same array, so adding or reordering entries changes every code after
	 * that point.
	 */
	private static Class<?>[] tables = new Class<?>[] { 
		DataBase.CommunityTable.class,
		DataBase.ConfigTable.class,
		DataBase.ControllerContentTable.class,
		DataBase.ControllerTable.class,
		DataBase.DeviceTable.class,
		DataBase.LogsTable.class,
		DataBase.SchedulerTable.class,
	};

	static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Each class is instantiated by trying its declared constructors in turn. The first
			// one that can be called with no arguments and whose onCreate does not throw ends the
			// loop. An exception, whether from a constructor that needs arguments or from onCreate
			// itself, just moves to the next constructor. A table whose attempts all fail is
			// skipped with no error raised.
			for (int i=0; i<tables.length; i++) {
				for (Constructor<?> ct : tables[i].getDeclaredConstructors()) {
					try {
						Table table = (Table) ct.newInstance();
						table.onCreate(db);
					} catch (Exception e) {
						continue;
					}
					break;
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrade is delegated table by table with the same constructor search as onCreate.
			// For oldVersion 9 the steps are: Community and Config do nothing; ControllerContent
			// and Controller run onCreate; Device does nothing; Logs adds uid; Scheduler adds
			// priority.
			for (int i=0; i<tables.length; i++) {
				for (Constructor<?> ct : tables[i].getDeclaredConstructors()) {
					try {
						Table table = (Table) ct.newInstance();
						table.onUpgrade(db, oldVersion, newVersion);
					} catch (Exception e) {
						continue;
					}
					break;
				}
			}
		}
	}


	public static class SimpleProvider extends ContentProvider {

		private final UriMatcher uriMatcher;

		private class TableInfo {
			public Table table;
			public boolean isGlobal;

			public TableInfo(Table table, boolean isGlobal) {
				this.table = table;
				this.isGlobal = isGlobal;
			}
		}

		private DatabaseHelper databaseHelper;

		public SimpleProvider() {
			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

			// Even codes match a whole table, odd codes a single row of it
			for (int i=0; i<tables.length; i++) {
				for (Constructor<?> ct : tables[i].getDeclaredConstructors()) {
					try {
						Table table = (Table) ct.newInstance();
						uriMatcher.addURI(AUTHORITY, table.getTableName(), (i*2));
						uriMatcher.addURI(AUTHORITY, table.getTableName()+"/#", (i*2)+1);
					} catch (Exception e) {
						continue;
					}
					break;
				}
			}
		}

		@Override
		public boolean onCreate() {
			// The helper opens the database lazily. Creating it here does not touch disk until the
			// first getReadableDatabase or getWritableDatabase call.
			databaseHelper = new DatabaseHelper(getContext());
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			TableInfo tableInfo = getTable(uri);
			// A table URI only limits the query to the table and its projection map. A row URI
			// also restricts it to that row's id.
			if (tableInfo != null && tableInfo.isGlobal) {
				qb.setTables(tableInfo.table.getTableName());
				qb.setProjectionMap(tableInfo.table.getProjectionMap());
			} else if (tableInfo != null) {
				qb.setTables(tableInfo.table.getTableName());
				qb.setProjectionMap(tableInfo.table.getProjectionMap());
				// SQLiteQueryBuilder puts the appended clause before the caller's selection, so
				// the id argument must come first in selectionArgs. For example, logs/5 with
				// selection "type=?" and args {"x"} becomes args {"5","x"}.
				qb.appendWhere(tableInfo.table.getIDColumnName() + "=?");
				selectionArgs = selectionArgs == null ? new String[]{uri.getLastPathSegment()} : DatabaseUtilsCompat.appendSelectionArgs(new String[]{uri.getLastPathSegment()}, selectionArgs);
			} else {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			// Registers the cursor on the request URI, so a notifyChange from insert, update or
			// delete on a matching URI tells observers of this cursor that its data changed.
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;
		}

		@Override
		public String getType(Uri uri) {
			String type = null;
			TableInfo tableInfo = getTable(uri);
			// Table URIs report the table's directory content type, and row URIs report its
			// single-item type. Unknown URIs throw instead of returning null.
			if (tableInfo != null && tableInfo.isGlobal) {
				type = tableInfo.table.getContentType();
			} else if (tableInfo != null) {
				type = tableInfo.table.getContentItemType();
			} else {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			return type;
		}

		@Override
		public Uri insert(Uri uri, ContentValues initialValues) {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();

			ContentValues values;
			if (initialValues != null) {
				// The values are copied so that defaults added by insertCheck stay off the
				// caller's ContentValues object.
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}

			TableInfo tableInfo = getTable(uri);
			// Inserts are accepted only on table URIs; a row URI such as logs/5 throws like an
			// unknown one. insertCheck can fill in defaults before the row is written.
			if (tableInfo != null && tableInfo.isGlobal) {
				values = tableInfo.table.insertCheck(values);
			} else {
				throw new IllegalArgumentException("Unknown URI: " + uri);
			}

			// SQLiteDatabase.insert returns -1 when the insert fails, for example when a NOT NULL
			// column is missing. In that case no change is announced and null is returned.
			long rowId = db.insert(tableInfo.table.getTableName(), null, values);
			if (rowId > 0) {
				// The returned URI is the table's id base plus the new row id, and observers are
				// notified on that row URI rather than on the request URI.
				Uri contentUri = ContentUris.withAppendedId(tableInfo.table.getContentIdUriBase(), rowId);
				getContext().getContentResolver().notifyChange(contentUri, null);
				return contentUri;
			}
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] whereArgs) {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();

			int count;
			TableInfo tableInfo = getTable(uri);
			if (tableInfo != null && tableInfo.isGlobal) {
				count = db.delete(tableInfo.table.getTableName(), where, whereArgs);
			} else if (tableInfo != null) {
				// For a row URI the table's appendIDWhere builds the WHERE clause from the URI and
				// the caller's clause. whereArgs is passed through unchanged.
				count = db.delete(tableInfo.table.getTableName(), tableInfo.table.appendIDWhere(uri, where), whereArgs);
			} else {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}

			// Observers are notified on the request URI even when no row matched and count is 0.
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			int count;

			TableInfo tableInfo = getTable(uri);
			if (tableInfo != null && tableInfo.isGlobal) {
				count = db.update(tableInfo.table.getTableName(), values, where, whereArgs);
			} else if (tableInfo != null) {
				// Row URIs get their id restriction the same way as in delete. Table URIs apply
				// the caller's where clause to the whole table.
				count = db.update(tableInfo.table.getTableName(), values, tableInfo.table.appendIDWhere(uri, where), whereArgs);
			} else {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}

			// As in delete, the notification is sent whatever count turns out to be.
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		}

		private TableInfo getTable(Uri uri) {
			TableInfo tableInfo = null;
			// UriMatcher returns NO_MATCH (-1) for unknown URIs, which the index >= 0 check
			// rejects, and null tells the callers to throw. For a match, index / 2 picks the
			// tables entry and an even index marks a whole-table URI. For example, 11 selects
			// tables[5] as a single row.
			int index = uriMatcher.match(uri);
			if (index >= 0 && (index / 2) < tables.length) {
				for (Constructor<?> ct : tables[index / 2].getDeclaredConstructors()) {
					try {
						// A new Table instance is built on every call. The first constructor that
						// runs with no arguments wins; if none does, tableInfo stays null.
						tableInfo = new TableInfo((Table) ct.newInstance(), (index % 2) == 0);
					} catch (Exception e) {
						continue;
					}
					break;
				}
			}
			return tableInfo;
		}
	}

	public static final class CommunityTable extends Table {
		public static final String COLUMN_UID = "uid";
		public static final String COLUMN_USERNAME = "username";

		public static final String COLUMN_STATUS = "status";
		public static final String COLUMN_PRIORITY = "priority";
		/**
		 * The Java constant names differ from the stored names: COLUMN_LIMIT is the column
		 * "target" and COLUMN_ADD is the column "mine".
		 */
		public static final String COLUMN_LIMIT = "target";
		public static final String COLUMN_COUNT = "count";
		public static final String COLUMN_ADD = "mine";

		public static final String[] COLUMNS_LIST = new String[] { _ID, COLUMN_UID, COLUMN_USERNAME, COLUMN_STATUS, COLUMN_PRIORITY, COLUMN_LIMIT, COLUMN_COUNT, COLUMN_ADD };

		public CommunityTable() {
			super("community", COLUMNS_LIST, _ID);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			super.onCreate(db);
			db.execSQL("CREATE TABLE " + this.getTableName() + " (" + _ID + " INTEGER PRIMARY KEY, " + COLUMN_UID + " INTEGER, " + COLUMN_USERNAME + " TEXT, " + COLUMN_STATUS + " INTEGER, " + COLUMN_PRIORITY + " INTEGER, " + COLUMN_LIMIT + " INTEGER, " + COLUMN_COUNT + " INTEGER, " + COLUMN_ADD + " INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			super.onUpgrade(db, oldVersion, newVersion);
			// Databases older than version 6 lose all community rows: the table is dropped and
			// rebuilt empty.
			if (oldVersion < 6) {
				db.execSQL("DROP TABLE IF EXISTS " + getTableName() + ";");
				onCreate(db);
			}
		}
	}

	public static final class ConfigTable extends Table {
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_VALUE = "value";

		public static final String NAME_CONFIG = "config";
		public static final String NAME_REGISTER = "register";
		public static final String NAME_LINKS_STACK = "links_stack";
		public static final String NAME_COMMUNITY_UPDATE = "community_update";
		public static final String NAME_ANONYMOUS = "anonymous";

		public static final String[] COLUMNS_LIST = new String[] { _ID, COLUMN_NAME, COLUMN_VALUE };

		public ConfigTable() {
			super("config", COLUMNS_LIST, _ID);
		}

		@Override
		public ContentValues insertCheck(ContentValues values) {
			if (!values.containsKey(COLUMN_VALUE)) {
				values.put(COLUMN_VALUE, "");
			}
			return values;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			super.onCreate(db);
			db.execSQL("CREATE TABLE " + this.getTableName() + " (" + _ID + " INTEGER PRIMARY KEY," + COLUMN_NAME + " TEXT," + COLUMN_VALUE + " TEXT);");

			// A fresh database gets three seeded rows: config and register with empty values, and
			// community_update with "0". The links_stack and anonymous names get no row here.
			ContentValues values = new ContentValues();
			values.put(ConfigTable.COLUMN_NAME, ConfigTable.NAME_CONFIG);
			values.put(ConfigTable.COLUMN_VALUE, "");
			db.insert(getTableName(), null, values);

			values = new ContentValues();
			values.put(ConfigTable.COLUMN_NAME, ConfigTable.NAME_REGISTER);
			values.put(ConfigTable.COLUMN_VALUE, "");
			db.insert(getTableName(), null, values);

			values = new ContentValues();
			values.put(ConfigTable.COLUMN_NAME, ConfigTable.NAME_COMMUNITY_UPDATE);
			values.put(ConfigTable.COLUMN_VALUE, "0");
			db.insert(getTableName(), null, values);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			super.onUpgrade(db, oldVersion, newVersion);
			// Below version 6 the config table is dropped and rebuilt, which also restores the
			// three seeded rows.
			if (oldVersion < 6) {
				db.execSQL("DROP TABLE IF EXISTS " + getTableName() + ";");
				onCreate(db);
			}
		}
	}

	public static final class ControllerContentTable extends Table {
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_SIZE = "size";
		public static final String COLUMN_DOWNLOADED = "downloaded";
		public static final String COLUMN_SPEED = "speed";
		public static final String COLUMN_HOST = "host";
		public static final String COLUMN_STATUS = "status";
		public static final String COLUMN_PARENT = "parent";
		public static final String COLUMN_CID = "cid";
		public static final String COLUMN_JID = "jid";
		public static final String COLUMN_DOWNLOADS = "downloads";
		public static final String COLUMN_RUNNING_DOWNLOADS = "runningDownloads";

		public static final String[] COLUMNS_LIST = new String[] { _ID, COLUMN_NAME, COLUMN_SIZE, COLUMN_DOWNLOADED, COLUMN_SPEED, COLUMN_HOST, COLUMN_STATUS, COLUMN_PARENT, COLUMN_CID, COLUMN_JID, COLUMN_DOWNLOADS, COLUMN_RUNNING_DOWNLOADS };

		public ControllerContentTable() {
			super("controllercontent", COLUMNS_LIST, _ID);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			super.onCreate(db);
			db.execSQL("CREATE TABLE " + this.getTableName() + " (" + _ID + " INTEGER PRIMARY KEY, " + COLUMN_NAME + " TEXT NOT NULL, " + COLUMN_SIZE + " TEXT, " + COLUMN_DOWNLOADED + " TEXT, " + COLUMN_SPEED + " TEXT, " + COLUMN_HOST + " TEXT, " + COLUMN_STATUS + " TEXT, " + COLUMN_PARENT + " INTEGER, " + COLUMN_CID + " INTEGER, " + COLUMN_JID + " TEXT, " + COLUMN_DOWNLOADS + " TEXT, " + COLUMN_RUNNING_DOWNLOADS + " TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			super.onUpgrade(db, oldVersion, newVersion);
			// Databases older than version 11 get this table created during upgrade.
			if (oldVersion < 11) {
				onCreate(db);
			}
		}
	}

	public static final class ControllerTable extends Table {
		public static final String COLUMN_TITLE = "title";
		public static final String COLUMN_ENABLED = "enabled";
		public static final String COLUMN_CONFIGURATION = "configuration";
		public static final String COLUMN_CONTENT = "content";

		public static final String[] COLUMNS_LIST = new String[] { _ID, COLUMN_TITLE, COLUMN_ENABLED, COLUMN_CONFIGURATION, COLUMN_CONTENT };

		public ControllerTable() {
			super("controller", COLUMNS_LIST, _ID);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			super.onCreate(db);
			db.execSQL("CREATE TABLE " + this.getTableName() + " (" + _ID + " INTEGER PRIMARY KEY, " + COLUMN_TITLE + " TEXT NOT NULL, " + COLUMN_ENABLED + " INTEGER, " + COLUMN_CONFIGURATION + " TEXT, " + COLUMN_CONTENT + " TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			super.onUpgrade(db, oldVersion, newVersion);
			// Databases older than version 10 get this table created during upgrade.
			if (oldVersion < 10) {
				onCreate(db);
			}
		}
	}

	public static final class DeviceTable extends Table {
		public static final String COLUMN_UID = "uid";
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_ICON = "icon";
		public static final String COLUMN_STATE = "state";

		public static final String[] COLUMNS_LIST = new String[] { _ID, COLUMN_NAME, COLUMN_UID, COLUMN_ICON, COLUMN_STATE };

		public DeviceTable() {
			super("device", COLUMNS_LIST, _ID);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			super.onCreate(db);
			db.execSQL("CREATE TABLE " + this.getTableName() + " (" + _ID + " INTEGER PRIMARY KEY, " + COLUMN_NAME + " TEXT NOT NULL, " + COLUMN_ICON + " INTEGER, " + COLUMN_UID + " INTEGER, " + COLUMN_STATE + " INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			super.onUpgrade(db, oldVersion, newVersion);
			// Databases below version 7 get the full table. Versions 7 and 8 only gain the state
			// column, and versions 9 and later already have it.
			if (oldVersion < 7) {
				onCreate(db);
			} else if (oldVersion < 9) {
				db.execSQL("ALTER TABLE " + this.getTableName() + " ADD " + COLUMN_STATE + " INTEGER;");
			}
		}
	}

	public static final class LogsTable extends Table {
		public static final String COLUMN_TITLE = "title";
		public static final String COLUMN_SUBTITLE = "subtitle";
		public static final String COLUMN_MESSAGE = "message";
		public static final String COLUMN_URL = "url";
		public static final String COLUMN_RECEIVED = "received";
		public static final String COLUMN_EXPIRE = "expire";
		public static final String COLUMN_SERVED = "served";
		public static final String COLUMN_TYPE = "type";
		public static final String COLUMN_COUNT = "count";
		public static final String COLUMN_CONTENT = "content";
		public static final String COLUMN_UID = "uid";

		public static final String[] COLUMNS_LIST = new String[] { _ID, COLUMN_TITLE, COLUMN_SUBTITLE, COLUMN_MESSAGE, COLUMN_URL, COLUMN_RECEIVED, COLUMN_EXPIRE, COLUMN_SERVED, COLUMN_TYPE, COLUMN_COUNT, COLUMN_CONTENT, COLUMN_UID };

		public LogsTable() {
			super("logs", COLUMNS_LIST, _ID);
		}

		@Override
		public ContentValues insertCheck(ContentValues values) {
			if (!values.containsKey(COLUMN_CONTENT)) {
				values.put(COLUMN_CONTENT, "");
			}
			return values;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			super.onCreate(db);
			db.execSQL("CREATE TABLE " + this.getTableName() + " (" + _ID + " INTEGER PRIMARY KEY, " + COLUMN_TITLE + " TEXT NOT NULL, " + COLUMN_SUBTITLE + " TEXT, " + COLUMN_MESSAGE + " TEXT NOT NULL, " + COLUMN_URL + " TEXT NOT NULL, " + COLUMN_RECEIVED + " INTEGER, " + COLUMN_EXPIRE + " INTEGER, " + COLUMN_SERVED + " INTEGER, " + COLUMN_TYPE + " TEXT, " + COLUMN_COUNT + " INTEGER, " + COLUMN_CONTENT + " TEXT, " + COLUMN_UID + " TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			super.onUpgrade(db, oldVersion, newVersion);
			// Below version 6 the logs are dropped and recreated. Versions 6 to 11 keep their rows
			// and gain the uid column.
			if (oldVersion < 6) {
				db.execSQL("DROP TABLE IF EXISTS " + this.getTableName() + ";");
				onCreate(db);
			} else if (oldVersion < 12) {
				db.execSQL("ALTER TABLE " + this.getTableName() + " ADD " + COLUMN_UID + " TEXT;");
			}
		}
	}

	public static final class SchedulerTable extends Table {
		public static final String COLUMN_TITLE = "title";
		public static final String COLUMN_ENABLED = "enabled";
		public static final String COLUMN_ACTION = "action";
		public static final String COLUMN_CONDITION = "condition";
		public static final String COLUMN_LAST = "last";
		public static final String COLUMN_PRIORITY = "priority";

		public static final String[] COLUMNS_LIST = new String[] { _ID, COLUMN_TITLE, COLUMN_ENABLED, COLUMN_ACTION, COLUMN_CONDITION, COLUMN_LAST, COLUMN_PRIORITY };

		public SchedulerTable() {
			super("scheduler", COLUMNS_LIST, _ID);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			super.onCreate(db);
			db.execSQL("CREATE TABLE " + this.getTableName() + " (" + _ID + " INTEGER PRIMARY KEY, " + COLUMN_TITLE + " TEXT NOT NULL, " + COLUMN_ENABLED + " INTEGER, " + COLUMN_ACTION + " TEXT NOT NULL, " + COLUMN_CONDITION + " TEXT NOT NULL, " + COLUMN_LAST + " INTEGER, " + COLUMN_PRIORITY + " INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			super.onUpgrade(db, oldVersion, newVersion);
			// Databases below version 8 get the full table. Versions 8 and 9 only gain the
			// priority column.
			if (oldVersion < 8) {
				onCreate(db);
			} else if (oldVersion < 10) {
				db.execSQL("ALTER TABLE " + this.getTableName() + " ADD " + COLUMN_PRIORITY + " INTEGER;");
			}
		}
	}

}
