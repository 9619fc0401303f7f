package fr.obrinor.jdcaptcha;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;
import android.widget.Toast;

import com.dalnovik.common.DataBaseObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Managing database objects: It extend DataBaseObject class for performing some
 * common management
 * */
public class Log extends DataBaseObject {

	/** tag name used for logging */
	private static final String TAG = "jdCaptcha";

	/** Say if debug log messages are also sent to the Android log */
	private static final Boolean DEBUGLOG = false;

	/** Used for verbose log messages */
	private static final String VERBOSE = "V";

	/** Used for debug log messages */
	private static final String DEBUG = "D";

	/** Used for warning log messages */
	private static final String WARNING = "W";

	/** Used for error log messages */
	private static final String ERROR = "E";
	
	/** Version of the software */
	private static final String SUBVERSION = "";

	/** Say if debug log messages should be performed */
	private static Boolean debug = null;

	/** Used as a cache for all the objects */
	private Cursor cursor;

	/** Position of the current object in cursor */
	private int position;

	/**
	 * Used to initialize the manager with a log having a specific id
	 * 
	 * @param context
	 *            the application context
	 * @param id
	 *            used to select a specific object
	 * */
	public Log(Context context, int id) {
		super(context);
		DataBase.LogsTable table = new DataBase.LogsTable();
		setTable(table, id);
	}

	/**
	 * Used to initialize the manager with a log having specific value for a
	 * specific column
	 * 
	 * @param context
	 *            the application context
	 * @param column
	 *            used to compare the value, should be a column name of the
	 *            table
	 * @param value
	 *            that the column should have
	 * */
	public Log(Context context, String column, String value) {
		super(context);
		DataBase.LogsTable table = new DataBase.LogsTable();
		setTable(table, column, value);
	}

	/**
	 * Used to show an object from an existing cursor
	 * 
	 * @param context
	 *            the application context
	 * @param cursor
	 *            Cursor that already exist on the dataBase
	 * @param position
	 *            used to select a specific object
	 * */
	public Log(Context context, Cursor cursor, int position) {
		super(context);
		this.cursor = cursor;
		this.position = position;
		DataBase.LogsTable table = new DataBase.LogsTable();
		// Id 0 is passed because the fields come from the cursor in init(), not from a lookup by
		// id.
		setTable(table, 0);
	}

	/** Initialize the fields from the cursor or with default values */
	@Override
	protected void init() {
		// Initialization
		if (cursor != null && position >= 0) {
			// The cursor is shared with Logs and other Log objects, so it must be repositioned on
			// each init; the caller keeps ownership and closes it.
			cursor.moveToPosition(position);
			setID(cursor.getInt(cursor.getColumnIndex("_id")));
			setTitle(cursor
					.getString(cursor.getColumnIndex("title")));
			setSubtitle(cursor.getString(cursor
					.getColumnIndex("subtitle")));
			setMessage(cursor.getString(cursor
					.getColumnIndex("message")));
			setURL(cursor.getString(cursor
					.getColumnIndex("url")));
			setReceived(cursor.getInt(cursor
					.getColumnIndex("received")));
			setExpire(cursor.getInt(cursor
					.getColumnIndex("expire")));
			setServed(cursor.getString(cursor
					.getColumnIndex("served")));
			setType(cursor.getString(cursor
					.getColumnIndex("type")));
			setCount(cursor.getString(cursor
					.getColumnIndex("count")));
			setContent(cursor.getString(cursor
					.getColumnIndex("content")));
			setUID(cursor.getString(cursor
					.getColumnIndex("uid")));
		} else {
			// A new log takes the next free served value: the highest stored served plus one, or 1
			// when the table is empty. With served values 3 and 7 stored, the new log gets 8.
			Cursor c = getContext().getContentResolver().query(
					getTable().getContentUri(),
					new String[] { "served" }, null, null,
					"served DESC");
			// Starts at 1 because 0 means already read or not served, as set by resetServed and
			// clearExpired.
			int lowestFreeServed = 1;
			try {
				c.moveToFirst();
				// moveToFirst on an empty cursor leaves it after the last row, so this check
				// covers an empty table.
				if (!c.isAfterLast()) {
					lowestFreeServed = c.getInt(c
							.getColumnIndex("served")) + 1;
				}
			} finally {
				c.close();
			}

			// New object
			setTitle("");
			setSubtitle("");
			setMessage("");
			setURL("");
			setReceived(0);
			setExpire(0);
			setServed(String.valueOf(lowestFreeServed));
			setType("");
			setCount("");
			setContent("");
			setUID("");
		}
		// The parent init runs last, so it sees the fields set on either branch.
		super.init();
	}

	/**
	 * Compute if content is not yet saved in file. If it is then copy archive
	 * content file to database and remove that entry from the file
	 * */
	public void computeRead() {
		// The read file holds, per UID, a "1" marker plus optional "_content" and
		// "_content_merged" entries written by saveRead; this call moves them into the database
		// and removes them from the file.
		Properties properties = getReadFileProperties();

        // Remove the "read" entry
        properties.remove(getUID());
		
		String content = properties
				.getProperty(getUID() + "_content");
		// Full content is applied before merged content, so a merge written for the same UID is
		// laid over the new full content and not lost.
		if (content != null) {
			setContent(content);
			properties.remove(getUID() + "_content");
		}

		content = properties
				.getProperty(getUID() + "_content_merged");
		if (content != null) {
			mergeContent(content);
			properties.remove(getUID() + "_content_merged");
		}

		// resetServed saves the object only when served changes, so an already read log is saved
		// here directly; the file is rewritten only after that save.
		if (getServed() != 0) {
			resetServed();
		} else {
			save();
		}

		saveReadFileProperties(properties);
	}

	/**
	 * @return the content
	 * */
	public String getContent() {
		return getString("content", "");
	}

	/**
	 * @return the expiration time
	 * */
	public long getExpire() {
		return getLong("expire", 0);
	}

	/**
	 * @return the message
	 * */
	public String getMessage() {
		return getString("message", "");
	}

	/**
	 * @return the identifier for notification
	 * */
	public int getServed() {
		return getInt("served", 0);
	}

	/**
	 * @return the reception time
	 * */
	public long getReceived() {
		return getLong("received", 0);
	}

	/**
	 * @return the title
	 * */
	public String getTitle() {
		return getString("title", "");
	}

	/**
	 * @return the type
	 * */
	public String getType() {
		return getString("type", "");
	}

	/**
	 * @return the id
	 * */
	public String getUID() {
		return getString("uid", "");
	}

	/**
	 * @return the url
	 * */
	public String getURL() {
		return getString("url", "");
	}

	/** @return if the message have been read */
	public boolean isRead() {
		Properties properties = getReadFileProperties();
		// An empty UID never counts as read, even if the read file holds an empty key.
		return !getUID().equals("")
				&& properties.getProperty(getUID()) != null;
	}
	
	/**
	 * Merge new content with old one
	 * 
	 * @param newContent
	 * 			Content to merge
	 * */
	public void mergeContent(String newContent) {
		String oldContent = getContent();
		// With no old content there is nothing to merge into, so the new content is dropped, not
		// stored as is.
		if (oldContent == null || oldContent.equals("")) {
			return;
		}
		try {
			// Parse old content if available
			JSONObject jsonContent;
			jsonContent = new JSONObject(oldContent);

			// Parse new one
			JSONObject jsonNewContent = new JSONObject(newContent);

			// Copy every key of the new content into the old one
			Iterator<?> iterator = jsonNewContent.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				// Keys in the new content replace the same keys in the old one; values are stored
				// as strings through getString. Old {"a":1,"b":2} merged with {"b":"3"} gives a=1,
				// b="3".
				jsonContent.put(key, jsonNewContent.getString(key));
			}

			setContent(jsonContent.toString());
		} catch (JSONException e) {
			// On invalid JSON in either content the stored content is left unchanged.
			e("Fail to parse content as JSON string", e);
		}
	}

	/**
	 * Reset served to 0 in order to inform notifier that reply is already read
	 * 
	 * @return if the update worked fine
	 * */
	public boolean resetServed() {
		// Only saves when served changes, so calling it on an already read log makes no database
		// write and reports success.
		if (getServed() != 0) {
			setServed("0");
			return save();
		}
		return true;
	}

	/**
	 * Save only the read status of the notification (message)
	 * 
	 * @param uid
	 *            UID to store for notification
	 * @param content
	 *            Content of the communication
	 * @param contentMerged
	 * 			  Content to merge into the existing one
	 * */
	public void saveRead(String uid, String content, String contentMerged) {
		Properties properties = getReadFileProperties();
		// Only the UID key is needed for isRead; the content entries are consumed later by
		// computeRead.
		properties.setProperty(uid, "1");
		if (content != null) {
			properties.setProperty(uid + "_content", content);
		}
		if (contentMerged != null) {
			properties.setProperty(uid + "_content_merged", contentMerged);
		}
		saveReadFileProperties(properties);
	}

	/**
	 * @param content
	 *            the content
	 * */
	public void setContent(String content) {
		set("content", content);
	}

	/**
	 * @param count
	 * 			  the count
	 * */
	public void setCount(String count) {
		set("count", count);
	}

	/**
	 * @param expire
	 *            the expiration time
	 * */
	public void setExpire(long expire) {
		set("expire", String.valueOf(expire));
	}

	/**
	 * @param message
	 *            message sent
	 * */
	public void setMessage(String message) {
		set("message", message);
	}

	/**
	 * @param received
	 *            the reception time
	 * */
	public void setReceived(long received) {
		set("received", String.valueOf(received));
	}

	/**
	 * @param served
	 *            the identifier for notification
	 * */
	public void setServed(String served) {
		set("served", served);
	}

	/**
	 * @param subtitle
	 *            Short description
	 * */
	public void setSubtitle(String subtitle) {
		set("subtitle", subtitle);
	}

	/**
	 * @param title
	 *            Short description
	 * */
	public void setTitle(String title) {
		set("title", title);
	}

	/**
	 * @param type
	 *            Type of the message
	 * */
	public void setType(String type) {
		set("type", type);
	}

	/**
	 * @param id
	 *            message id
	 * */
	public void setUID(String id) {
		set("uid", id);
	}

	/**
	 * @param url
	 *            Link of the message
	 * */
	public void setURL(String url) {
		set("url", url);
	}

	/**
	 * Save only the content into the database
	 * 
	 * @param content
	 *            notification data
	 * @return if the update worked fine
	 * */
	public boolean updateContent(String content) {
		setContent(content);
		return save();
	}

	/** Clean the log file */
	public static void cleanLog() {
		File fileName = getLogFile(true);
		if (fileName != null) {
			// A null file means no context or no existing log file, so there is nothing to delete.
			fileName.delete();
		}
	}

	/**
	 * Send a message to the debug log
	 * 
	 * @param msg
	 *            Message to send
	 * @return the result of the Android log call, 0 if not sent
	 * */
	public static int d(String msg) {
		logIt(DEBUG, formatMessage(msg));
		// The file log is written whatever DEBUGLOG says; DEBUGLOG only gates the Android log, and
		// 0 is returned when skipped.
		return DEBUGLOG ? android.util.Log.d(TAG, formatMessage(msg)) : 0;
	}

	/**
	 * Send a message and throwable to the debug log
	 * 
	 * @param msg
	 *            Message to send
	 * @param tr
	 *            Throwable to print
	 * @return the result of the Android log call, 0 if not sent
	 * */
	public static int d(String msg, Throwable tr) {
		logIt(DEBUG, formatMessage(msg), tr);
		return DEBUGLOG ? android.util.Log.d(TAG, formatMessage(msg), tr) : 0;
	}

	/**
	 * Send a message to the error log
	 * 
	 * @param msg
	 *            Message to send
	 * @return the result of the Android log call
	 * */
	public static int e(String msg) {
		String message = formatMessage(msg);
		logIt(ERROR, message);
		return android.util.Log.e(TAG, message);
	}

	/**
	 * Send a message and throwable to the error log
	 * 
	 * @param msg
	 *            Message to send
	 * @param tr
	 *            Throwable to print
	 * @return the result of the Android log call
	 * */
	public static int e(String msg, Throwable tr) {
		String message = formatMessage(msg);
		logIt(ERROR, message, tr);
		return android.util.Log.e(TAG, message, tr);
	}

	/**
	 * @param shouldExist
	 *            Say if null should be returned when the file does not exist
	 * @return the log file (null if the context is not available or the file
	 *         does not exist and shouldExist is true)
	 * */
	public static File getLogFile(boolean shouldExist) {
		File fileName;
		Context context = DownloadService.getContext();
		if (context == null) {
			android.util.Log.e(TAG,
					"Log[getLogFile]: Fail to retreive the context from the service");
			fileName = null;
		} else {
			fileName = new File(context.getFilesDir(), "logfile.log");
			// With shouldExist false the File is returned even if absent, so logIt can create it
			// by appending.
			if (!fileName.exists() && shouldExist) {
				Log.v("Logfile does not exist");
				fileName = null;
			}
		}
		return fileName;
	}

	/**
	 * Send a message to the verbose log
	 * 
	 * @param msg
	 *            Message to send
	 * @return the result of the Android log call
	 * */
	public static int v(String msg) {
		String message = formatMessage(msg);
		logIt(VERBOSE, message);
		return android.util.Log.v(TAG, message);
	}

	/**
	 * Send a message and throwable to the verbose log
	 * 
	 * @param msg
	 *            Message to send
	 * @param tr
	 *            Throwable to print
	 * @return the result of the Android log call
	 * */
	public static int v(String msg, Throwable tr) {
		String message = formatMessage(msg);
		logIt(VERBOSE, message, tr);
		return android.util.Log.v(TAG, message, tr);
	}

	/**
	 * Send a message to the warning log
	 * 
	 * @param msg
	 *            Message to send
	 * @return the result of the Android log call
	 * */
	public static int w(String msg) {
		String message = formatMessage(msg);
		logIt(WARNING, message);
		return android.util.Log.w(TAG, message);
	}

	/**
	 * Send a message and throwable to the warning log
	 * 
	 * @param msg
	 *            Message to send
	 * @param tr
	 *            Throwable to print
	 * @return the result of the Android log call
	 * */
	public static int w(String msg, Throwable tr) {
		String message = formatMessage(msg);
		logIt(WARNING, message, tr);
		return android.util.Log.w(TAG, message, tr);
	}

	/**
	 * Format a message before log it
	 * 
	 * @param msg
	 *            Message to send
	 * @return the formated message
	 * */
	private static String formatMessage(String msg) {
		// Index 4 skips getStackTrace, formatMessage, the public d/e/v/w method and, in the usual
		// path, reaches its caller. The check avoids an out of range index on a shallow stack.
		if (Thread.currentThread().getStackTrace().length > 4) {
			String className = Thread.currentThread().getStackTrace()[4]
					.getClassName();
			// Keeps only the simple class name: "a.b.Foo" becomes "Foo".
			className = className.substring(className.lastIndexOf(".") + 1);
			String function = Thread.currentThread().getStackTrace()[4]
					.getMethodName();
			int line = Thread.currentThread().getStackTrace()[4]
					.getLineNumber();
			// Example result: "Foo.bar[42]:\n\tmessage".
			msg = className + "." + function + "[" + line + "]:\n\t" + msg;
		}
		return msg;
	}

	/** @return the Properties of the read file */
	private Properties getReadFileProperties() {
		File f = new File(getContext().getFilesDir(), "readfile");
		Properties properties = new Properties();
		if (f.exists()) {
			InputStream stream;
			try {
				stream = new BufferedInputStream(new FileInputStream(f));
				properties.load(stream);
				stream.close();
			} catch (FileNotFoundException e) {
				Log.e("Fail to open lang file.", e);
			} catch (IOException e) {
				Log.e("Fail to open lang file.", e);
			}
		}
		return properties;
	}

	/**
	 * Send the log message to the file and on Toast if debug is 'D'
	 * 
	 * @param debugType
	 *            Type of debug (Error, Warning...)
	 * @param msg
	 *            Message to send
	 * */
	private static void logIt(String debugType, String msg) {
		Context context = DownloadService.getContext();
		// Without a context nothing can be read or written, so the message goes only to the
		// Android error log.
		if (context == null || msg == null) {
			android.util.Log.e(TAG,
					"Log[logIt]: Fail to retreive the context from the service");
			return;
		} else if (debug == null) {
			// The debug preference is read once and cached in a static field; later changes to
			// prefDebug are not seen until the process restarts.
			Preferences mPrefs = new Preferences(context);
			debug = mPrefs.getBoolean("prefDebug", false);
		}

		if (debug != null && debug) {
			// Reference comparison works because callers pass the DEBUG constant itself.
			if (debugType == DEBUG) {
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}

			// Adding Date at the very beginning
			Time now = new Time();
			now.setToNow();

			// Build the log line
			msg = debugType + "/" + context.getString(R.string.app_version)
					+ "/" + now.format("%F %T") + "/" + TAG + ": " + msg + "\n";

			// getLogFile(false) is used so the file is created on first write instead of being
			// refused.
			File fileName = getLogFile(false);

			if (fileName == null) {
				Toast.makeText(context, "Fail to get filename",
						Toast.LENGTH_LONG).show();
			} else {
				// Append a message to the file
				try {
					// Append mode keeps earlier entries; cleanLog is the only place the file is
					// removed.
					FileOutputStream fos = new FileOutputStream(fileName, true);
					fos.write(msg.getBytes());
					fos.close();
				} catch (FileNotFoundException e) {
					Toast.makeText(context,
							"Fail to create log: " + e.getMessage(),
							Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					Toast.makeText(context,
							"Fail to write log: " + e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (debug == null) {
			android.util.Log.e(TAG, "Log[logIt]: Fail to get debug object.");
		}
	}

	/**
	 * Send the log message and throwable to the file and display it on toast if
	 * debug is 'D'
	 * 
	 * @param debug
	 *            Type of debug (Error, Warning...)
	 * @param msg
	 *            Message to send
	 * @param tb
	 *            Throwable to print
	 * */
	private static void logIt(String debug, String msg, Throwable tb) {
		// The throwable message and every stack frame are added to the text before the plain logIt
		// writes it.
		msg += "\n" + tb.getMessage();
		StackTraceElement[] stackTrace = tb.getStackTrace();
		for (int i = 0; i < stackTrace.length; i++) {
			msg += "\n\t" + stackTrace[i].getFileName() + ": "
					+ stackTrace[i].getLineNumber() + ": "
					+ stackTrace[i].toString();
		}
		logIt(debug, msg);
	}

	/**
	 * Save the Properties into the read file
	 * 
	 * @param properties
	 *            Properties of the read file
	 * */
	private void saveReadFileProperties(Properties properties) {
		File f = new File(getContext().getFilesDir(), "readfile");
		try {
			// Properties.store rewrites the whole file with the current set, so entries removed
			// from properties are removed from the file.
			properties.store(new FileOutputStream(f), null);
		} catch (IOException e) {
			e("Fail to create the read file", e);
		}
	}
}
