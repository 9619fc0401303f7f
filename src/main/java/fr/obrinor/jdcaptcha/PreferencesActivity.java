/*
 * Runs the preferences screen: it keeps dependent preference items enabled or disabled to match
 * the switch each one depends on, and starts background requests to save or restore preferences or
 * to send the log file. Menu actions and turning debug off run PreferencesAction, which fills a
 * Bundle with an action code and the response codes to report, then passes it to sendService.
 * onResume registers onParseResponse, which closes the progress dialog and shows an error for
 * unexpected codes. The static helpers do save and restore without a visible activity through
 * PreferencesActionBackground, and SendLogService performs the log upload and picks the response
 * code to return.
 */
package fr.obrinor.jdcaptcha;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalnovik.common.FragmentActivity;
import com.dalnovik.ui.ItemPreference;
import com.dalnovik.ui.PreferenceCategory;

import java.io.File;

import org.json.JSONObject;

public class PreferencesActivity extends com.dalnovik.common.FragmentActivity {
	public static final String SERVICE_ID = "Preferences";
	public static final String DEVICE_ID = "deviceID";
	private static final String RESTORE = "restore";
	private static final String SAVE = "save";
	private static final String SEND_LOG = "sendLog";
	private static final int RESPONSE_FAIL = 100;
	private static final int RESPONSE_NOTREGISTERED = 101;
	private static final int RESPONSE_RESTORE = 102;
	private static final int RESPONSE_SAVE = 103;
	private static final int RESPONSE_SENT = 104;

	/**
	 * Set in onCreate and returned by getInstance, so it stays null until the first onCreate has
	 * run.
	 */
	private static PreferencesActivity instance = null;

	private Preferences preferences;
	private Config config;

	/**
	 * Sets each item's first enabled state from stored values when the categories initialise; the
	 * same rules are applied again on change in preferenceChangeListener, so both places must stay
	 * in step. The debug item is enabled by the config flag or when prefDebug is already on.
	 */
	PreferenceCategory.OnInitListener onInitListener = new PreferenceCategory.OnInitListener() {
		public void onInitListener(ItemPreference v) {
			switch (v.getId()) {
			case R.id.prefSecondTimeout:
			case R.id.prefVibratorSelect1:
			case R.id.prefSoundSelect1:
			case R.id.prefLightSelect1:
				v.setEnabled(preferences.getBoolean("prefSecondNotification", false));
				break;
			case R.id.prefLogsDays:
				v.setEnabled(preferences.getBoolean("prefLogsClean", false));
				break;
			case R.id.prefLandscapeKeyboard:
			case R.id.prefPortraitKeyboard:
				v.setEnabled(preferences.getBoolean("prefNumericKeyboard", false));
				break;
			case R.id.prefDebug:
				v.setEnabled(config.getKeyAsBoolean("debug", false) || preferences.getBoolean("prefDebug", false));
				break;
			}
		}
	};

	/**
	 * A null deviceID leaves id null, so doInBackground adds no "parameters" bundle to the
	 * request.
	 */
	public static void restoreExecute(Context context, Integer deviceID) {
		String id = null;

		if (deviceID != null)
			id = deviceID.toString();
		new PreferencesActionBackground(context).execute(new String[] { RESTORE, id });
	}

	public static void saveExecute(Context context) {
		new PreferencesActionBackground(context).execute(new String[] { SAVE });
	}

	public static PreferencesActivity getInstance() {
		return (instance);
	}

	/**
	 * Nothing happens when getLogFile(true) returns null, so no progress dialog is left open
	 * without a task.
	 */
	private void sendLog() {
		if (Log.getLogFile(true) != null) {
			showProgressDialog(R.string.loading);
			new PreferencesAction().execute(new String[] { SEND_LOG });
		}
	}

	@Override
	public void initUI() {
		LinearLayout parent;

		parent = (LinearLayout) findViewById(R.id.preferencesRoot);
		// Every direct child of preferencesRoot is cast to PreferenceCategory; any other view type
		// there would throw ClassCastException.
		for (int i = 0; i < parent.getChildCount(); i++) {
			((PreferenceCategory) parent.getChildAt(i)).setOnInitListener(onInitListener);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setServiceID(SERVICE_ID, true, false);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		// Both objects must exist before any listener fires, because the init and change listeners
		// read them.
		config = new Config(context, "config");
		preferences = new Preferences(context);
		preferences.registerChangeListener(preferenceChangeListener);
		setTitle(Utilities.getString(context, R.string.preferences));
		setContentView(R.layout.spreferences);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.preferences_menu, menu);
		return (true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.save_preferences:
			showProgressDialog(R.string.loading);
			new PreferencesAction().execute(new String[] { SAVE });
			break;
		case R.id.restore_preferences:
			showProgressDialog(R.string.loading);
			new PreferencesAction().execute(new String[] { RESTORE });
			break;
		default:
			b = super.onOptionsItemSelected(item);
			break;
		}
		return (b);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setInstance(this);
		// Runs on every return to the foreground, so the response handler is bound to the current
		// activity even after the activity is recreated.
		setOnParseResponse(onParseResponse);
	}

	@Override
	protected void reloadAll() {
		JdCaptcha.reloadMain();
	}

	FragmentActivity.OnParseResponse onParseResponse = new FragmentActivity.OnParseResponse() {
		public void parseResponse(Bundle params) {
			dismissProgressDialog();
			// The success codes only close the dialog. Any other value, including RESPONSE_FAIL
			// (100) or 0 when "response" is absent, falls to default and shows the undefined
			// error.
			switch (params.getInt("response")) {
			case RESPONSE_NOTREGISTERED:
				showErrorDialog(null, R.string.unregistered_error, R.string.contact_url, null, null);
				break;
			case RESPONSE_RESTORE:
			case RESPONSE_SAVE:
			case RESPONSE_SENT:
				break;
			default:
				showErrorDialog(null, R.string.undefined_error, R.string.contact_url, null, null);
				break;
			}
		}
	};

	Preferences.OnChangeListener preferenceChangeListener = new Preferences.OnChangeListener() {
		public void onChangeListener(Preferences preferences, String key) {
			View root = findViewById(R.id.preferencesRoot);

			if (root != null) {
				// Changing tab visibility reloads the main screen at once when prefRefreshLive is
				// on; otherwise only a toast is shown.
				if (key.equals("prefLogsTab") || key.equals("prefFilesTubeTab") || key.equals("prefSchedulerTab")
						|| key.equals("prefControllerTab")) {
					if (preferences.getBoolean("prefRefreshLive", false))
						reloadAll();
					else
						Toast.makeText(context, Utilities.getString(context, R.string.language_close), Toast.LENGTH_SHORT).show();
				}
				if (key.equals("prefSecondNotification")) {
					if (preferences.getBoolean("prefSecondNotification", false)) {
						root.findViewById(R.id.prefSecondTimeout).setEnabled(true);
						root.findViewById(R.id.prefVibratorSelect1).setEnabled(true);
						root.findViewById(R.id.prefSoundSelect1).setEnabled(true);
						root.findViewById(R.id.prefLightSelect1).setEnabled(true);
					} else {
						root.findViewById(R.id.prefSecondTimeout).setEnabled(false);
						root.findViewById(R.id.prefVibratorSelect1).setEnabled(false);
						root.findViewById(R.id.prefSoundSelect1).setEnabled(false);
						root.findViewById(R.id.prefLightSelect1).setEnabled(false);
					}
				}
				if (key.equals("prefLogsClean")) {
					if (preferences.getBoolean("prefLogsClean", false))
						root.findViewById(R.id.prefLogsDays).setEnabled(true);
					else
						root.findViewById(R.id.prefLogsDays).setEnabled(false);
				}
				if (key.equals("prefDebug")) {
					// Switching debug off starts a log upload through sendLog; switching it on
					// does nothing here.
					if (preferences.getBoolean("prefDebug", false) == false)
						sendLog();
				}
				if (key.equals("prefNumericKeyboard")) {
					if (preferences.getBoolean("prefNumericKeyboard", false)) {
						root.findViewById(R.id.prefLandscapeKeyboard).setEnabled(true);
						root.findViewById(R.id.prefPortraitKeyboard).setEnabled(true);
					} else {
						root.findViewById(R.id.prefLandscapeKeyboard).setEnabled(false);
						root.findViewById(R.id.prefPortraitKeyboard).setEnabled(false);
					}
				}
			}
			// Sits outside the root null check, so the language cache is cleared even when the
			// preference layout is not shown.
			if (key.equals("prefLanguage")) {
				Utilities.langDelete(context);
				Toast.makeText(context, Utilities.getString(context, R.string.language_close), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Being static, it holds only the Context it is given and no activity. It has no
	 * onPostExecute, so a failure is only logged and never shown to the user.
	 */
	private static class PreferencesActionBackground extends AsyncTask<String, Void, Integer> {
		private static final int STATUS_FAIL = 2;
		private static final int STATUS_OK = 1;
		private Context context;

		public PreferencesActionBackground(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(String... argv) {
			Bundle params = new Bundle();
			Integer ret = STATUS_OK;

			// An empty argument array is logged and returns STATUS_FAIL without contacting the
			// service.
			if (argv.length == 0) {
				Log.e("PreferencesActivity[PreferencesActionBackground:doInBackground]: Missing argument");
				ret = STATUS_FAIL;
			} else {
				if (argv[0].equals(RESTORE)) {
					params.putInt("action", 113);
					params.putInt("responseOK", RESPONSE_RESTORE);
				} else if (argv[0].equals(SAVE)) {
					params.putInt("action", 114);
					params.putInt("responseOK", RESPONSE_SAVE);
				} else {
					Log.e("PreferencesActivity[PreferencesActionBackground:doInBackground]: Invalid argument: " + argv[0]);
					return (STATUS_FAIL);
				}
				params.putInt("responseFail", RESPONSE_FAIL);
				params.putInt("responseNotRegistered", RESPONSE_NOTREGISTERED);
				// The device ID is optional: it is sent only when a second argument is present and
				// non-null.
				if (argv.length > 1) {
					if (argv[1] != null) {
						Bundle param = new Bundle();

						param.putString(DEVICE_ID, argv[1]);
						params.putBundle("parameters", param);
					}
				}
				if (sendService(context, 200, params) == false)
					ret = STATUS_FAIL;
			}
			return (ret);
		}
	}

	/**
	 * Inner class, so it uses the activity's sendService, progress dialog and error dialog, and
	 * tags the request with caller 0.
	 */
	private class PreferencesAction extends AsyncTask<String, Void, Integer> {
		private static final int STATUS_FAIL = 2;
		private static final int STATUS_OK = 1;

		@Override
		protected Integer doInBackground(String... argv) {
			Bundle params = new Bundle();
			Integer ret = STATUS_OK;

			if (argv.length == 0) {
				Log.e("PreferencesActivity[PreferencesAction:doInBackground]: Missing argument");
				ret = STATUS_FAIL;
			} else {
				if (argv[0].equals(RESTORE)) {
					params.putInt("action", 113);
					params.putInt("responseOK", RESPONSE_RESTORE);
				} else if (argv[0].equals(SAVE)) {
					params.putInt("action", 114);
					params.putInt("responseOK", RESPONSE_SAVE);
				} else if (argv[0].equals(SEND_LOG)) {
					params.putInt("action", 116);
					params.putInt("responseOK", RESPONSE_SENT);
				} else {
					Log.e("PreferencesActivity[PreferencesAction:doInBackground]: Invalid argument: " + argv[0]);
					return (STATUS_FAIL);
				}
				params.putInt("caller", 0);
				params.putInt("responseFail", RESPONSE_FAIL);
				params.putInt("responseNotRegistered", RESPONSE_NOTREGISTERED);
				if (sendService(200, params) == false)
					ret = STATUS_FAIL;
			}
			return (ret);
		}

		@Override
		protected void onPostExecute(Integer ret) {
			// Only failure to send is handled here; on success the progress dialog stays open
			// until onParseResponse closes it.
			if (ret == STATUS_FAIL) {
				dismissProgressDialog();
				showErrorDialog(null, R.string.internal_error, R.string.contact_url, null, null);
			}
		}
	}

	/**
	 * Service-side task for the log upload: it reads responseFail, responseOK and caller from the
	 * request bundle and returns one of them as "response" through parseParameters.
	 */
	public static class SendLogService extends DownloadService.ServiceTask {
		private int caller;
		private int actionResponse;

		@Override
		protected Integer doInBackground(Bundle... params) {
			Integer ret = super.doInBackground(params);

			// Continues only when the superclass returns 101; any other result becomes 102.
			// actionResponse starts as responseFail, so a server check or upload that fails still
			// reports the failure code.
			if (ret == 101) {
				actionResponse = params[0].getInt("responseFail");
				caller = params[0].getInt("caller");
				ret = 102;
				if (checkServer(false)) {
					JSONObject json;
					File file = Log.getLogFile(true);

					json = serverGetJSON("sendLog", file);
					// Only a status of 103 clears the log and switches the reported response to
					// responseOK; any other status is returned unchanged.
					if ((ret = checkStatus(json)) == 103) {
						Log.cleanLog();
						actionResponse = params[0].getInt("responseOK");
					}
				}
			} else
				ret = 102;
			return (ret);
		}

		@Override
		protected Bundle parseParameters() {
			// Adds the chosen response code and the caller to the result bundle, unless the
			// superclass returned null.
			Bundle params = super.parseParameters();

			if (params != null) {
				params.putInt("response", actionResponse);
				params.putInt("caller", caller);
			}
			return (params);
		}
	}
}
