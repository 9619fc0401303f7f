/*
 * Base activity that applies screen, fullscreen and language preferences when it is created, shows
 * dialog fragments under one shared tag, and sends messages to a download service and a scheduler
 * service through Messengers. A subclass calls setServiceID with a return id; onResume then binds
 * the chosen services and onPause unbinds them. sendService stamps each bundle with fragment id -1
 * and that return id, then sends it to the bound service. Replies come back on two static
 * handlers, which hide the progress indicator on failure and pass successful download replies to
 * the registered OnParseResponse. The static context, preferences, instance and progressDialog
 * fields are shared by every instance, and the static error and progress paths need setInstance to
 * have run first.
 */
package com.dalnovik.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SpinnerAdapter;

import com.google.android.gcm.GCMRegistrar;
import com.dalnovik.scheduler.SchedulerService;

import fr.obrinor.jdcaptcha.DownloadService;
import fr.obrinor.jdcaptcha.Log;
import fr.obrinor.jdcaptcha.Preferences;
import fr.obrinor.jdcaptcha.R;
import fr.obrinor.jdcaptcha.Utilities;

import java.util.Locale;

public class FragmentDialogActivity extends android.support.v4.app.FragmentActivity {

	/**
	 * Registered through setOnParseResponse; downloadHandler calls it with the "parameters" bundle
	 * of a successful reply whose fragment id is negative.
	 */
	public interface OnParseResponse {
		void parseResponse(Bundle data);
	}

	/**
	 * Selector values for sendService; any other value sends nothing and returns false.
	 */
	public static final int DOWNLOAD = 200;

	public static final int SCHEDULER = 201;

	/**
	 * Set in onCreate to the application context and shared across instances, so static methods
	 * such as showErrorDialog can resolve strings.
	 */
	public static Context context;

	/**
	 * Rebuilt on every onCreate; getPreferences returns the most recent one.
	 */
	public static Preferences preferences;

	/**
	 * Key inside the "parameters" bundle: sendService writes -1, and downloadHandler forwards only
	 * negative values.
	 */
	public static final String FRAGMENT_ID = "fragmentID";

	/**
	 * One tag shared by every showDialog overload and by showErrorDialog, so each new dialog is
	 * registered under the same name.
	 */
	private static final String DIALOG_TAG = "dialog";

	/**
	 * Assigned only when the language preference differs from the current configuration's
	 * language.
	 */
	public static Locale locale = null;

	/**
	 * Static, so there is one listener per process and the last call to setOnParseResponse wins.
	 */
	private static OnParseResponse onParseResponse = null;

	/**
	 * Used only below API 11; null means no dialog, and showProgressDialog creates one only in
	 * that case.
	 */
	private static ProgressDialog progressDialog;

	/**
	 * Set by setInstance; showErrorDialog dereferences it directly, so setInstance must run before
	 * any error reply is handled.
	 */
	private static FragmentDialogActivity instance = null;

	/**
	 * Requests stored by setServiceID and acted on in onResume.
	 */
	private boolean bindDownload;

	private boolean bindScheduler;

	/**
	 * True only when bindService succeeded; onPause unbinds only then, because unbindService
	 * rejects a connection that is not bound.
	 */
	private boolean downloadBound = false;

	private boolean schedulerBound = false;

	private boolean hasAccelerometer;

	private boolean preferenceFullscreen;

	/**
	 * Defaults to "auto"; only "portrait" and "landscape" force an orientation.
	 */
	private String preferenceOrientation;
	/**
	 * Stays null until the connection callback runs; sendSchedulerService polls it.
	 */
	private Messenger schedulerMessenger = null;
	private ServiceConnection schedulerConnection = new ServiceConnection() {

		// Besides storing the messenger, registers schedulerHandler with DownloadService for
		// serviceID, but only if no messenger is defined there for that id yet.
		public void onServiceConnected(ComponentName className, IBinder service) {
			schedulerMessenger = new Messenger(service);
			if (serviceID != null
					&& !DownloadService.messengerDefined(serviceID)) {
				DownloadService.bindIt(serviceID, new Messenger(
						schedulerHandler));
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			schedulerMessenger = null;
		}
	};
	/**
	 * True when the display is rotated 180 or 270 degrees on API 9 or later, the first level with
	 * the reverse orientation constants.
	 */
	private boolean screenReverse;

	private Messenger downloadMessenger = null;

	/**
	 * While null, onResume, onPause and sendService do nothing.
	 */
	private String serviceID = null;

	private static Handler downloadHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			// A reply whose arg1 is not RESULT_OK only hides the progress indicator and shows no
			// error dialog.
			if (message.arg1 == Activity.RESULT_OK) {
				Bundle data = message.getData();
				DownloadService.ServiceTask.ErrorID errorID = DownloadService.ServiceTask.getErrorID(data);
				if (!errorID.noError) {
					dismissProgressDialog();
					// The error id goes in the title slot and the url id in the message slot of
					// showErrorDialog.
					showErrorDialog(null, errorID.errorID, errorID.urlID, null,
							null);
				} else {
					data = data.getBundle("parameters");
					if (data != null) {
						// getInt returns 0 when the key is absent, and 0 is not negative, so such
						// a reply is not forwarded and the progress indicator stays visible.
						int fragmentID = data.getInt(FRAGMENT_ID);
						if (fragmentID < 0) {
							if (onParseResponse != null) {
								onParseResponse.parseResponse(data);
							}
						}
					} else {
						dismissProgressDialog();
					}
				}

			} else {
				dismissProgressDialog();
			}
		}
	};

	/**
	 * Success replies from the scheduler are ignored; only a failure hides the progress indicator.
	 */
	private static Handler schedulerHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			if (message.arg1 != Activity.RESULT_OK) {
				dismissProgressDialog();
			}
		}
	};

	private ServiceConnection downloadConnection = new ServiceConnection() {

		// Mirrors schedulerConnection, but registers downloadHandler.
		public void onServiceConnected(ComponentName className, IBinder service) {
			downloadMessenger = new Messenger(service);
			if (serviceID != null
					&& !DownloadService.messengerDefined(serviceID)) {
				DownloadService.bindIt(serviceID, new Messenger(
						downloadHandler));
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			downloadMessenger = null;
		}
	};

	/**
	 * Recomputes screenReverse but does not reapply the requested orientation. For example,
	 * ROTATION_270 on API 9+ falls to the default branch and sets it true.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		@SuppressWarnings("deprecation")
		int rotation = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getRotation();
		screenReverse = false;
		switch (rotation) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_90:
			break;
		default:
			if (Build.VERSION.SDK_INT > 8) {
				screenReverse = true;
			}
		}
	}

	/**
	 * The one-argument form always requests the title-bar progress feature; subclasses that don't
	 * want it call the two-argument form.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, true);
	}

	@SuppressLint("InlinedApi")
	public void onCreate(Bundle savedInstanceState, boolean featureProgress) {
		super.onCreate(savedInstanceState);

		serviceID = null;
		bindDownload = false;
		bindScheduler = false;
		context = getApplicationContext();

		preferences = new Preferences(context);

		Configuration config = getResources().getConfiguration();

		hasAccelerometer = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_SENSOR_ACCELEROMETER);

		@SuppressWarnings("deprecation")
		int rotation = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getRotation();
		// Starts true on API 9+, and only ROTATION_0 and ROTATION_90 clear it, so 180 and 270 stay
		// reversed.
		screenReverse = Build.VERSION.SDK_INT > 8;
		switch (rotation) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_90:
			screenReverse = false;
		}

		resetFullscreen();

		preferenceOrientation = preferences.getString("prefScreenOrientation",
				"auto");
		if (preferenceOrientation.equals("portrait")) {
			if (screenReverse) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else if (preferenceOrientation.equals("landscape")) {
			if (screenReverse) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}

		if (!preferences.isAuto("prefLanguage", "auto")) {
			// Change language
			String language = preferences.getString("prefLanguage",
					"auto");
			// For example, a preference of "fr" on an "en" configuration switches the default
			// locale and this activity's resources; a matching language changes nothing.
			if (!config.locale.getLanguage().equals(language)) {
				locale = new Locale(language);
				Locale.setDefault(locale);
				config.locale = locale;
				getResources().updateConfiguration(config,
						context.getResources().getDisplayMetrics());
				// Fetched again after updateConfiguration so the static context reflects the new
				// configuration.
				context = getApplicationContext();
			}
		}

		// On API 11+ the title-bar spinner takes the place of the ProgressDialog; it starts
		// hidden.
		if (featureProgress && Build.VERSION.SDK_INT >= 11) {
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The bindings are released on pause and rebuilt in onResume from bindDownload and
		// bindScheduler.
		if (serviceID != null) {
			if (downloadBound) {
				unbindService(downloadConnection);
				downloadBound = false;
			}
			if (schedulerBound) {
				unbindService(schedulerConnection);
				schedulerBound = false;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// setServiceID must run before the first onResume for the services to be bound then.
		if (serviceID != null) {
			if (bindDownload) {
				bindDownloadService();
			}
			if (bindScheduler) {
				bindSchedulerService();
			}
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Both overloads call the initUI hook right after the layout is set, so subclasses can
		// look up views there.
		initUI();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initUI();
	}

	/**
	 * Returns the static application context, not this activity.
	 */
	public Context getContext() {
		return context;
	}

	public static Preferences getPreferences() {
		return preferences;
	}

	/**
	 * Verifies device support and the manifest, then returns the stored id. When it is empty,
	 * registration starts and the empty string is returned, because the new id only arrives later.
	 */
	public static String getRegistrationId(Context context) {
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		String regId = GCMRegistrar.getRegistrationId(context);
		if (regId.equals("")) {
			GCMRegistrar.register(context, "GCM_SENDER_ID");
		}
		return regId;
	}

	public boolean hasAccelerometer() {
		return hasAccelerometer;
	}

	public void initUI() {
	}

	/**
	 * Reads the current configuration, not the requested orientation.
	 */
	public boolean isLandscape() {
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	/**
	 * Public so it can be called again after the preference changes; the two window flags are
	 * always added or cleared together.
	 */
	public void resetFullscreen() {

		preferenceFullscreen = preferences.getBoolean("prefFullScreen",
				false);

		if (preferenceFullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow()
					.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@SuppressLint("Recycle")
	public void showDialog(int fragmentID, int messageID) {

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		android.support.v4.app.Fragment prev = getSupportFragmentManager()
				.findFragmentByTag(DIALOG_TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		DialogFragment newFragment = ContextFragmentDialog.newInstance(context,
				fragmentID, 0,
				Utilities.getString(context, messageID));
		newFragment.show(getSupportFragmentManager(), DIALOG_TAG);
	}

	@SuppressLint("Recycle")
	public ContextFragmentDialog showDialog(int fragmentID, int titleID,
			SpinnerAdapter adapter, DialogInterface.OnClickListener listener) {

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		android.support.v4.app.Fragment prev = getSupportFragmentManager()
				.findFragmentByTag(DIALOG_TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		ContextFragmentDialog newFragment = ContextFragmentDialog.newInstance(
				context, fragmentID, 0,
				Utilities.getString(context, titleID), adapter, listener);
		newFragment.show(getSupportFragmentManager(), DIALOG_TAG);

		return newFragment;
	}

	@SuppressLint("Recycle")
	public ContextFragmentDialog showDialog(int fragmentID, int titleID,
			View.OnClickListener listener) {

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		android.support.v4.app.Fragment prev = getSupportFragmentManager()
				.findFragmentByTag(DIALOG_TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		ContextFragmentDialog newFragment = ContextFragmentDialog.newInstance(
				context, fragmentID, 0,
				Utilities.getString(context, titleID), listener);
		newFragment.show(getSupportFragmentManager(), DIALOG_TAG);

		return newFragment;
	}

	/**
	 * Resolves titleID to text, then delegates to the String-title overload.
	 */
	public ContextFragmentDialog showDialog(int fragmentID, int titleID,
			String[] items, long id, DialogInterface.OnClickListener doTitle,
			DialogInterface.OnClickListener okListener,
			View.OnClickListener refreshListener) {
		return showDialog(fragmentID, Utilities.getString(context, titleID),
				items, id, doTitle, okListener, refreshListener);
	}

	@SuppressLint("Recycle")
	public ContextFragmentDialog showDialog(int fragmentID, String title,
			String[] items, long id, DialogInterface.OnClickListener doTitle,
			DialogInterface.OnClickListener okListener,
			View.OnClickListener refreshListener) {
		// The cast picks the time-listener overload; a bare null would fit both the date and the
		// time overload.
		return showDialog(fragmentID, title, items, id, doTitle, okListener, refreshListener,
				(TimePickerDialog.OnTimeSetListener) null);
	}

	/**
	 * Passes dateListener in the date slot and null for the time slot; the time overload below
	 * does the opposite.
	 */
	@SuppressLint("Recycle")
	public ContextFragmentDialog showDialog(int fragmentID, String title,
			String[] items, long id, DialogInterface.OnClickListener doTitle,
			DialogInterface.OnClickListener okListener,
			View.OnClickListener refreshListener, DatePickerDialog.OnDateSetListener dateListener) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		android.support.v4.app.Fragment prev = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		ContextFragmentDialog newFragment = ContextFragmentDialog.newInstance(context,
				fragmentID, 0, title, items, id, doTitle, okListener,
				refreshListener, dateListener, null, null);
		newFragment.show(getSupportFragmentManager(), DIALOG_TAG);

		return newFragment;
	}

	@SuppressLint("Recycle")
	public ContextFragmentDialog showDialog(int fragmentID, String title,
			String[] items, long id, DialogInterface.OnClickListener doTitle,
			DialogInterface.OnClickListener okListener,
			View.OnClickListener refreshListener, TimePickerDialog.OnTimeSetListener timeListener) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		android.support.v4.app.Fragment prev = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		ContextFragmentDialog newFragment = ContextFragmentDialog.newInstance(context,
				fragmentID, 0, title, items, id, doTitle, okListener,
				refreshListener, null, timeListener, null);
		newFragment.show(getSupportFragmentManager(), DIALOG_TAG);

		return newFragment;
	}

	/**
	 * Below API 11 this dismisses the shared dialog and clears the field; if dismiss throws
	 * IllegalArgumentException, the field keeps its value. On API 11+ it hides the title-bar
	 * spinner of instance.
	 */
	protected static void dismissProgressDialog() {
		if (Build.VERSION.SDK_INT < 11) {
			if (progressDialog != null) {
				try {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					progressDialog = null;
				} catch (IllegalArgumentException e) {
					Log.e("CommonFragmentActivity[dismissProgressDialog]: Illegal Argument Exception", e);
				}
			}
		} else {
			if (instance != null) {
				instance.setProgressBarIndeterminateVisibility(false);
			}
		}
	}

	/**
	 * Empty hook for subclasses to override.
	 */
	protected void reloadAll() {
	}

	/**
	 * Changes the caller's bundle in place. Returns true only when serviceID is set, service is
	 * DOWNLOAD or SCHEDULER, and the messenger accepted the message.
	 */
	public boolean sendService(int service, Bundle bundle) {

		boolean result = false;

		if (serviceID != null) {
			Message message = Message.obtain();

			if (service == DOWNLOAD) {
				if (bundle.containsKey("parameters")) {
					Bundle bundleParameters = bundle
							.getBundle("parameters");
					// Any existing fragment id in the caller's parameters is overwritten with -1.
					bundleParameters.putInt(FRAGMENT_ID, -1);
					bundle.putBundle("parameters",
							bundleParameters);
				} else {
					Bundle bundleParameters = new Bundle();
					bundleParameters.putInt(FRAGMENT_ID, -1);
					bundle.putBundle("parameters",
							bundleParameters);
				}
				// A returnId the caller already set is kept.
				if (!bundle.containsKey("returnId")) {
					bundle.putString("returnId", serviceID);
				}
				message.setData(bundle);
				result = sendDownloadService(message);
			} else if (service == SCHEDULER) {
				if (bundle.containsKey("parameters")) {
					Bundle bundleParameters = bundle
							.getBundle("parameters");
					bundleParameters.putInt(FRAGMENT_ID, -1);
					bundle.putBundle("parameters",
							bundleParameters);
				} else {
					Bundle bundleParameters = new Bundle();
					bundleParameters.putInt(FRAGMENT_ID, -1);
					bundle.putBundle("parameters",
							bundleParameters);
				}
				if (!bundle.containsKey("returnId")) {
					bundle.putString("returnId", serviceID);
				}
				message.setData(bundle);
				result = sendSchedulerService(message);
			}
		}

		return result;
	}

	protected void setInstance(FragmentDialogActivity context) {
		instance = context;
	}

	protected void setOnParseResponse(OnParseResponse parseResponse) {
		onParseResponse = parseResponse;
	}

	/**
	 * The scheduler is also started with startService right away, so it runs apart from the
	 * binding; binding happens in onResume.
	 */
	protected void setServiceID(String id, boolean bindDownload,
			boolean bindScheduler) {
		serviceID = id;
		this.bindDownload = bindDownload;
		this.bindScheduler = bindScheduler;
		if (bindScheduler) {
			startOrBindSchedulerService(true);
		}
	}

	@SuppressLint("Recycle")
	protected static void showErrorDialog(String fragmentName, int titleID,
			int messageID, String[] messageData, String[] messageTab) {

		FragmentTransaction ft = instance.getSupportFragmentManager()
				.beginTransaction();
		android.support.v4.app.Fragment prev = instance
				.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		String title = "";
		if (fragmentName != null) {
			title += fragmentName + " - ";
		}
		// For example, fragmentName "Jobs" gives the title "Jobs - " followed by the error string.
		title += Utilities.getString(context, R.string.error);

		// Create and show the dialog.
		DialogFragment newFragment = ContextFragmentDialog.newInstance(context,
				110, 0, title, titleID,
				messageID, messageData, messageTab);
		newFragment.show(instance.getSupportFragmentManager(), DIALOG_TAG);
	}

	/**
	 * A max of 0 means no maximum is set.
	 */
	public void showProgressDialog(int titleID) {
		showProgressDialog(titleID, 0);
	}

	protected void showProgressDialog(int titleID, int maxValue) {

		// Below API 11 a dialog is created only when none exists, so a second call keeps the first
		// title; on API 11+ only the spinner is shown and maxValue is ignored.
		if (Build.VERSION.SDK_INT < 11) {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(this, "",
						Utilities.getString(context, titleID), true);
				if (maxValue > 0) {
					progressDialog.setMax(maxValue);
				}
			}
		} else {
			setProgressBarIndeterminateVisibility(true);
		}
	}

	protected void updateProgressDialog(int titleID, int incrementValue) {
		// Has an effect only on the pre-API-11 dialog; on newer levels nothing changes.
		if (Build.VERSION.SDK_INT < 11) {
			if (progressDialog != null) {
				progressDialog.setMessage(Utilities.getString(context, titleID));
				progressDialog.setProgress(incrementValue);
			}
		}
	}

	private void bindDownloadService() {
		// The service id and the reply Messenger travel as intent extras; downloadBound records
		// whether binding succeeded.
		Intent intent = new Intent(context, DownloadService.class);
		Messenger messenger = new Messenger(downloadHandler);
		intent.putExtra("id", serviceID);
		intent.putExtra("messenger", messenger);
		downloadBound = bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
		if (!downloadBound) {
			Log.e("CommonFragmentActivity[bindDownloadService]: Fail to bind the service");
		}
	}

	private void bindSchedulerService() {
		startOrBindSchedulerService(false);
	}

	/**
	 * Off the main thread, blocks for up to 100 polls of 100 ms, which is 10 s, waiting for
	 * onServiceConnected; on the main thread it does not wait, since that callback cannot run.
	 */
	private boolean sendDownloadService(Message message) {

		boolean valid = false;
		try {
			// Wait up to 10 seconds for the service connection
			int cpt = 0;
			while (cpt < 100 && downloadMessenger == null
					&& Looper.myLooper() != Looper.getMainLooper()) {
				Thread.sleep(100);
				cpt++;
			}
			if (downloadMessenger != null) {
				downloadMessenger.send(message);
				valid = true;
			} else {
				Log.e("No valid messenger value");
			}
		} catch (RemoteException e) {
			Log.e("Fail to contact the service", e);
		} catch (InterruptedException e) {
			Log.e("Fail to wait", e);
		}
		return valid;
	}

	private boolean sendSchedulerService(Message message) {
		// Uses the same wait as sendDownloadService: up to 100 polls of 100 ms, and off the main
		// thread only.
		boolean valid = false;
		try {
			int cpt = 0;
			while (cpt < 100 && schedulerMessenger == null
					&& Looper.myLooper() != Looper.getMainLooper()) {
				Thread.sleep(100);
				cpt++;
			}
			if (schedulerMessenger != null) {
				schedulerMessenger.send(message);
				valid = true;
			} else {
				Log.e("No valid messenger value");
			}
		} catch (RemoteException e) {
			Log.e("Fail to contact the service", e);
		} catch (InterruptedException e) {
			Log.e("Fail to wait", e);
		}
		return valid;
	}

	private void startOrBindSchedulerService(boolean start) {
		// The start and bind paths send the same id and messenger extras.
		Intent intent = new Intent(context, SchedulerService.class);
		Messenger messenger = new Messenger(schedulerHandler);
		intent.putExtra("id", serviceID);
		intent.putExtra("messenger", messenger);
		if (start) {
			startService(intent);
		} else {
			schedulerBound = bindService(intent, schedulerConnection, Context.BIND_AUTO_CREATE);
			if (!schedulerBound) {
				Log.e("FragmentActivity[bindSchedulerService]: Fail to bind the service");
			}
		}
	}

}
