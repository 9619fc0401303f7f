/*
 * Bound Android service that routes requests from app components to background tasks talking to a
 * remote server, then returns the answers through Messengers. Callers bind with an id and a
 * Messenger, kept in a static map, and send Messages to the service's handler. The handler gives
 * each reply id a unique "%%sep%%n" suffix, parks the request parameters under that key and starts
 * the task that matches the action code. Tasks share one lazily built Server and reply through
 * sendResponse, which strips the suffix to find the caller's Messenger. The service also queues
 * GCM errors until the main app binds, starts GCM registration on boot, turns downloaded items
 * into notifications and scans device ringtones once in the background.
 */
package fr.obrinor.jdcaptcha;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.dalnovik.common.FragmentActivity;
import com.dalnovik.common.Notification;
import com.dalnovik.controller.ControllerFragment;
import com.dalnovik.scheduler.SchedulerFragment;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that can be bound by other Android component.
 * 
 * It handles requests sent to the server and responses you get back. It handles
 * the location of the solver depending on the type of notification (anonymous
 * or not).
 */
public class DownloadService extends Service
{
	/**
	 * Application context set in onCreate; the static helpers and tasks read it and would see null
	 * before the service has been created.
	 */
	private static Context context = null;
	/**
	 * Shared Server built by serverCheck and cleared by ServiceTask.resetServer; every task on
	 * every thread uses this one instance.
	 */
	private static Server server = null;
	/**
	 * Pending GCM error texts keyed 0..size-1, since each is put at key size(); they are held
	 * until a messenger registered as "JdCaptcha" exists, then drained by sendErrors.
	 */
	private static SparseArray<String> gcmErrors = null;
	/**
	 * Request parameter bundles keyed by the suffixed reply id built in
	 * ServiceHandler.handleMessage; an entry is removed when its reply is sent or its notification
	 * is handled.
	 */
	private static HashMap<String, Bundle> params = new HashMap<>();
	/**
	 * Ringtone titles per RingtoneManager type, filled once by SetRingtones.
	 */
	private static SparseArray<String[]> ringtoneEntries = null;
	/**
	 * Ringtone URI strings per type, at the same index as the matching title in ringtoneEntries.
	 */
	private static SparseArray<String[]> ringtoneEntriesValues = null;
	/**
	 * Every client gets this Messenger's binder from onBind, so all requests arrive at one
	 * ServiceHandler.
	 */
	final Messenger inMessenger = new Messenger(new ServiceHandler());
	/**
	 * Caller id to reply Messenger; a later bind or bindIt with the same id replaces the earlier
	 * entry.
	 */
	private static HashMap<String, Messenger> outMessenger = new HashMap<>();

	/** Keyword to know service's caller. */
	public static final String SERVICE_CALLER = "caller";

	/** Keyword for service's type of action. */
	public static final String ACTION = "action";
	/** Keyword for service's Messenger. */
	public static final String SERVICE_MESSENGER = "messenger";

	/**
	 * onStartCommand sets the four result keys below to 0 in the form request it builds itself.
	 */
	public static final String SERVICE_RESPONSE = "response";
	public static final String SERVICE_RESPONSE_EXPIRED = "responseExpired";
	public static final String SERVICE_RESPONSE_FAIL = "responseFail";
	public static final String SERVICE_RESPONSE_OK = "responseOK";
	public static final String SERVICE_RESPONSE_NOTREGISTERED = "responseNotRegistered";
	public static final String SERVICE_EXTRA_RESPONSE = "extraReponse";

	/** Keyword for community related action. */
	public static final int ACTION_COMMUNITY = 100;
	/** Keyword for config related action. */
	public static final int ACTION_CONFIG = 101;
	/** Keyword for controller related action. */
	public static final int ACTION_CONTROLLER = 102;
	/** Keyword for device related action. */
	public static final int ACTION_DEVICE = 103;
	/** Keyword for notify related action. */
	public static final int ACTION_DOWNLOAD_NOTIFY = 104;
	/** Keyword for raw download related action. */
	public static final int ACTION_DOWNLOAD_RAW = 105;
	/** Keyword for download related action. */
	public static final int ACTION_DOWNLOAD_URL = 106;
	/** Keyword for expire notify related action. */
	public static final int ACTION_EXPIRE_NOTIFY = 107;
	/** Keyword for form handling. */
	public static final int ACTION_FORM = 108;
	/** Keyword for GCM error reporting. */
	public static final int ACTION_GCM_ERROR = 109;
	/** Keyword for notification related action. */
	public static final int ACTION_NOTIFY_APPLI = 110;
	/** Keyword for register device related action. */
	public static final int ACTION_REGISTER_DEVICE = 111;
	/** Keyword for registration related action. */
	public static final int ACTION_REGISTRATION = 112;
	/** Keyword for restore preferences related action. */
	public static final int ACTION_RESTORE_PREFERENCES = 113;
	/** Keyword for save preferences related action. */
	public static final int ACTION_SAVE_PREFERENCES = 114;
	/** Keyword for scheduler related action. */
	public static final int ACTION_SCHEDULER = 115;
	/** Keyword for send log related action. */
	public static final int ACTION_SEND_LOG = 116;
	/** Keyword for language related action. */
	public static final int ACTION_UPDATE_LANG = 117;
	/** Keyword for updateMixed related action. */
	public static final int ACTION_UPDATE_MIXED = 118;

	/** Keyword for the parameters bundle of a request. */
	public static final String PARAMETERS = "parameters";
	/**
	 * RETURN_ID carries the caller id that replies go to; RETURN_NONE, or a missing id, means no
	 * reply is sent.
	 */
	public static final String RETURN_ID = "returnId";
	public static final String RETURN_NONE = "returnNone";

	/**
	 * Key of the status in reply bundles: an int in normal replies, a string in the handler's
	 * unknown-action reply.
	 */
	public static final String STATUS = "status";
	/** Keyword to define the URL of the download. */
	public static final String URL = "url";

	/** Keyword for the caller's identifier. */
	public static final String SERVICE_ID = "id";
	/** Keyword indicating that it's just a reading of a notification. */
	public static final String SERVICE_READ = "read";

	/* Status codes returned to the callers */
	public static final int STATUS_INTERNAL = 1;
	/**
	 * Status codes used by the handler's own tasks; ServiceTask declares constants under some of
	 * the same names with other values, so a code's meaning depends on which class produced the
	 * reply.
	 */
	public static final int STATUS_OK = 100;
	public static final int STATUS_TIMEOUT = 101;
	public static final int STATUS_FAIL = 102;
	public static final int STATUS_NOT_REGISTERED = 103;
	public static final int STATUS_WRONG_RESPONSE = 104;
	public static final int STATUS_APPLICATION_OLD = 105;
	public static final int STATUS_WRONG_ACCOUNT = 106;
	public static final int STATUS_REGISTER_FAIL = 107;
	public static final int STATUS_EXPIRED = 108;
	public static final int STATUS_COMMUNITY_DENIED = 109;
	public static final int STATUS_COMMUNITY_YOURSELF = 110;
	public static final int STATUS_COMMUNITY_ALREADY = 111;
	public static final int STATUS_COMMUNITY_NOUSER = 112;
	public static final int STATUS_WRONG_PARAMETER = 113;
	public static final int STATUS_WRONG_PASSWORD = 114;

	public static final int STATUS_UNKNOWN = 0;

	public static String accountUrl = null;

	/**
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The application context rather than the service is stored, so the static field does not
		// hold on to this service instance.
		context = getApplicationContext();
		// The ringtone lists are static, so the scan runs only for the first service instance in
		// the process; until it ends, getRingtones returns null.
		if ((ringtoneEntries == null) || (ringtoneEntriesValues == null)) {
			new SetRingtones().execute();
		}
	}

	public int onCreateCommand(Intent intent, int flags, int startId)
	{
		return 0;
	}

	/**
	 * @see android.app.Service#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Start requests bypass the Messenger path: the boot id triggers GCM registration and a
		// SERVICE_READ extra becomes a form request.
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey(SERVICE_ID)) {
					if (extras.getString(SERVICE_ID).equals("BootUpReceiver")) {
						this.startGCM();
					}
				}
				if (extras.containsKey(SERVICE_READ)) {
					// Builds the bundle a caller would send, with RETURN_NONE so the form task
					// sends no reply; the uid is the value of the SERVICE_READ extra.
					Bundle service = new Bundle();
					Bundle params = new Bundle();
					service.putInt(ACTION, ACTION_FORM);
					service.putInt(SERVICE_CALLER, 0);
					service.putInt(SERVICE_RESPONSE_OK, 0);
					service.putInt(SERVICE_RESPONSE_FAIL, 0);
					service.putInt(SERVICE_RESPONSE_EXPIRED, 0);
					service.putInt(SERVICE_RESPONSE_NOTREGISTERED, 0);
					service.putString(RETURN_ID, RETURN_NONE);
					params.putInt(ACTION, 1);
					params.putString("uid", extras.getString(SERVICE_READ));
					service.putBundle(PARAMETERS, params);
					// Started directly rather than through ServiceHandler, so no suffix is added
					// and nothing is parked in params.
					new InternalForm.ServiceForm().execute(service);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @see android.app.Service#onBind(Intent)
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// Binds without a SERVICE_ID extra register nothing and only receive the binder.
		Bundle extras = intent.getExtras();
		if ((extras != null) && (extras.containsKey(SERVICE_ID))) {
			// "JdCaptcha" with queued GCM errors is registered and then flushed; "JdCaptcha" with
			// an empty queue falls to the last branch and is only registered.
			if (extras.getString(SERVICE_ID).equals("JdCaptcha") && (gcmErrors != null) && (gcmErrors.size() > 0)) {
				// Application is starting with pending errors, send them
				outMessenger.put(extras.getString(SERVICE_ID), (Messenger)extras.get(SERVICE_MESSENGER));
				sendErrors();
			} else if (extras.getString(SERVICE_ID).equals("BootUpReceiver")) {
				// The boot receiver only triggers GCM registration; its Messenger is not stored,
				// so it never gets replies.
				this.startGCM();
			} else {
				outMessenger.put(extras.getString(SERVICE_ID), (Messenger)extras.get(SERVICE_MESSENGER));
			}
		}
		// The same binder is returned whichever branch ran.
		return inMessenger.getBinder();
	}

	/**
	 * Registers a reply Messenger without binding, in the same map onBind fills.
	 */
	public static void bindIt(String serviceId, Messenger messenger)
	{
		outMessenger.put(serviceId, messenger);
	}

	/**
	 * Gets the ringtone list known by the Android device.
	 * 
	 * @param type	Type of ringtone which was defined in the RingtoneManager
	 *              (getRingtonesValues are quite the same).
	 * @return			List of ringtone names.
	 */
	public static String[] getRingtones(int type)
	{
		// Null while SetRingtones is still running, or for a type that is not scanned or has no
		// entries; only alarm, notification and ringtone types are scanned.
		return (((ringtoneEntries != null) && (ringtoneEntries.indexOfKey(type) >= 0))
				? ringtoneEntries.get(type) : null);
	}

	/**
	 * Gets the list of ringtone URIs.
	 * 
	 * @param type Type of ringtone which was defined in the RingtoneManager
	 *             (getRingtones are quite the same).
	 * @return     List of URI strings which are the value of ringtone (use with Uri.parse).
	 */
	public static String[] getRingtonesValues(int type)
	{
		return (((ringtoneEntriesValues != null) && (ringtoneEntriesValues.indexOfKey(type) >= 0))
				? ringtoneEntriesValues.get(type) : null);
	}

	private static void startGCM()
	{
		// Device and manifest checks come first; registration is requested only when no
		// registration id is stored (empty string), and the call does not wait for the result.
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		final String regId = GCMRegistrar.getRegistrationId(context);
		if (regId.equals("")) {
			GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
		}
	}

	private static void sendErrors()
	{
		// Walks keys from highest to lowest, so the newest error goes out first; each is removed
		// after sending, leaving the array empty so the next error gets key 0 again.
		for (int n = gcmErrors.size() - 1; n >= 0; n--) {
			Bundle data = new Bundle();
			Bundle params = new Bundle();
			params.putString("error", gcmErrors.get(n));
			// Error messages use arg1 -1 and the "params" key, like ServiceHandler.postExecute
			// replies.
			Message msg = Message.obtain();
			msg.arg1 = -1;
			data.putBundle("params", params);
			msg.setData(data);
			sendResponse("JdCaptcha", msg);
			gcmErrors.remove(n);
		}
	}

	private static void sendResponse(String returnId, Message message)
	{
		try
		{
			// A null id or RETURN_NONE means the caller wanted no reply.
			if ((returnId != null) && (!returnId.equals(RETURN_NONE))) {
				// Strips the "%%sep%%n" suffix added in handleMessage; for example "Home%%sep%%2"
				// is delivered to the Messenger registered as "Home".
				String [] split = returnId.split("%%sep%%");
				returnId = split[0];
				if (outMessenger.get(returnId) != null) {
					outMessenger.get(returnId).send(message);
				} else {
					Log.e("Can't send the response (to " + returnId + ")...");
				}
			}
		} catch (RemoteException e) {
			// returnId now holds the bare caller id; a failed send to "JdCaptcha" is dropped
			// silently, while other callers cause a toast and a log entry.
			if (!returnId.equals("JdCaptcha")) {
				Toast.makeText(context, R.string.fatal_error, Toast.LENGTH_LONG).show();
				Log.e("Exception sending message", e);
			}
		}
	}

	/**
	 * Builds the shared Server once, with the stored device_id, which may be null. With registered
	 * true and no stored device_id it returns false and builds nothing. Once a Server exists it
	 * returns true without re-reading the config, until resetServer clears it. Example: registered
	 * false with no device_id gives a Server with a null id and true.
	 */
	public static boolean serverCheck(boolean registered)
	{
		boolean result = true;
		if (server == null) {
			Config config = new Config(context, "register");
			String accountId = config.getKeyAsString("device_id");
			if ((registered && (accountId != null)) || !registered) {
				server = new Server(context, accountId);
				server.setPreferencesTimeout();
			} else {
				result = false;
			}
		}
		return result;
	}

	public static boolean messengerDefined(String serviceId)
	{
		return ((serviceId != null) && (outMessenger.get(serviceId) != null));
	}

	public static Context getContext()
	{
		return context;
	}

	/**
	 * Arrays are sized from the cursor count and written at the cursor position, so a title and a
	 * URI at the same index belong to the same ringtone.
	 */
	private class SetRingtones extends AsyncTask<String, Void, Integer>
	{
		@Override
		protected Integer doInBackground(String... urls)
		{
			int[] rings = { RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE };
			// The maps are replaced before filling, so a reader on another thread may find a type
			// missing while the scan runs.
			ringtoneEntries = new SparseArray<>();
			ringtoneEntriesValues = new SparseArray<>();
			for (int n = 0; n < rings.length; n++) {
				// A new manager per type, because setType fixes which ringtones one manager's
				// cursor lists.
				RingtoneManager manager = new RingtoneManager(context);
				manager.setType(rings[n]);
				Cursor cursor = manager.getCursor();
				final int count = cursor.getCount();
				// A type with an empty cursor gets no map entry.
				if ((count > 0) || cursor.moveToFirst()) {
					String[] entries = new String[count];
					String[] values = new String[count];
					while (!cursor.isAfterLast() && cursor.moveToNext()) {
						int position = cursor.getPosition();
						Ringtone ringtone = manager.getRingtone(position);
						entries[position] = ringtone.getTitle(context);
						values[position] = manager.getRingtoneUri(position).toString();
					}
					ringtoneEntries.put(rings[n], entries);
					ringtoneEntriesValues.put(rings[n], values);
				}
				// The cursor is closed for every type, whether or not it produced entries.
				cursor.close();
			}
			return 0;
		}
	}

	/**
	 * Service's class to process Server calls asynchronously.
	 */
	public static class ServiceTask extends AsyncTask<Bundle, Integer, Integer>
	{
		/**
		 * ServiceTask's own status values, which differ from the outer class's (OK is 103 here and
		 * 100 outside); inside ServiceTask the bare names resolve to these.
		 */
		public static final int STATUS_APPLICATION_OLD = 105;
		public static final int STATUS_FAIL = 102;
		public static final int STATUS_NO_RETURN = 100;
		public static final int STATUS_OK = 103;
		public static final int STATUS_RETURN = 101;
		public static final int STATUS_TIMEOUT = 104;
		public static final int STATUS_WRONG_RESPONSE = 106;

		/**
		 * Command names understood by serverGetJSON; the first array element selects the Server
		 * call.
		 */
		public static final String SERVER_ANONYMOUS_REFRESH = "anonymousRefresh";
		public static final String SERVER_CODE_REGISTRATION = "codeRegistration";
		public static final String SERVER_DEVICE_UNREGISTRATION = "deviceUnregistration";
		public static final String SERVER_GET_ANONYMOUS = "getAnonymous";
		public static final String SERVER_GET_COMMUNITY = "getCommunity";
		public static final String SERVER_GET_CONFIG = "getConfig";
		public static final String SERVER_GET_DEVICE = "getDevice";
		public static final String SERVER_GET_URL = "getUrl";
		public static final String SERVER_INVITE_USERNAME = "inviteUsername";
		public static final String SERVER_READ = "read";
		public static final String SERVER_RESTORE_CONTROLLER = "restoreController";
		public static final String SERVER_RESTORE_PREFERENCES = "restorePreferences";
		public static final String SERVER_RESTORE_SCHEDULER = "restoreScheduler";
		public static final String SERVER_SAVE_CONTROLLER = "saveController";
		public static final String SERVER_SAVE_PREFERENCES = "savePreferences";
		public static final String SERVER_SAVE_SCHEDULER = "saveScheduler";
		public static final String SERVER_SEND_LOG = "sendLog";
		public static final String SERVER_SET_COMMUNITY = "setCommunity";
		public static final String SERVER_UNREGISTRATION = "unregistration";
		public static final String SERVER_UPDATE_ANONYMOUS = "updateAnonymous";
		public static final String SERVER_UPDATE_CONFIG = "updateConfig";
		public static final String SERVER_UPDATE_DEVICE = "updateDevice";
		public static final String SERVER_UPDATE_DEVICES = "updateDevices";
		public static final String SERVER_UPDATE_MIXED = "updateMixed";
		public static final String SERVER_UPDATE_REGISTRATION = "updateRegistration";
		public static final String SERVER_USERNAME_REGISTRATION = "usernameRegistration";

		/**
		 * Suffixed reply id of the current request, set in doInBackground and read again by
		 * onPostExecute and parseParameters.
		 */
		private String returnId;

		protected boolean checkServer(boolean registered)
		{
			return serverCheck(registered);
		}

		/**
		 * Null content (no answer or an unparseable one) gives TIMEOUT; a status of "OLD", "FAIL"
		 * or "OK" maps to its code, and a missing or unknown status gives WRONG_RESPONSE. Example:
		 * {"status":"OK"} gives 103.
		 */
		protected int checkStatus(JSONObject content)
		{
			int result = STATUS_WRONG_RESPONSE;
			if (content != null) {
				try {
					if (!content.has("status")) {
						result = STATUS_WRONG_RESPONSE;
					} else if (content.getString("status").equals("OLD")) {
						result = STATUS_APPLICATION_OLD;
					} else if (content.getString("status").equals("FAIL")) {
						result = STATUS_FAIL;
					} else if (content.getString("status").equals("OK")) {
						result = STATUS_OK;
					} else {
						result = STATUS_WRONG_RESPONSE;
					}
				} catch (JSONException e) {
					Log.e("Fail to parse the status value", e);
					result = STATUS_WRONG_RESPONSE;
				}
			} else {
				result = STATUS_TIMEOUT;
			}
			return result;
		}

		@Override
		protected Integer doInBackground(Bundle... parameters)
		{
			returnId = null;
			// Records the reply id only; the result is RETURN when the bundle carries RETURN_ID
			// and NO_RETURN otherwise.
			if ((parameters != null) && (parameters.length > 0) && parameters[0].containsKey(RETURN_ID)) {
				returnId = parameters[0].getString(RETURN_ID);
			}
			return returnId == null ? STATUS_NO_RETURN : STATUS_RETURN;
		}

		protected Context getContext()
		{
			return context;
		}

		/**
		 * Maps a reply's STATUS to a message resource. Only APPLICATION_OLD also gives a URL
		 * resource (market_url); OK keeps the defaults with noError true; TIMEOUT gives
		 * no_connection and every other value gives undefined_error. It uses ServiceTask's codes,
		 * so a status of 103 reads as OK.
		 */
		public static ErrorID getErrorID(Bundle params)
		{
			ErrorID errorID = new ErrorID();
			switch (params.getInt(STATUS)) {
				case STATUS_APPLICATION_OLD:
					errorID.noError = false;
					errorID.errorID = R.string.application_old;
					errorID.urlID = R.string.market_url;
					break;
				case STATUS_FAIL:
					errorID.noError = false;
					errorID.errorID = R.string.undefined_error;
					errorID.urlID = 0;
					break;
				case STATUS_OK:
					// Nothing to do cause it's ok
					break;
				case STATUS_TIMEOUT:
					errorID.noError = false;
					errorID.errorID = R.string.no_connection;
					errorID.urlID = 0;
					break;
				case STATUS_WRONG_RESPONSE:
					errorID.noError = false;
					errorID.errorID = R.string.undefined_error;
					errorID.urlID = 0;
					break;
				default:
					errorID.noError = false;
					errorID.errorID = R.string.undefined_error;
					errorID.urlID = 0;
					break;
			}
			return errorID;
		}

		@Override
		protected void onPostExecute(Integer status)
		{
			// With a real reply id, the status and the parked parameters go back with arg1 -1
			// under the PARAMETERS key, while ServiceHandler.postExecute replies use "params"; a
			// receiver must read the key that matches the sender.
			if ((returnId == null) || returnId.equals(RETURN_NONE)) {
				this.parseNoReturnParameters(status);
			} else {
				Bundle data = new Bundle();
				Message msg = Message.obtain();
				msg.arg1 = -1;
				data.putInt(STATUS, status);
				data.putBundle(PARAMETERS, this.parseParameters());
				msg.setData(data);
				sendResponse(returnId, msg);
			}
		}

		/**
		 * Hook run for requests that expect no reply; it is empty here, so such a request does
		 * nothing once finished unless a subclass overrides it.
		 */
		protected void parseNoReturnParameters(Integer status)
		{
		}

		protected Bundle parseParameters()
		{
			// Takes the parked parameters out of the shared map; a second call for the same id
			// returns null because the entry is gone.
			Bundle result = params.get(returnId);
			params.remove(returnId);
			return result;
		}

		protected void resetServer()
		{
			// The next serverCheck then builds a new Server and re-reads device_id.
			server = null;
		}

		protected JSONObject serverGetJSON(String ... parameters)
		{
			String result = null;
			JSONObject json = null;
			// parameters[0] picks the Server call and the other elements are its arguments. The
			// raw answer goes through Utilities.getJSON and is then parsed. The result is null
			// when no command matched, no string came back or parsing failed, which checkStatus
			// reports as TIMEOUT. server is used without a null check, so serverCheck must have
			// succeeded first.
			if ((parameters != null) && (parameters.length > 0)) {
				// anonymousRefresh and getAnonymous make the same Server call.
				if (parameters[0].equals(SERVER_ANONYMOUS_REFRESH)) {
					result = Utilities.getJSON(server.getAnonymous());
				} else if (parameters[0].equals(SERVER_CODE_REGISTRATION)) {
					// Code and username registration give null when their arguments are missing;
					// most other commands index parameters[1] to [3] directly and need them
					// present.
					if (parameters.length > 1) {
						String code = parameters[1];
						String regId = FragmentActivity.getRegistrationId(context);
						result = Utilities.getJSON(server.sendCodeRegistration(code, regId));
					}
				} else if (parameters[0].equals(SERVER_DEVICE_UNREGISTRATION)) {
					result = Utilities.getJSON(server.unregisterDevice(parameters[1]));
				} else if (parameters[0].equals(SERVER_GET_ANONYMOUS)) {
					result = Utilities.getJSON(server.getAnonymous());
				} else if (parameters[0].equals(SERVER_GET_COMMUNITY)) {
					result = Utilities.getJSON(server.getCommunity());
				} else if (parameters[0].equals(SERVER_GET_CONFIG)) {
					result = Utilities.getJSON(server.getConfig());
				} else if (parameters[0].equals(SERVER_GET_DEVICE)) {
					result = Utilities.getJSON(server.getDevice());
				} else if (parameters[0].equals(SERVER_GET_URL)) {
					result = Utilities.getJSON(server.getMessage(parameters[1]));
				} else if (parameters[0].equals(SERVER_INVITE_USERNAME)) {
					result = Utilities.getJSON(server.inviteUsername(parameters[1]));
				} else if (parameters[0].equals(SERVER_READ)) {
					result = Utilities.getJSON(server.read(parameters[1]));
				} else if (parameters[0].equals(SERVER_RESTORE_CONTROLLER)) {
					result = Utilities.getJSON(server.restoreController(parameters.length > 1 ? parameters[1] : null));
				} else if (parameters[0].equals(SERVER_RESTORE_PREFERENCES)) {
					result = Utilities.getJSON(server.restorePreferences(parameters.length > 1 ? parameters[1] : null));
				} else if (parameters[0].equals(SERVER_RESTORE_SCHEDULER)) {
					result = Utilities.getJSON(server.restoreScheduler(parameters.length > 1 ? parameters[1] : null));
				} else if (parameters[0].equals(SERVER_SAVE_CONTROLLER)) {
					result = Utilities.getJSON(server.saveController(parameters[1]));
				} else if (parameters[0].equals(SERVER_SAVE_PREFERENCES)) {
					result = Utilities.getJSON(server.savePreferences(parameters[1]));
				} else if (parameters[0].equals(SERVER_SAVE_SCHEDULER)) {
					result = Utilities.getJSON(server.saveScheduler(parameters[1]));
				} else if (parameters[0].equals(SERVER_SET_COMMUNITY)) {
					result = Utilities.getJSON(server.setCommunity(parameters[1], parameters[2], parameters[3]));
				} else if (parameters[0].equals(SERVER_UNREGISTRATION)) {
					result = Utilities.getJSON(server.unregisterDevice());
				} else if (parameters[0].equals(SERVER_UPDATE_ANONYMOUS)) {
					// The update commands pass the whole array, command name included, to the
					// Server.
					result = Utilities.getJSON(server.setAnonymous(parameters));
				} else if (parameters[0].equals(SERVER_UPDATE_CONFIG)) {
					result = Utilities.getJSON(server.setConfig(parameters));
				} else if (parameters[0].equals(SERVER_UPDATE_DEVICE)) {
					result = Utilities.getJSON(server.setDevice(parameters[1], parameters[2], parameters[3]));
				} else if (parameters[0].equals(SERVER_UPDATE_DEVICES)) {
					result = Utilities.getJSON(server.setDevices(parameters));
				} else if (parameters[0].equals(SERVER_UPDATE_MIXED)) {
					result = Utilities.getJSON(server.setMixed(parameters));
				} else if (parameters[0].equals(SERVER_UPDATE_REGISTRATION)) {
					result = Utilities.getJSON(server.updateRegistration(parameters[1]));
				} else if (parameters[0].equals(SERVER_USERNAME_REGISTRATION)) {
					if (parameters.length > 2) {
						String user = parameters[1];
						String pass = parameters[2];
						String regId = FragmentActivity.getRegistrationId(context);
						result = Utilities.getJSON(server.sendUsernameRegistration(user, pass, regId));
					}
				}
			}
			if (result != null) {
				try {
					json = new JSONObject(result);
				} catch (JSONException e) {
					Log.e("Fail to parse JSON string.", e);
					json = null;
				}
			}
			return json;
		}

		protected JSONObject serverGetJSON(String param0, String[] param1, String[] param2, String[] param3, String[] param4)
		{
			// Flattens the command name and up to four arrays, skipping nulls, into one array in
			// order; e.g. param1 {"a","b"}, param2 null, param3 {"c"} and param4 null give count 4
			// and {param0,"a","b","c"}.
			int count = 1;
			if (param1 != null) { count += param1.length; }
			if (param2 != null) { count += param2.length; }
			if (param3 != null) { count += param3.length; }
			if (param4 != null) { count += param4.length; }
			String[] params = new String[count];
			params[0] = param0;
			// count is reused as the write index once the array size is fixed.
			count = 1;
			if (param1 != null) {
				for (int n = 0; n < param1.length; n++) {
					params[count] = param1[n];
					count++;
				}
			}
			if (param2 != null) {
				for (int n = 0; n < param2.length; n++) {
					params[count] = param2[n];
					count++;
				}
			}
			if (param3 != null) {
				for (int n = 0; n < param3.length; n++) {
					params[count] = param3[n];
					count++;
				}
			}
			if (param4 != null) {
				for (int n = 0; n < param4.length; n++) {
					params[count] = param4[n];
					count++;
				}
			}
			return this.serverGetJSON(params);
		}

		protected JSONObject serverGetJSON(String id, File file)
		{
			String result = null;
			JSONObject json = null;
			// Only sendLog takes a file; any other id gives null.
			if (id.equals(SERVER_SEND_LOG)) {
				result = Utilities.getJSON(server.sendLog(file));
			}
			if (result != null) {
				try {
					json = new JSONObject(result);
				} catch (JSONException e) {
					Log.e("Fail to parse JSON string.", e);
					json = null;
				}
			}
			return json;
		}

		/**
		 * Result of getErrorID; a fresh instance means no error, with resource ids 0 for no
		 * message and no URL.
		 */
		public static class ErrorID
		{
			public boolean noError;
			public int errorID;
			public int urlID;

			public ErrorID()
			{
				this.noError = true;
				this.errorID = 0;
				this.urlID = 0;
			}
		}
	}

	/**
	 * Handler dispatching the incoming requests to the matching task.
	 */
	static class ServiceHandler extends Handler
	{
		/**
		 * id and isAnonymous are set by the handler for each request and copied by each Download
		 * when it is created.
		 */
		int id;
		/**
		 * ACTION_DOWNLOAD_URL sets only id, so a Download created for it keeps isAnonymous from
		 * the previous request.
		 */
		boolean isAnonymous;

		@Override
		public void handleMessage(Message msg)
		{
			Bundle data = msg.getData();
			String returnId = data.getString(RETURN_ID);
			// For a real reply id, finds the smallest free n so that concurrent requests from the
			// same caller get distinct keys; with "Home%%sep%%0" already parked the new id becomes
			// "Home%%sep%%1". The bundle is rewritten so the task reads the suffixed id.
			if ((returnId != null) && (!returnId.equals(RETURN_NONE))) {
				int n = 0;
				while (params.containsKey(returnId + "%%sep%%" + n)) { n++; }
				returnId += ("%%sep%%" + n);
				params.put(returnId, data.getBundle(PARAMETERS));
				data.putString(RETURN_ID, returnId);
			}
			// Each action starts a new AsyncTask; most get the whole bundle, while downloads and
			// language updates get strings.
			switch (data.getInt(ACTION))
			{
				case ACTION_COMMUNITY:
					new Community.ServiceCommunity().execute(data);
					break;
				case ACTION_CONFIG:
					new Config.ServiceConfig().execute(data);
					break;
				case ACTION_CONTROLLER:
					new ControllerFragment.ServiceController().execute(data);
					break;
				case ACTION_DEVICE:
					new Device.ServiceDevice().execute(data);
					break;
				case ACTION_DOWNLOAD_RAW:
					String urlRaw = data.getString(URL);
					// Download arguments are the reply id, the URL, the notification flag and the
					// update flag; a raw download replies to the caller and stores only the
					// expiry, not the content.
					new Download().execute(returnId, urlRaw, "false", "false");
					break;
				case ACTION_EXPIRE_NOTIFY:
					this.id = data.getInt(SERVICE_ID);
					this.isAnonymous = data.getBoolean("isAnonymous");
					// Notifies instead of replying, and stores only the expiry because update is
					// "false".
					new Download().execute(returnId, data.getString(URL), "true", "false");
					break;
				case ACTION_FORM:
					new InternalForm.ServiceForm().execute(data);
					break;
				case ACTION_DOWNLOAD_NOTIFY:
					this.id = data.getInt(SERVICE_ID);
					this.isAnonymous = data.getBoolean("isAnonymous");
					// With only three arguments update stays true, so the content is stored before
					// the notification is built.
					new Download().execute(returnId, data.getString(URL), "true");
					break;
				case ACTION_DOWNLOAD_URL:
					String urlDownload = data.getString(URL);
					this.id = data.getInt(SERVICE_ID);
					// Two arguments: no notification, content stored and a reply sent.
					new Download().execute(returnId, urlDownload);
					break;
				case ACTION_GCM_ERROR:
					// Queues the error; if the main app has not bound yet, it waits there until
					// onBind flushes it.
					if (gcmErrors == null) {
						gcmErrors = new SparseArray<>();
					}
					gcmErrors.put(gcmErrors.size(), data.getString("error"));
					if (outMessenger.get("JdCaptcha") != null) {
						sendErrors();
					}
					break;
				case ACTION_NOTIFY_APPLI:
					new Notify.ServiceNotifyAppli().execute(data);
					break;
				// Device registration and registration run the same task.
				case ACTION_REGISTER_DEVICE:
					new RegisterFragment.ServiceRegister().execute(data);
					break;
				case ACTION_REGISTRATION:
					new RegisterFragment.ServiceRegister().execute(data);
					break;
				case ACTION_RESTORE_PREFERENCES:
					new Preferences.ServiceRestorePreferences().execute(data);
					break;
				case ACTION_SAVE_PREFERENCES:
					new Preferences.ServiceSavePreferences().execute(data);
					break;
				case ACTION_SCHEDULER:
					new SchedulerFragment.ServiceScheduler().execute(data);
					break;
				case ACTION_SEND_LOG:
					new PreferencesActivity.SendLogService().execute(data);
					break;
				case ACTION_UPDATE_LANG:
					String urlLang = data.getString(URL);
					new LangUpdate().execute(returnId, urlLang);
					break;
				case ACTION_UPDATE_MIXED:
					new HomeFragment.ServiceUpdateMixed().execute(data);
					break;
				// Drops the parked parameters and replies with arg1 0 and the string "FAIL" as
				// status, unlike the int status of other replies.
				default:
					Log.e("DownloadService[handler]: What?");
					Bundle result = new Bundle();
					result.putString(STATUS, "FAIL");
					Message response = Message.obtain();
					response.arg1 = 0;
					data.putBundle("params", params.get(returnId));
					params.remove(returnId);
					response.setData(result);
					sendResponse(returnId, response);
					break;
			}
		}

		private void postExecute(int status, String returnId)
		{
			// Reply for Download and LangUpdate: the int status plus the parked parameters under
			// "params", with arg1 -1, and the map entry removed. RETURN_NONE sends nothing and a
			// null id is only logged.
			if ((returnId != null) && (! returnId.equals(RETURN_NONE))) {
				Bundle response = new Bundle();
				Message message = Message.obtain();
				message.arg1 = -1;
				response.putInt(STATUS, status);
				response.putBundle("params", params.get(returnId));
				params.remove(returnId);
				message.setData(response);
				sendResponse(returnId, message);
			} else {
				if (returnId == null) {
					Log.e("postExecute with null");
				}
			}
		}

		private class Download extends AsyncTask<String, Void, Integer>
		{
			String returnId;
			boolean sendNotification;
			/**
			 * Field initializers run when the task is created on the handler thread, so the id and
			 * flag set just before in handleMessage are captured here.
			 */
			int id = ServiceHandler.this.id;
			boolean isAnonymous = ServiceHandler.this.isAnonymous;

			@Override
			protected Integer doInBackground(String... parameters)
			{
				this.returnId = parameters[0];
				boolean update = true;
				this.sendNotification = false;
				if ((parameters.length > 2) && parameters[2].equals("true")) {
					this.sendNotification = true;
				}
				if ((parameters.length > 3) && parameters[3].equals("false")) {
					update = false;
				}
				Integer status = STATUS_FAIL;
				// At most two attempts; the loop repeats only when no Server can be made or no
				// answer came, and any parsed answer or parse error ends it.
				for (int n = 0; n < 2; ++n) {
					if (serverCheck(true)) {
						String url = parameters[1];
						String result = server.getMessage(url);
						status = STATUS_FAIL;
						try {
							if (result != null) {
								JSONObject json = new JSONObject(result);
								// An expired item is answered "response":"EXPIRED", as InternalForm.ServiceForm reads it.
								if (json.getString("status").equals("OK") && !json.optString("response").equals("EXPIRED")) {
									status = STATUS_INTERNAL;
									Log log = new Log(context, id);
									// A delete answer gives OK only if the local log entry was
									// deleted.
									if (json.has("delete") && json.getString("delete").equals("true")) {
										if (log.delete()) {
											status = STATUS_OK;
										}
										break;
									}
									// With update the content replaces the stored content and OK
									// depends on that write; without update only the expiry is
									// stored.
									if (update) {
										if (json.has("expire")) {
											log.setExpire(json.getLong("expire"));
										}
										if (log.updateContent(json.getJSONObject("content").toString())) {
											status = STATUS_OK;
										}
										break;
									}
									if (json.has("expire")) {
										log.setExpire(json.getLong("expire"));
									}
									status = STATUS_OK;
									break;
								}
								// A non-OK answer gives STATUS_EXPIRED when marked expired and
								// stays FAIL otherwise.
								if (json.optString("response").equals("EXPIRED")) {
									status = STATUS_EXPIRED;
								}
								break;
							}
							// A null answer counts as a timeout and allows the second attempt.
							status = STATUS_TIMEOUT;
						} catch (JSONException e) {
							// Also reached when "status" or "content" is missing, since getString
							// and getJSONObject throw then.
							Log.e("Fail to parse the result.", e);
							Log.e("url = " + url);
							Log.e("content = " + result);
							break;
						}
					}
				}
				return status;
			}

			@Override
			protected void onPostExecute(Integer status)
			{
				// The notification path never replies to the caller; it only drops the parked
				// parameters.
				if (this.sendNotification) {
					params.remove(returnId);
					if (status == STATUS_OK) {
						Log log = new Log(context, id);
						// A log already marked read gets its read state recomputed and no
						// notification.
						if (log.isRead()) {
							// Already read: only update the log, no notification
							log.computeRead();
						} else {
							Notification notification = new Notification(context);
							notification.setIsAnonymous(isAnonymous);
							notification.setID(id);
							notification.setTitle(log.getTitle(), log.getMessage());
							notification.setURL(log.getURL());
							notification.setType(log.getType());
							notification.setContent(log.getContent());
							// The expiry passed on is expire minus received, narrowed to int.
							notification.setExpire((int)(log.getExpire() - log.getReceived()));
							PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
							KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
							Preferences preferences = new Preferences(context);
							String solver = preferences.getString("prefCaptchaSolver", "builtin");
							// The captcha opens at once only with the popup solver, opening
							// enabled, the screen on and the keyguard off; the defaults "builtin"
							// and false keep it a plain notification.
							if (solver.equals("popup") && preferences.getBoolean("prefOpenCaptchaNotification", false)
									&& powerManager.isScreenOn() && (! keyguardManager.inKeyguardRestrictedInputMode())) {
								Intent intent = notification.getIntent();
								// NEW_TASK is required because the activity is started from the
								// application context, not from an activity.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							} else {
								notification.send();
							}
						}
					}
				} else {
					postExecute(status, returnId);
				}
			}
		}

		/**
		 * Downloads a language file, checks its MD5 against the "md5" field and saves it; a delete
		 * answer removes the saved language instead.
		 */
		private class LangUpdate extends AsyncTask<String, Void, Integer>
		{
			String returnId;

			@Override
			protected Integer doInBackground(String... params)
			{
				returnId = params[0];
				Integer status = STATUS_FAIL;
				for (int n = 0; n < 2; ++n) {
					if (serverCheck(true)) {
						String url = params[1];
						String result = server.getMessage(url);
						status = STATUS_FAIL;
						try {
							if (result != null) {
								JSONObject json = new JSONObject(result);
								if (json.getString("status").equals("OK")) {
									// Status is OK once the server answers OK; a checksum mismatch
									// is only logged, and the file is then not saved.
									status = STATUS_OK;
									if (json.has("delete") && json.getString("delete").equals("true")) {
										Utilities.langDelete(context);
										break;
									}
									try {
										MessageDigest messageDigest = MessageDigest.getInstance("MD5");
										messageDigest.reset();
										// The hash covers the trimmed content in the platform
										// default charset, while the untrimmed content is what
										// gets saved.
										messageDigest.update(json.getString("content").trim().getBytes());
										byte[] digest = messageDigest.digest();
	
										// BigInteger drops leading zeros, so the hex string is
										// left-padded to 32 digits; a digest whose first byte is
										// 0x0a gives 31 digits and gets one "0".
										String strDigest = new BigInteger(1, digest).toString(16);
										String append = "0";
										while (strDigest.length() < 32) {
											strDigest = append + strDigest;
										}
	
										if (strDigest.equals(json.getString("md5"))) {
											Utilities.langSave(context, json.getString("content"));
										} else {
											Log.e("Checksum computed differs from expected (" + strDigest +
														" vs " + json.getString("md5") + ")");
										}
									} catch (NoSuchAlgorithmException e) {
										Log.e("Algorithm issue", e);
									}
									break;
								}
								// A non-OK answer leaves FAIL and ends without a second attempt.
								break;
							} else {
								// No answer counts as a timeout and allows the second attempt.
								status = STATUS_TIMEOUT;
							}
						} catch (JSONException e) {
							Log.e("Fail to parse the result.", e);
							Log.e("url = " + url);
							Log.e("content = " + result);
							break;
						}
					}
				}
				return status;
			}

			@Override
			protected void onPostExecute(Integer status)
			{
				// Replies through the handler's postExecute, like Download when it does not
				// notify.
				postExecute(status, returnId);
			}
		}
	}
}
