/*
 * Keeps named configuration rows, "config" and "anonymous", whose value column holds
 * comma-separated key=value pairs, and fetches or updates them from a server in a background task.
 * ServiceConfig picks a server call from the action in its "parameters" bundle. On an OK reply it
 * hands the JSON to the static update, which copies only that name's known keys into the row
 * through setKey and saves it. The chosen response code and caller are then added to the bundle
 * built by parseParameters.
 */
package fr.obrinor.jdcaptcha;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.dalnovik.common.DataBaseObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Config extends DataBaseObject {
	public static final int ACTION_GET_ANONYMOUS = 0;
	public static final int ACTION_GET_CONFIG = 1;
	public static final int ACTION_UPDATE_ANONYMOUS = 2;
	public static final int ACTION_UPDATE_CONFIG = 3;
	public static final String ACTION = "action";
	public static final String VALUES = "values";
	public static final String REGISTER_UID = "uid";
	public static final String REGISTER_DEVICE_ID = "device_id";
	public static final String REGISTER_DEVICE_DID = "device_did";
	public static final String REGISTER_USERNAME = "username";
	public static final String NAMES = "names";
	public static final String COMMUNITY_UPDATE = "community_update";
	public static final String LINKS_STACK= "links_stack";
	public static final String REGISTER = "register";
	public static final String ANONYMOUS_MAX = "max";
	public static final String ANONYMOUS_CREDITS = "credits";
	public static final String ANONYMOUS_SUBSCRIBED = "subscribed";
	public static final String ANONYMOUS_UID = "uid";
	public static final String ANONYMOUS_TITLE = "title";
	public final static String ANONYMOUS = "anonymous";
	/**
	 * Same string as ANONYMOUS, but used here as a key inside the "config" row rather than as a
	 * row name.
	 */
	public final static String CONFIG_ANONYMOUS = "anonymous";
	public final static String CONFIG_CAPTCHA = "captcha";
	public final static String CONFIG_OTHERS = "others";
	public final static String CONFIG_EMAIL = "email";
	public final static String CONFIG_DOWNLOAD = "download";
	public final static String CONFIG_COMMUNITY = "community";
	public final static String CONFIG_INVITATION = "invitation";
	public final static String CONFIG_PLUGIN = "plugin";
	public final static String CONFIG_USER = "user";
	public final static String CONFIG_CONTRIBUTOR = "contributor";
	public final static String CONFIG_ADMINISTRATOR = "administrator";
	public final static String CONFIG_ANONYMOUS_COMMUNITY = "anonymous_community";
	public final static String CONFIG_MY_COMMUNITY = "my_community";
	public final static String CONFIG_WAITING = "waiting";
	public final static String CONFIG = "config";
	public final static String CONFIG_DEBUG = "debug";
	private final static String FIELD_SEPARATOR = ",";
	/**
	 * Keys that update copies from server JSON into the "config" row; any other JSON field is
	 * ignored.
	 */
	private static final String[] configKeys = {
			CONFIG_ANONYMOUS,
			CONFIG_CAPTCHA,
			CONFIG_OTHERS,
			CONFIG_EMAIL,
			CONFIG_DOWNLOAD,
			CONFIG_COMMUNITY,
			CONFIG_INVITATION,
			CONFIG_PLUGIN,
			CONFIG_USER,
			CONFIG_CONTRIBUTOR,
			CONFIG_ADMINISTRATOR,
			CONFIG_ANONYMOUS_COMMUNITY,
			CONFIG_MY_COMMUNITY,
			CONFIG_WAITING
	};
	/**
	 * Keys copied into the "anonymous" row.
	 */
	private static final String[] anonymousKeys = {
			ANONYMOUS_CREDITS,
			ANONYMOUS_MAX,
			ANONYMOUS_SUBSCRIBED,
			ANONYMOUS_TITLE,
			ANONYMOUS_UID
	};

	private int position;
	private Cursor cursor;
	private String name = null;

	public static class ServiceConfig extends DownloadService.ServiceTask {
		private int actionResponse;
		private int caller;
		
		@Override
	    protected Integer doInBackground(Bundle... params) {
			Integer result;
			if (super.doInBackground(params).intValue() == 101) {
				result = 102;
				actionResponse = params[0].getInt("responseFail");
				caller = params[0].getInt("caller");
				Bundle parameters = params[0].getBundle("parameters");
				if (checkServer(false)) {
					JSONObject json = null;
					String name = null;
					switch (parameters.getInt(ACTION)) {
						case ACTION_GET_ANONYMOUS:
							name = ANONYMOUS;
							json = serverGetJSON("getAnonymous");
							break;
						case ACTION_GET_CONFIG:
							name = CONFIG;
							json = serverGetJSON("getConfig");
							break;
						case ACTION_UPDATE_ANONYMOUS:
							name = ANONYMOUS;
							json = serverGetJSON("updateAnonymous", parameters.getStringArray(NAMES), parameters.getStringArray(VALUES), null, null);
							break;
						case ACTION_UPDATE_CONFIG:
							name = CONFIG;
							json = serverGetJSON("updateConfig", parameters.getStringArray(NAMES), parameters.getStringArray(VALUES), null, null);
							break;
					}
					// For an unknown action, name and json stay null.
					result = checkStatus(json);
					// Only a successful server answer (103) is inspected further
					if (result == 103) {
						try {
							// A reply of OK whose update fails keeps result 103 but leaves
							// actionResponse at responseFail; NOTREGISTERED also keeps 103 and
							// only changes the response code.
							if (json.has("response") && json.getString("response").equals("OK")) {
								if (update(getContext(), name, json)) {
									result = 103;
									actionResponse = params[0].getInt("responseOK");
								}
							} else if (json.has("response") && json.getString("response").equals("NOTREGISTERED")) {
								actionResponse = params[0].getInt("responseNotRegistered");
							}
						} catch (JSONException e) {
							Log.e("Fail to parse JSON string", e);
						}
					}
				}
			} else {
				result = 102;
			}
			return result;
		}
		
		@Override
		protected Bundle parseParameters() {
			// response and caller are added only when the base class returns a bundle.
			Bundle parameters = super.parseParameters();
			if (parameters != null) {
				parameters.putInt("response", actionResponse);
				parameters.putInt("caller", caller);
			}
			return parameters;
		}
	}

	/**
	 * Loads the row by id; name stays null, so init falls back to an empty name.
	 */
	public Config(Context context, int id) {
		super(context);
		DataBase.ConfigTable ct = new DataBase.ConfigTable();
		setTable(ct, id);
	}
	
	/**
	 * Loads the row by its name column and keeps the name so init can still set it when no row is
	 * selected.
	 */
	public Config(Context context, String name) {
		super(context);
		DataBase.ConfigTable ct = new DataBase.ConfigTable();
		this.name = name;
		setTable(ct, "name", name);
	}

	@Override
	protected void init() {
		// Without a cursor row the object starts with the constructor's name and an empty value,
		// so setKey builds the value from scratch.
		if (cursor != null && position >= 0) {
			cursor.moveToPosition(position);
			setID(cursor.getInt(cursor.getColumnIndex("_id")));
			setName(cursor.getString(cursor.getColumnIndex("name")));
			setValue(cursor.getString(cursor.getColumnIndex("value")));
		} else {
			setName(name == null ? "" : name);
			setValue("");
		}
		super.init();
	}
	
	/**
	 * Returns null after logging for any name other than "config" or "anonymous".
	 */
	public String[] getKeys() {	
		String key = getName();
		String[] result = null;
		if (key.equals(CONFIG)) {
			result = configKeys;
		} else if (key.equals(ANONYMOUS)) {
			result = anonymousKeys;
		} else {
			Log.e("Invalid name: " + key);
		}
		return result;
	}
	
	public boolean getKeyAsBoolean(String key) {
		return getKeyAsBoolean(key, false);
	}

	public boolean getKeyAsBoolean(String key, boolean defaultValue) {
		String s = getKeyAsString(key);
		boolean result = defaultValue;
		if (s != null) {
			// Only "1" or "true" read as true, so "TRUE" or "yes" give false; only a missing key
			// gives the default.
			result = s.equals("1") || s.equals("true");
		}
		return result;
	}
	

	/**
	 * Splits on each call. With value "captcha=1,email=0" and key "email" the result is "0". A
	 * later duplicate key wins, "a=b=c" yields "b", and an empty key always gives null.
	 */
	public String getKeyAsString(String key) {
		String[] array = getValue().split(FIELD_SEPARATOR);
		String result = null;
		for (String field : array) {
			String[] array2 = field.split("=");
			if (array2[0].equals(key) && !key.equals("") && array2.length > 1) {
				result = array2[1];
			}
		}
		return result;
	}

	public String getName() {
		return getString("name", "");
	}

	public String getValue() {
		return getString("value", "");
	}

	/**
	 * Uses the same match as getKeyAsString, so "a=" counts as absent: split drops the trailing
	 * empty string and leaves one element.
	 */
	public boolean hasKey(String key) {
		String[] array = getValue().split(FIELD_SEPARATOR);
		String result = null;
		for (String field : array) {
			String[] array2 = field.split("=");
			if (array2[0].equals(key) && !key.equals("") && array2.length > 1) {
				result = array2[1];
			}
		}
		return result != null;
	}

	/**
	 * Booleans are stored as "1" or "0", which getKeyAsBoolean reads back as true or false.
	 */
	public void setKey(String key, boolean value) {
		setKey(key, value ? "1" : "0");
	}


	/**
	 * Rebuilds the whole string, replacing every matching pair and dropping empty fields. An empty
	 * value splits to one empty field, so setting email to 1 gives "email=1". Values holding ","
	 * or "=" read back split apart.
	 */
	public void setKey(String key, String value) {
		String[] array = getValue().split(FIELD_SEPARATOR);
		String result = "";
		boolean exist = false;
		for (String field : array) {
			String[] array2 = field.split("=");
			if (array2[0].equals(key)) {
				if (array2.length == 1) {
					array2 = new String[2];
					array2[0] = key;
				}
				array2[1] = value;
				exist = true;
			}
			if (!array2[0].equals("")) {
				if (!result.equals("")) {
					result += FIELD_SEPARATOR;
				}
				if (array2.length > 1) {
					result += array2[0] + "=" + array2[1];
				} else {
					result += array2[0];
				}
			}
		}
		if (!exist) {
			if (!result.equals("")) {
				result += FIELD_SEPARATOR;
			}
			result += key + "=" + value;
		}
		setValue(result);
	}

	public void setName(String name) {
		set("name", name);
	}

	public void setValue(String value) {
		set("value", value);
	}

	/**
	 * Unparsable JSON is logged and reported as false without touching the row.
	 */
	public static boolean update(Context context, String name, String json) {
		boolean result;
		try {
			result = update(context, name, new JSONObject(json));
		} catch (JSONException e) {
			Log.e("Fail to parse JSON string", e);
			result = false;
		}
		return result;
	}

	/**
	 * Loads or creates the row by name. json.getString turns numbers into text, so
	 * {"credits":5,"foo":1} on "anonymous" sets only credits=5. The result is whatever save
	 * returns.
	 */
	public static boolean update(Context context, String name, JSONObject json) {
		Config c = new Config(context, name);
		String[] keys = c.getKeys();
		boolean result;
		try {
			for (int i = 0; i < keys.length; i++) {
				if (json.has(keys[i])) {
					c.setKey(keys[i], json.getString(keys[i]));
				}
			}
			result = c.save();
		} catch (JSONException e) {
			Log.e("Fail to parse JSON string", e);
			result = false;
		}
		return result;
	}
}
