/*
 * Wraps the app's default SharedPreferences with typed getters and setters, a key-to-title lookup,
 * and a JSON export and import of every stored value. Building an instance first moves three
 * legacy keys to their newer names. Ints are stored as strings and booleans as booleans, so
 * getInt, setInt, getBoolean and exists all rely on that split. Changes reach a single registered
 * OnChangeListener through an internal SharedPreferences listener. The two nested background tasks
 * move preferences to and from a server: one sends the output of save(), the other passes a
 * fetched string to restore().
 */
package fr.obrinor.jdcaptcha;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dalnovik.common.Notification;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Preferences
{
	/**
	 * Receives this wrapper and the changed key for any change in the default preferences, once
	 * registerChangeListener has been called.
	 */
	public interface OnChangeListener
	{
		public void onChangeListener(Preferences preferences, String key);
	}

	public static final String PORTRAIT = "portrait";
	public static final String LANDSCAPE = "landscape";
	public static final String ALL = "all";

	/**
	 * AUTO is the stored value that isAuto tests for.
	 */
	public static final String AUTO = "auto";
	public static final String BUILTIN = "builtin";
	public static final String BROWSER = "browser";

	public static final String CAPTCHA = "captcha";
	public static final String POPUP = "popup";
	public static final String NONE = "none";
	public static final String OTHERS = "others";

	/**
	 * Keys under which values live in SharedPreferences; the int constants mixed in among them are
	 * plain values, not keys.
	 */
	public static final String ANONYMOUS_INTRO = "prefAnonymousIntro";
	public static final String CAPTCHA_SOLVER = "prefCaptchaSolver";
	public static final String CONTROLLER_MOBILE_REFRESH = "prefControllerMobileRefresh";
	public static final String CONTROLLER_TAB = "prefControllerTab";
	public static final String CONTROLLER_WIFI_REFRESH = "prefControllerWifiRefresh";
	public static final String DATA_TIMEOUT = "prefDataTimeout";
	public static final String DEBUG = "prefDebug";
	public static final String DEVICE_ID = "prefDeviceId";
	public static final String FILESTUBE_SITE_ = "prefFilesTubeSite";
	public static final String FILESTUBE_SITES = "prefFilesTubeSites";
	public static final String FILESTUBE_SIZE_FROM = "prefFilesTubesSizeFrom";
	public static final String FILESTUBE_SIZE_TO = "prefFilesTubesSizeTo";
	public static final String FILESTUBE_SORT = "prefFilesTubeSort";
	public static final String FILESTUBE_TAB = "prefFilesTubeTab";
	public static final String FILESTUBE_TYPE = "prefFilesTubeType";
	public static final String FULLSCREEN = "prefFullScreen";
	public static final String HEADER_SHOW = "prefHeaderShow";
	public static final int KEYPAD_1_TOP = 4;
	public static final int KEYPAD_7_TOP = 3;
	public static final String LANDSCAPE_KEYBOARD = "prefLandscapeKeyboard";
	public static final String LANGUAGE = "prefLanguage";
	public static final String LAST_VERSION = "prefLastVersion";
	public static final String LIGHT_COLOR0 = "prefLightColor0";
	public static final String LIGHT_COLOR1 = "prefLightColor1";
	public static final String LIGHT_ON_OFF0 = "prefLightOnOff0";
	public static final String LIGHT_ON_OFF1 = "prefLightOnOff1";
	public static final String LIGHT_SELECT0 = "prefLightSelect0";
	public static final String LIGHT_SELECT1 = "prefLightSelect1";
	public static final String LOGS_CLEAN = "prefLogsClean";
	public static final String LOGS_DAYS = "prefLogsDays";
	public static final String LOGS_TAB = "prefLogsTab";
	public static final String NOTIFICATION_THEME = "prefNotificationTheme";
	public static final String NUMERIC_KEYBOARD = "prefNumericKeyboard";
	public static final String ORIENTATION = "prefScreenOrientation";
	public static final String OPEN_CAPTCHA_NOTIFICATION = "prefOpenCaptchaNotification";
	public static final String PORTRAIT_KEYBOARD = "prefPortraitKeyboard";
	public static final String REFRESH_LIVE = "prefRefreshLive";
	public static final String RINGTONE_0 = "prefRingtone0";
	public static final String RINGTONE_1 = "prefRingtone1";
	public static final String SECOND_NOTIFICATION = "prefSecondNotification";
	public static final String SECOND_TIMEOUT = "prefSecondTimeout";
	public static final String SCHEDULER_ENABLED = "prefSchedulerEnabled";
	public static final String SCHEDULER_TAB = "prefSchedulerTab";
	public static final String SCREEN_ON = "prefScreenOn";
	public static final String SCREEN_LOCK = "prefScreenLock";
	public static final String STARTUP = "prefStartUp";
	public static final String STARTUP_NOTIFICATION = "prefStartUpNotif";
	public static final String SOUND_SELECT0 = "prefSoundSelect0";
	public static final String SOUND_SELECT1 = "prefSoundSelect1";
	public static final String TABS_LANDSCAPE = "prefTabsLandscape";
	public static final String TABS_PORTRAIT = "prefTabsPortrait";
	public static final String TIMEOUT = "prefTimeout";
	public static final int ONE_LINE_KEYBOARD = 1;
	public static final int TWO_LINE_KEYBOARD = 2;
	public static final String VIBRATE_PATTERN0 = "prefVibratePattern0";
	public static final String VIBRATE_PATTERN1 = "prefVibratePattern1";
	public static final String VIBRATE_SELECT0 = "prefVibratorSelect0";
	public static final String VIBRATE_SELECT1 = "prefVibratorSelect1";
	public static final String WIFI_LOCK = "prefWiFiLock";

	/**
	 * Maps a key to a localized title through a chain of equals checks; any key not listed,
	 * DEVICE_ID or the FILESTUBE keys for instance, falls through to R.string.unknown. key must
	 * not be null because equals is called on it.
	 */
	public static String getKeyTitle(Context context, String key)
	{
		int stringId = R.string.unknown;
		int stringId2 = 0;

		if (key.equals(CAPTCHA_SOLVER))
			stringId = R.string.captcha_solver_title;
		else if (key.equals(CONTROLLER_MOBILE_REFRESH))
			stringId = R.string.controller_mobile_refresh;
		else if (key.equals(CONTROLLER_TAB))
		{
			// Tab keys use one shared template plus a second string: CONTROLLER_TAB sets both ids,
			// and the return line puts the controller text in place of "$s" in the tab title.
			stringId = R.string.pref_tab_title;
			stringId2 = R.string.controller;
		}
		else if (key.equals(CONTROLLER_WIFI_REFRESH))
			stringId = R.string.controller_wifi_refresh;
		else if (key.equals(DATA_TIMEOUT))
			stringId = R.string.data_timeout_title;
		else if (key.equals(DEBUG))
			stringId = R.string.debug_title;
		else if (key.equals(LANDSCAPE_KEYBOARD))
			stringId = R.string.landscape_keyboard_title;
		else if (key.equals(LANGUAGE))
			stringId = R.string.language_title;
		else if (key.equals(LIGHT_COLOR0))
			stringId = R.string.light_color_title0;
		else if (key.equals(LIGHT_COLOR1))
			stringId = R.string.light_color_title1;
		else if (key.equals(LIGHT_ON_OFF0))
			stringId = R.string.light_on_off_title0;
		else if (key.equals(LIGHT_ON_OFF1))
			stringId = R.string.light_on_off_title1;
		else if (key.equals(LIGHT_SELECT0) || key.equals(LIGHT_SELECT1))
			stringId = R.string.light_select_title;
		else if (key.equals(LOGS_CLEAN))
			stringId = R.string.logs_clean_title;
		else if (key.equals(LOGS_DAYS))
			stringId = R.string.logs_days_title;
		else if (key.equals(LOGS_TAB))
		{
			stringId = R.string.pref_tab_title;
			stringId2 = R.string.logs;
		}
		else if (key.equals(NOTIFICATION_THEME))
			stringId = R.string.notification_theme_title;
		else if (key.equals(NUMERIC_KEYBOARD))
			stringId = R.string.numeric_keyboard_title;
		else if (key.equals(OPEN_CAPTCHA_NOTIFICATION))
			stringId = R.string.open_captcha_notification_title;
		else if (key.equals(ORIENTATION))
			stringId = R.string.screen_orientation_title;
		else if (key.equals(PORTRAIT_KEYBOARD))
			stringId = R.string.portrait_keyboard_title;
		else if (key.equals(RINGTONE_0))
			stringId = R.string.ringtone_title0;
		else if (key.equals(RINGTONE_1))
			stringId = R.string.ringtone_title1;
		else if (key.equals(SCHEDULER_ENABLED))
			stringId = R.string.scheduler_enabled_title;
		else if (key.equals(SCHEDULER_TAB))
		{
			stringId = R.string.pref_tab_title;
			stringId2 = R.string.scheduler;
		}
		else if (key.equals(SCREEN_LOCK))
			stringId = R.string.screen_lock_title;
		else if (key.equals(SCREEN_ON))
			stringId = R.string.screen_on_title;
		else if (key.equals(SOUND_SELECT0) || key.equals(SOUND_SELECT1))
			stringId = R.string.ringtone_select_title;
		else if (key.equals(STARTUP))
			stringId = R.string.startup_title;
		else if (key.equals(STARTUP_NOTIFICATION))
			stringId = R.string.startup_notification_title;
		else if (key.equals(TIMEOUT))
			stringId = R.string.server_timeout_title;
		else if (key.equals(VIBRATE_SELECT0) || key.equals(VIBRATE_SELECT1))
			stringId = R.string.vibrator_select_title;
		else if (key.equals(VIBRATE_PATTERN0))
			stringId = R.string.vibrator_pattern_title0;
		else if (key.equals(VIBRATE_PATTERN1))
			stringId = R.string.vibrator_pattern_title1;
		else if (key.equals(WIFI_LOCK))
			stringId = R.string.wifi_lock_title;

		// stringId2 of zero marks the single-string case; String.replace matches "$s" literally,
		// not as a regex, and replaces every occurrence.
		return (stringId2 != 0) ? Utilities.getString(context, stringId).replace("$s", Utilities.getString(context, stringId2)) : Utilities.getString(context, stringId);
	}

	/**
	 * Only one outer callback is held; a later registerChangeListener replaces it.
	 */
	private OnChangeListener onChangeListener;

	private SharedPreferences preferences;

	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly, so an
	 * unreferenced inline listener could be collected and stop firing. Inside the anonymous class
	 * plain this is the listener itself, which is why thisThis is forwarded.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
		{
			if (onChangeListener != null)
				onChangeListener.onChangeListener(thisThis, key);
		}
	};

	/**
	 * Outer instance handed to OnChangeListener by the anonymous listener.
	 */
	private Preferences thisThis;

	public Preferences(Context context)
	{
		thisThis = this;

		// The default file is the same for any Context of the app, so the background tasks' own
		// instances read and write the same values as the UI.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Transition from old to new preference keys
		if (exists("prefVibratePattern"))
		{
			setString(VIBRATE_PATTERN0, getString("prefVibratePattern", "250.500.250.1000.250.500.250"));
			remove("prefVibratePattern");
		}

		if (exists("prefSound"))
		{
			// The old boolean becomes an index stored as a string: true gives "0", false gives
			// "-1".
			setInt(SOUND_SELECT0, getBoolean("prefSound", false) ? 0 : -1);
			remove("prefSound");
		}

		if (exists("prefLight"))
		{
			setInt(LIGHT_SELECT0, getBoolean("prefLight", false) ? 0 : -1);
			remove("prefLight");
		}
		// End transition
	}

	/**
	 * Covers string and boolean values. getString throws ClassCastException for a stored boolean,
	 * and the catch then reads it twice with opposite defaults: a missing key gives false || !true
	 * = false, a stored false gives false || !false = true, and a stored true gives true.
	 */
	public boolean exists(String key)
	{
		try
		{
			return (preferences.getString(key, null) != null);
		}
		catch (Exception e)
		{
			// Hack to check if the preference exists even though it is a checkbox
			return ((preferences.getBoolean(key, false)) || (!preferences.getBoolean(key, true)));
		}
	}

	public boolean getBoolean(String key, boolean defaultValue)
	{
		return preferences.getBoolean(key, defaultValue);
	}

	/**
	 * The default is formatted and parsed back, so a default of 5 becomes "5" and then 5. A stored
	 * string that is not a decimal integer makes Integer.valueOf throw NumberFormatException.
	 */
	public int getInt(String key, int defaultValue)
	{
		return Integer.valueOf(preferences.getString(key, String.valueOf(defaultValue)));
	}

	public String getString(String key, String defaultValue)
	{
		return preferences.getString(key, defaultValue);
	}

	/**
	 * Case-sensitive match against "auto"; the default applies only when the key is absent.
	 */
	public boolean isAuto(String key, String defaultValue)
	{
		return (preferences.getString(key, defaultValue).equals(AUTO));
	}

	/**
	 * Registers the internal listener with SharedPreferences and replaces any earlier callback;
	 * passing null silences forwarding.
	 */
	public void registerChangeListener(OnChangeListener onChangeListener)
	{
		preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

		this.onChangeListener = onChangeListener;
	}

	public void remove(String key)
	{
		SharedPreferences.Editor editor = preferences.edit();

		editor.remove(key);

		// commit writes synchronously before returning, and its boolean result is ignored. Each
		// setter and remove uses its own editor, so a listener sees one change per call.
		editor.commit();
	}

	/**
	 * The parameter shadows the preferences field, but the writes go through setBoolean and
	 * setString, which use the field. Returns false only when the whole string is not a JSON
	 * object, and then nothing is written. Once it parses, the result is true even if a key was
	 * skipped. Keys absent from the JSON keep their current values.
	 */
	public boolean restore(String preferences)
	{
		try
		{
			JSONObject preferencesJSON = new JSONObject(preferences);

			for (Iterator<?> iterator = preferencesJSON.keys(); iterator.hasNext();)
			{
				String key = (String) iterator.next();

				// Each value is tried as a boolean, then as a string, and the first type that does
				// not throw wins. Booleans come first so that true and false are stored with
				// putBoolean, matching how getBoolean and exists read them. Any other value, ints
				// and two-number values such as "120.480" too, is stored as its string.
				for (int i = 0; i < 2; i++)
				{
					try
					{
						switch (i)
						{
							case 0:
								setBoolean(key, preferencesJSON.getBoolean(key));
								break;
							default:
								setString(key, preferencesJSON.getString(key));
								break;
						}
						// Leaves the type loop after the first write that succeeds, so a boolean
						// key is not written a second time as a string.
						break;
					}
					catch (JSONException exception)
					{
						// Try next case of the switch
					}
				}
			}

			return true;
		}
		catch (JSONException e)
		{
			Log.e("Fail to restore the preferences string", e);

			return false;
		}
	}

	/**
	 * Turns every stored entry into one JSON object. Booleans stay JSON booleans and strings stay
	 * JSON strings, which is the form restore reads back. Returns null on JSONException, so
	 * callers get null rather than an exception.
	 */
	public String save()
	{
		try
		{
			JSONObject preferencesJSON = new JSONObject();

			Map<String, ?> preferencesMap = preferences.getAll();
			Set<String> keys = preferencesMap.keySet();

			for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();)
			{
				String key = (String) iterator.next();

				// putOpt skips a null value instead of adding the key.
				preferencesJSON.putOpt(key, preferencesMap.get(key));
			}

			return preferencesJSON.toString();
		}
		catch (JSONException e)
		{
			Log.e("Fail to create the preferences string", e);

			return null;
		}
	}

	public void setBoolean(String key, boolean value)
	{
		SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean(key, value);

		editor.commit();
	}

	public void setInt(String key, int value)
	{
		setString(key, String.valueOf(value));
	}

	public void setString(String key, String value)
	{
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString(key, value);

		editor.commit();
	}

	public void toggle(String key, boolean defaultValue)
	{
		setBoolean(key, !getBoolean(key, defaultValue));
	}

	public static class ServiceRestorePreferences extends DownloadService.ServiceTask
	{
		/**
		 * Set in doInBackground and copied into the result bundle by parseParameters as "response"
		 * and "caller".
		 */
		private int actionResponse;
		private int caller;

		@Override
		protected Integer doInBackground(Bundle... parameters)
		{
			super.doInBackground(parameters);

			// Starting status. checkStatus replaces it only when checkServer passes, so with no
			// server the task returns 102 with responseFail.
			int status = 102;

			actionResponse = parameters[0].getInt("responseFail");
			caller = parameters[0].getInt("caller");

			if (checkServer(false))
			{
				String deviceId = null;

				// The device id is optional and comes from a nested "parameters" bundle; when it
				// is absent, null is sent.
				if ((parameters.length > 0) && (parameters[0].getBundle("parameters").containsKey("deviceID")))
					deviceId = parameters[0].getBundle("parameters").getString("deviceID");

				JSONObject json = serverGetJSON("restorePreferences", deviceId);

				status = checkStatus(json);

				// The reply is read only when checkStatus gave 103. "OK" with a restore that
				// parses keeps 103 and picks responseOK. A failed restore or any other reply sets
				// 102, and "NOTREGISTERED" picks responseNotRegistered while anything else keeps
				// responseFail.
				if (status == 103)
					try
					{
						if ((json.has("response")) && json.getString("response").equals("OK"))
						{
							// A fresh instance writes to the same default preferences, and its
							// constructor runs the legacy migrations before restore writes the
							// fetched keys.
							Preferences preferences = new Preferences(getContext());

							if (preferences.restore(json.getString("preferences")))
							{
								status = 103;
								actionResponse = parameters[0].getInt("responseOK");
							}
							else
							{
								status = 102;
								actionResponse = parameters[0].getInt("responseFail");
							}
						}
						else
						{
							status = 102;

							if ((json.has("response")) && json.getString("response").equals("NOTREGISTERED"))
								actionResponse = parameters[0].getInt("responseNotRegistered");
						}
					}
					catch (JSONException e)
					{
						Log.e("Fail to parse JSON string", e);
					}
			}

			return status;
		}

		@Override
		protected void parseNoReturnParameters(Integer status)
		{
			// Posts the outcome as a notification, using the success text only when status is 103
			// and the error text otherwise.
			Notification notification = new Notification(getContext());

			String notificationTitle = Utilities.getString(getContext(), R.string.application_update);

			String notificationContent;

			if (status == 103)
				notificationContent = Utilities.getString(getContext(), R.string.the__have_been_successfuly_, new Object[] { Utilities.getString(getContext(), R.string.preferences), Utilities.getString(getContext(), R.string.restored) });
			else
				notificationContent = Utilities.getString(getContext(), R.string.error_happened_during_, new Object[] { Utilities.getString(getContext(), R.string.restoration), Utilities.getString(getContext(), R.string.preferences) });

			notification.setTitle(notificationTitle, notificationContent);
			notification.setContent(null);
			notification.setTag("background");
			notification.setID(Notification.RESTORE_PREFERENCES_ID);
			notification.setType("restore");
			notification.setURL(null);

			notification.send();
		}

		@Override
		protected Bundle parseParameters()
		{
			// Adds the chosen response code and the caller to the base bundle; a null from the
			// base is returned unchanged.
			Bundle parameters = super.parseParameters();

			if (parameters != null)
			{
				parameters.putInt("response", actionResponse);
				parameters.putInt("caller", caller);
			}

			return parameters;
		}
	}

	public static class ServiceSavePreferences extends DownloadService.ServiceTask
	{
		private int actionResponse;
		private int caller;

		@Override
		protected Integer doInBackground(Bundle... parameters)
		{
			super.doInBackground(parameters);

			int status = 102;

			actionResponse = parameters[0].getInt("responseFail");
			caller = parameters[0].getInt("caller");

			if (checkServer(false))
			{
				Preferences preferences = new Preferences(getContext());

				// The whole JSON export goes as the single argument to serverGetJSON, the slot the
				// restore task uses for the device id.
				JSONObject json = serverGetJSON("savePreferences", preferences.save());

				status = checkStatus(json);

				// "OK" selects responseOK and "NOTREGISTERED" selects responseNotRegistered.
				// Status keeps whatever checkStatus returned, and any other reply leaves
				// responseFail.
				if (status == 103)
					try
					{
						if ((json.has("response")) && json.getString("response").equals("OK"))
						{
							status = 103;
							actionResponse = parameters[0].getInt("responseOK");
						}
						else
							if ((json.has("response")) && json.getString("response").equals("NOTREGISTERED"))
								actionResponse = parameters[0].getInt("responseNotRegistered");
					}
					catch (JSONException e)
					{
						Log.e("Fail to parse JSON string", e);
					}
			}

			return status;
		}

		@Override
		protected Bundle parseParameters()
		{
			// Same bundle additions as the restore task, passing null through.
			Bundle parameters = super.parseParameters();

			if (parameters != null)
			{
				parameters.putInt("response", actionResponse);
				parameters.putInt("caller", caller);
			}

			return parameters;
		}
	}
}
