/*
 * Runs stored scheduler tasks when their conditions hold, in response to alarms, device broadcasts
 * and accelerometer readings, and keeps those triggers set up for the enabled tasks. Each trigger
 * queries a Schedulers cursor for candidate rows, runs those whose conditionsMatch accepts the
 * shared DeviceInfos snapshot, closes the cursor, then starts Setup. Setup rescans all enabled
 * tasks to register the broadcast receiver, arm one alarm and turn the accelerometer listener on
 * or off. The alarm reaches TimerReceiver, which restarts this service with the timer action, so
 * onStartCommand runs timerTask and Setup arms the next alarm. Bound clients exchange Messenger
 * messages: onBind files each client's reply Messenger by id, and ServiceHandler answers through
 * sendResponse. All state is static and rests on context, which onCreate sets first.
 */
package com.dalnovik.scheduler;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.format.Time;

import fr.obrinor.jdcaptcha.CleanUp;
import fr.obrinor.jdcaptcha.Log;
import fr.obrinor.jdcaptcha.Preferences;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The scheduler service.
 */
public class SchedulerService extends Service {
	
	// ---
    
    public final static String PARAMETERS = "parameters";
    /**
     * Key of the result string in a reply bundle; the unknown-action reply puts FAIL there.
     */
    public final static String STATUS = "status";
    
    // ---
    // Actions
    
    public final static String ACTION = "action";
    
    /**
     * Extras keys read by onBind: the client's id and the Messenger that replies go to.
     */
    public final static String SERVICE_ID = "id";
    public final static String SERVICE_MESSENGER = "messenger";
    
    /**
     * Key of the client's request id in a message bundle; RETURN_NONE as its value means no reply
     * is wanted and no parameters are kept.
     */
    public final static String RETURN_ID = "returnId";
    public final static String RETURN_NONE = "returnNone";
    
    /**
     * Values of the ACTION entry: a task update rescans and re-arms every trigger, a timer execute
     * runs the time-matched tasks.
     */
    public final static int SERVICE_ACTION_TASK_UPDATE = 100;
    public final static int SERVICE_ACTION_TIMER_EXECUTE = 101;
    
    // ---
    // OUT QUEUE
    
    private static HashMap<String, Messenger> outMessenger = new HashMap<String, Messenger>();
    
    // ---
    
    public static final String EXTRA_DATA = "data";

	/*
	 * Handler of incoming messages from clients.
	 */
	static class ServiceHandler extends Handler {
		
		/**
		 * Runs on the looper of the thread that built it, which is the service's main thread,
		 * since inMessenger is created when the service instance is constructed.
		 */
		@Override
		public void handleMessage(Message msg) {
			// Temporary variables
			Bundle data = msg.getData();
			
			// Getting out request id from the message
			String returnId = data.getString(RETURN_ID);
			// Makes the client's id unique among pending requests by appending SEPARATOR and the
			// first free counter, e.g. "ui" with "ui%%sep%%0" already stored becomes "ui%%sep%%1";
			// the request's PARAMETERS bundle is stored under that key and the new key is written
			// back into data.
			if (returnId != null && !returnId.equals(RETURN_NONE)) {
				int i = 0;
				while (params.containsKey(returnId + SEPARATOR + i)) {
					i++;
				}
				returnId += SEPARATOR + i;
				params.put(returnId, data.getBundle(PARAMETERS));
				data.putString(RETURN_ID, returnId);
			}
			// ---
			switch (data.getInt(ACTION)) {
			case SERVICE_ACTION_TASK_UPDATE:
				new Setup().execute();
				break;
			case SERVICE_ACTION_TIMER_EXECUTE:
				timerTask();
				break;
			// Unknown action: answers the client with a STATUS of FAIL and arg1 0, and drops the
			// parameters kept for this request; sendResponse sends nothing when the request had no
			// return id.
			default:
				Log.e("SchedulerService[handler]: What?");
				Bundle resultData = new Bundle();
				resultData.putString(STATUS, "FAIL");
				Message result = Message.obtain();
				result.arg1 = 0;
				data.putBundle("params", params.get(returnId));
				params.remove(returnId);
				result.setData(resultData);
				sendResponse(returnId, result);
				break;
			}
		}
	}
	
	/*
	 * Ingoing queue
	 */
	final Messenger inMessenger = new Messenger(new ServiceHandler());

	/** 
	 * Create the service
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// context must be assigned first, since tasksEnabled, every Schedulers user and the async
		// tasks all read this static field.
		context = getApplicationContext();
		// DeviceInfos takes its snapshot of headset, wifi, airplane mode and face orientation now;
		// the receiver and accelerometer listener keep it current afterwards.
		deviceInfos = new DeviceInfos(context);
		// Temporary object Schedulers to check that time conditions
		Schedulers schedulers = new Schedulers(context);
		// Tasks whose time condition already holds are run at once, the same way timerTask does,
		// before the triggers are set up.
		schedulers.setMatchingTimeCondition();
		// With the scheduler switch off the count is forced to 0, so the loop runs nothing but the
		// cursor is still closed.
		int scheduleCount = tasksEnabled() ? schedulers.getCount() : 0;
		for (int idx = 0; idx < scheduleCount; idx++) {
			Scheduler scheduler = schedulers.getScheduler(idx);
			if (scheduler != null && scheduler.conditionsMatch(deviceInfos)) {
				scheduler.execute();
			}
		}
		schedulers.close();
		startCleanUp();
		// Started with no arguments, Setup also registers the broadcast receiver, which the other
		// triggers leave alone.
		new Setup().execute();
	}
	
	public int onCreateCommand(Intent intent, int flags, int startId) {
		return 0;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
        // START_STICKY lets the system restart the service after it is killed, and such a restart
        // may deliver a null intent, hence the check.
        if (intent != null) {
            Bundle args = intent.getBundleExtra(EXTRA_DATA);
            if (args != null) {
            	// Only the timer action is handled here, the one TimerReceiver sends when the
            	// alarm fires; anything else is ignored.
            	switch (args.getInt(ACTION)) {
            	case SERVICE_ACTION_TIMER_EXECUTE:
                	timerTask();
            		break;
            	default:
            		break;
            	}
            }
        }
		return START_STICKY;
	}

	/**
	 * Registers a reply Messenger under a client id without binding; a later entry under the same
	 * key replaces the earlier one.
	 */
	public static void bindIt(String key, Messenger messenger) {
		outMessenger.put(key, messenger);
	}
	
	/**
	 * Files the reply Messenger under the client's id from the extras, then returns inMessenger's
	 * binder whether or not extras were given, so a client without extras can send but has no
	 * messenger filed for replies.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Add to the out queue
			// Get messenger from extras
			outMessenger.put(extras.getString(SERVICE_ID), (Messenger) extras.get(SERVICE_MESSENGER));
		} else {
			Log.e("SchedulerService[onBind]: extras is null");
		}
		return inMessenger.getBinder();
	}
	
	// --- SERVICE action functions ---
	
	/** 
	 * Start the Clean Up receiver in recursive mode.
	 */
	private void startCleanUp() {
		// Explicit broadcast to the CleanUp receiver with the recursive extra set to true.
		Intent cleanIntent = new Intent(context, CleanUp.class);
		cleanIntent.putExtra("recursive", true);
		sendBroadcast(cleanIntent);
	}
	
	/**
	 * The Scheduler tab's switch, read once per trigger: while it is off, the tasks that events and
	 * alarms trigger are not run.
	 */
	private static boolean tasksEnabled() {
		return new Preferences(context).getBoolean(Preferences.SCHEDULER_ENABLED, true);
	}

	/**
	 * Execute the task when the alarm is invoked.
	 */
	private static void timerTask() {
		// Selects enabled tasks whose time condition holds; each runs only if conditionsMatch also
		// accepts the current DeviceInfos.
		Schedulers schedulers = new Schedulers(context);
		schedulers.setMatchingTimeCondition();
		int scheduleCount = tasksEnabled() ? schedulers.getCount() : 0;
		// If conditions matched, execute the scheduler
		for (int idx = 0; idx < scheduleCount; idx++) {
			Scheduler scheduler = schedulers.getScheduler(idx);
			if (scheduler != null && scheduler.conditionsMatch(deviceInfos)) {
				scheduler.execute();
			}
		}
		schedulers.close();
        // noBrodcastReceiver makes Setup leave the registered receiver as it is and only re-arm
        // the alarm and the sensor listener, so a new alarm is set after each firing.
        new Setup().execute(new String[] {"noBrodcastReceiver"});
	}

	// --- SERVICE VARIABLES ---
	
	private static Context context = null;
	/**
	 * Non-null exactly while anyChangeReceiver is registered by SetupReceiver, which uses it to
	 * know it must unregister first.
	 */
	private static IntentFilter intentFilter = null;
	private static DeviceInfos deviceInfos = null;
	/**
	 * Parameters of pending client requests, keyed by client id plus SEPARATOR and a counter.
	 */
	private static HashMap<String, Bundle> params = new HashMap<String, Bundle>();
	/**
	 * Fetched on first use by SetupSensor and kept so the listener can later be unregistered.
	 */
	private static SensorManager sensorManager = null;
	
	/**
	 * Joins client id and counter; it holds no regex special characters, so String.split in
	 * sendResponse matches it literally.
	 */
	private static final String SEPARATOR = "%%sep%%";
	private static final String RECEIVER_ACTION_AIRPLANE = "android.intent.action.AIRPLANE_MODE";
	private static final String RECEIVER_ACTION_HEADSET = "android.intent.action.HEADSET_PLUG";
	private static final String RECEIVER_ACTION_WIFI = "android.net.wifi.STATE_CHANGE";
	
	// --- SERVICE methods ---
	
	private static void sendResponse(String returnId, Message result) {
		try {
			// Send the result to the good place
			if (returnId != null  && !returnId.equals(RETURN_NONE)) {
				// Only the part before the first SEPARATOR names the client, e.g. "ui%%sep%%1"
				// gives "ui".
				String id = returnId.split(SEPARATOR)[0];
				if (outMessenger.get(id) != null) {
					outMessenger.get(id).send(result);
				} else {
					Log.e("Can't send the response (to " + id + ")...");
				}
			}
		} catch (RemoteException e) {
			Log.e("Exception sending message", e);
		}
	}
	
	/*
	 * Watches the accelerometer Z axis to detect the device being turned face up or face down.
	 */
	private static SensorEventListener accelerometerListener = new SensorEventListener() {
		
		// Z reading of the previous event; starting at 0 means the first reading beyond 8 or below
		// -8 counts as a crossing.
		private float lastValue = 0;
		
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            int conditionType = -1;
            // values[2] is acceleration along the axis out of the screen in m/s², near +9.8 lying
            // face up and near -9.8 face down; 8 and -8 act as the thresholds.
            float value = event.values[2];
            // Only crossings of the thresholds between two readings set a condition, and branch
            // order settles jumps: 9 then -9 fails this test (value not above -8) and lands on the
            // face-down branch with 34, while 9 then 3 gives 37 and FACE_UNKNOWN.
            if (lastValue > 8 && value < 8 && value > -8) {
            	conditionType = 37;
                deviceInfos.setFaceOrientation(DeviceInfos.FACE_UNKNOWN);
            } else if (lastValue > 8 && value < -8) {
            	conditionType = 34;
                deviceInfos.setFaceOrientation(DeviceInfos.FACE_DOWN);
            } else if (lastValue < -8 && value > -8 && value < 8) {
            	conditionType = 35;
                deviceInfos.setFaceOrientation(DeviceInfos.FACE_UNKNOWN);
            } else if (lastValue < -8 && value > 8) {
            	conditionType = 36;
                deviceInfos.setFaceOrientation(DeviceInfos.FACE_UP);
            } else if (lastValue < 8 && value > 8) {
            	conditionType = 36;
                deviceInfos.setFaceOrientation(DeviceInfos.FACE_UP);
            } else if (lastValue > -8 && value < -8) {
            	conditionType = 34;
                deviceInfos.setFaceOrientation(DeviceInfos.FACE_DOWN);
            }
            // Stored after the checks so the next event is compared with this one.
            lastValue = value;
            // Steady readings leave conditionType at -1, so no query is made.
            if (conditionType >= 0) {
                // Temporary object Schedulers to check that conditions
        		Schedulers schedulers = new Schedulers(context);
        		schedulers.setMatchingCondition(conditionType);
        		int scheduleCount = tasksEnabled() ? schedulers.getCount() : 0;
        		// If conditions matched, execute the scheduler
        		for (int idx = 0; idx < scheduleCount; idx++) {
        			Scheduler scheduler = schedulers.getScheduler(idx);
        			if (scheduler != null && scheduler.conditionsMatch(deviceInfos)) {
        				scheduler.execute();
        			}
        		}
        		schedulers.close();
                // Setup may unregister this very listener when no enabled task still needs face
                // detection.
                new Setup().execute(new String[] {"noBrodcastReceiver"});
            }
        }
	};

	// --- RECEIVER ---
	
	private static BroadcastReceiver anyChangeReceiver = new BroadcastReceiver() {
				
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each handled action maps to a condition code paired with a DeviceInfos update; any
			// other action leaves filter at -1 and nothing runs.
			String action = intent.getAction();
			int filter = -1;
			/* Wifi state */
			if (action.equals(RECEIVER_ACTION_WIFI)) { 
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// Only the CONNECTED detailed state counts as connected; any other state,
				// connecting included, clears the SSID.
				if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
					WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					filter = 30;
					// The SSID is wrapped in quotes, as SchedulerForm stores it; getSSID quotes it
					// itself from Android 4.2 on, and those quotes are dropped first.
					deviceInfos.setWifiSSID("\"" + wifiInfo.getSSID().replace("\"", "") + "\"");
				} else {
					filter = 31;
					deviceInfos.setWifiSSID(null);
				}
			/* Headset plug */
			} else if (action.equals(RECEIVER_ACTION_HEADSET)) {
				// A state extra of 1 means plugged; any other value counts as unplugged.
				if (intent.getExtras().getInt("state") == 1) {
					filter = 32;
					deviceInfos.setHeadsetStatus(DeviceInfos.HEADSET_PLUGGED);
				} else {
					filter = 33;
					deviceInfos.setHeadsetStatus(DeviceInfos.HEADSET_UNPLUGGED);
				}
			/* Airplane mode */
			} else if (action.equals(RECEIVER_ACTION_AIRPLANE)) {
				if (intent.getExtras().getBoolean("state")) {
					filter = 26;
					deviceInfos.setAirplaneModeState(DeviceInfos.ON);
				} else {
					filter = 27;
					deviceInfos.setAirplaneModeState(DeviceInfos.OFF);
				}
			}
			if (filter >= 0) {
				// Temporary object Schedulers to check that conditions; a wifi change also concerns
				// the tasks on the connection alone (28, 29)
				Schedulers schedulers = new Schedulers(context);
				// For the other actions the same code is passed twice, which only repeats an OR
				// term and selects the same rows.
				schedulers.setMatchingCondition(filter, action.equals(RECEIVER_ACTION_WIFI) ? filter - 2 : filter);
				int scheduleCount = tasksEnabled() ? schedulers.getCount() : 0;
				// If conditions matched, execute the scheduler
				for (int idx = 0; idx < scheduleCount; idx++) {
					Scheduler scheduler = schedulers.getScheduler(idx);
					if (scheduler != null && scheduler.conditionsMatch(deviceInfos)) {
						scheduler.execute();
					}
				}
				schedulers.close();
				// Leaves this receiver's registration as it is while the alarm and sensor are
				// refreshed.
				new Setup().execute(new String[] {"noBrodcastReceiver"});
			}
		}
	};
	
	// --- ASYNC TASKS ---
	
	/**
	 * Setup the broadcast receiver that will be activated to execute schedulers depending
	 * of some conditions.
	 * 
	 * Exemple of what this receiver can filer as action:
	 *  - (android.)net.wifi.STATE_CHANGE
	 *  - android.intent.action.HEADSET_PLUG
	 *  - android.intent.action.AIRPLANE_MODE
	 * 
	 * @see SchedulerService#anyChangeReceiver
	 */
	static private class SetupReceiver extends AsyncTask<String, Void, Integer> {

		/**
		 * Replaces the registration rather than adding to it: the old receiver is unregistered
		 * first, so each run leaves at most one registration, and an empty action list leaves
		 * none.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			// Remove old intent filter and associated receiver if exists
			if (intentFilter != null) {
				context.unregisterReceiver(anyChangeReceiver);
				intentFilter = null;
			}
			// Generate the intent filter only if there is one condition to wait
			if (params.length > 0) {
				intentFilter = new IntentFilter();
				for (int i = 0; i < params.length; i++) {
					intentFilter.addAction(params[i]);
				}
				// Register one receiver to handle all the filters
				context.registerReceiver(anyChangeReceiver, intentFilter);
			}
			// Return OK
			return null;
		}
	}
	
	/**
	 * Setup the alarm that triggers the timer task, at the latest at the next full hour.
	 */
	static private class SetupAlarm extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			// params[0] is the earliest task timestamp in milliseconds, or 0 when no task has one.
			long closestAlarmCondition = Long.valueOf(params[0]);
			Time now = new Time();
			now.setToNow();
			// Top of the next hour: at 14:37:12 this yields 15:00:00, and normalize carries 23:xx
			// into 00:00 of the next day.
			now.hour++;
			now.minute = 0;
			now.second = 0;
			now.normalize(true);
			// The task timestamp is used when it comes before the hour mark, else the hour mark: a
			// task due 14:50 keeps 14:50, one due 16:10 is cut to 15:00.
			if (closestAlarmCondition == 0 || closestAlarmCondition > now.toMillis(true)) {
				closestAlarmCondition = now.toMillis(true);
			}
			Intent intent = new Intent(context, TimerReceiver.class);
			// Same target and request code 0 each time, with FLAG_CANCEL_CURRENT cancelling the
			// previous PendingIntent, so only the latest alarm stays armed.
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP takes wall-clock time and wakes the device to deliver TimerReceiver's
			// broadcast.
			alarmManager.set(AlarmManager.RTC_WAKEUP, closestAlarmCondition, alarmIntent);
			return null;
		}
	}

	/**
	 * Setup the accelerometer to detect face orientation.
	 */
	static private class SetupSensor extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			// The string "true" registers the listener; anything else unregisters it, if a manager
			// was ever obtained.
			if (params[0].equals("true")) {
				if (sensorManager == null) {
					sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
				}
				sensorManager.registerListener(accelerometerListener,
						sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);
			} else if (sensorManager != null) {
				sensorManager.unregisterListener(accelerometerListener);
			}
			return null;
		}
	}
	
	/**
	 * Setup the service depending of all the set tasks
	 */
	private static class Setup extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			Schedulers schedulers = new Schedulers(context);
			boolean faceCondition = false;
			long closestAlarmCondition = 0;
			ArrayList<String> receiverFilter = new ArrayList<String>();
			// Scans every enabled task, whatever the scheduler switch says, collecting each needed
			// broadcast action once, the earliest positive next timestamp and whether any task
			// needs face detection.
			schedulers.setAllEnabled();
			int scheduleCount = schedulers.getCount();
			for (int idx = 0; idx < scheduleCount; idx++) {
				Scheduler scheduler = schedulers.getScheduler(idx);

				if (!receiverFilter.contains(RECEIVER_ACTION_AIRPLANE)
						&& scheduler.hasAirPlaneCondition(deviceInfos)) {
					receiverFilter.add(RECEIVER_ACTION_AIRPLANE);
				}
				if (!receiverFilter.contains(RECEIVER_ACTION_HEADSET)
						&& scheduler.hasHeadsetCondition(deviceInfos)) {
					receiverFilter.add(RECEIVER_ACTION_HEADSET);
				}
				if (!receiverFilter.contains(RECEIVER_ACTION_WIFI)
						&& scheduler.hasWifiCondition(deviceInfos)) {
					receiverFilter.add(RECEIVER_ACTION_WIFI);
				}
				
				long schedAlarm = scheduler.getNextTimestamp(deviceInfos);
				// 0 means no timestamp; the smallest positive one wins, e.g. 0, 5000, 3000 gives
				// 3000.
				if (schedAlarm > 0 && (closestAlarmCondition == 0 || schedAlarm < closestAlarmCondition)) {
					closestAlarmCondition = schedAlarm;
				}

				// Once one task needs face detection, later tasks are not asked.
				if (!faceCondition) {
					faceCondition = scheduler.hasFaceDetection(deviceInfos);
				}
			}
			schedulers.close();
			
			// Setup for any conditions
			String[] array = new String[receiverFilter.size()];
			receiverFilter.toArray(array);
			// With no argument, or a first argument other than noBrodcastReceiver, the receiver is
			// re-registered with the collected actions; the alarm and sensor are reset every time.
			if (params.length == 0 || !params[0].equals("noBrodcastReceiver")) {
				new SetupReceiver().execute(array);
			}
			new SetupAlarm().execute(String.valueOf(closestAlarmCondition));
			new SetupSensor().execute(faceCondition ? "true" : "false");
			
			// Return OK
			return null;
		}
	}
    
	/**
	 * Snapshot of device state that Scheduler condition checks read; built in onCreate and kept
	 * current by anyChangeReceiver and accelerometerListener through the setters.
	 */
	static class DeviceInfos {

		public static final int FACE_DOWN = 0;
		public static final int FACE_UP = 1;
		public static final int FACE_UNKNOWN = 2;
		public static final int HEADSET_PLUGGED = 0;
		public static final int HEADSET_UNPLUGGED = 1;
		public static final boolean ON = true;
		public static final boolean OFF = false;
		
		private boolean isWifiConnected;
		private String wifiSSID;
		private int headsetStatus;
		private boolean airplaneModeState;
		private int faceOrientation;
		
		/**
		 * Reads each value from its system service; airplane mode comes from Settings.System
		 * before API 17 and Settings.Global from then on, off when the setting is absent.
		 */
		@SuppressLint("NewApi")
		public DeviceInfos(Context context) {
			AudioManager audioManager =	(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			headsetStatus = DeviceInfos.HEADSET_UNPLUGGED;
			if (audioManager.isWiredHeadsetOn()) {
				headsetStatus = DeviceInfos.HEADSET_PLUGGED;
			}
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				isWifiConnected = true;
				// Both a quoted "Home" and a bare Home end up as "Home" in quotes, matching what
				// the receiver stores.
				wifiSSID = "\"" + wifiInfo.getSSID().replace("\"", "") + "\"";
			} else {
				isWifiConnected = false;
				wifiSSID = null;
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				airplaneModeState = Settings.System.getInt(context.getContentResolver(), 
						Settings.System.AIRPLANE_MODE_ON, 0) != 0;
			} else {
				airplaneModeState = Settings.Global.getInt(context.getContentResolver(), 
						Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
			}
			faceOrientation = getFaceOrientation();
		}
		
		// --------------------------------------------------------------------
		// Getter

		// --------------------------------------------------------------------
		// Wifi
		
		public String getWifiSSID() {
			return wifiSSID;
		}
		
		// --------------------------------------------------------------------
		// Headset
		
		public boolean headsetIsPlugged() {
			return (headsetStatus == HEADSET_PLUGGED);
		}

		public boolean headsetIsUnplugged() {
			return (headsetStatus == HEADSET_UNPLUGGED);
		}
		
		// --------------------------------------------------------------------
		// Airplane Mode
 	
		public boolean isAirplaneMode() {
			return airplaneModeState;
		}

		// --------------------------------------------------------------------
		// Face Orientation
		
		public boolean isFaceDown() {
			return faceOrientation == FACE_DOWN;
		}
		
		public boolean isFaceUp() {
			return faceOrientation == FACE_UP;
		}

		// --------------------------------------------------------------------
		// Wifi Connectivity
		
		public boolean isWifiConnected() {
			return isWifiConnected;
		}

		// --------------------------------------------------------------------
		// Setter

		// --------------------------------------------------------------------
		// Airplane Mode
		
		public void setAirplaneModeState(boolean state) {
			airplaneModeState = state;
		}
		
		// --------------------------------------------------------------------
		// Face Orientation

		public void setFaceOrientation(int orientation) {
			faceOrientation = orientation;
		}
		
		// --------------------------------------------------------------------
		// Headset

		public void setHeadsetStatus(int status) {
			headsetStatus = status;
		}
		
		// --------------------------------------------------------------------
		// Wifi SSID, null while wifi is disconnected

		public void setWifiSSID(String SSID) {
			wifiSSID = SSID;
			// The connected flag follows the SSID, so passing null marks wifi disconnected.
			isWifiConnected = SSID != null;
		}
	    
		private int getFaceOrientation() {
			float[] R = new float[9];
			float[] I = new float[9];
			float[] accel = new float[3];
			float[] mags = new float[3];
			// 2 is FACE_UNKNOWN and is kept unless getRotationMatrix succeeds.
			int orientation = 2;
			if (SensorManager.getRotationMatrix(R, I, accel, mags)) {
				// R[8] is the cosine of the angle between the device's z-axis and the world's
				// vertical, so under 90 degrees (R[8] above 0) gives 1, FACE_UP, else 0,
				// FACE_DOWN; e.g. R[8] of 0.5 gives 60 degrees.
				double inclination =
	            	(int) Math.round(Math.toDegrees(Math.acos(R[8])));
				if (inclination < 90) {
					orientation = 1;
				} else {
					orientation = 0;
				}
			}
			return orientation;
		}
	}
}
