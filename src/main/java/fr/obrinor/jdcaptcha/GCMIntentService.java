/*
 * Hooks that GCMBaseIntentService calls. The error and registration hooks build bundles keyed by
 * DownloadService constants and hand them to FragmentActivity.sendService with the DOWNLOAD
 * target. onMessage instead passes the intent to a new Notify.
 */
package fr.obrinor.jdcaptcha;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalnovik.common.FragmentActivity;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives what GCM hands the app, on a worker thread: push messages go to Notify, a new
 * registration id goes to the server when this device is registered, and errors go to
 * DownloadService, which shows them on the main screen.
 */
public class GCMIntentService extends GCMBaseIntentService {
	public GCMIntentService() {
		super();
	}

	@Override
	protected void onError(Context context, String errorId) {
		// The error id goes under the plain key "error", and the action constant tells
		// DownloadService what the bundle is.
		Bundle bundle = new Bundle();
		bundle.putInt(DownloadService.ACTION, DownloadService.ACTION_GCM_ERROR);
		bundle.putString("error", errorId);
		FragmentActivity.sendService(context, FragmentActivity.DOWNLOAD, bundle);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Notify.parse needs the type; a message without one is dropped.
		if (intent.getStringExtra("type") != null) {
			new Notify(context).parse(intent);
		} else {
			Log.e("Push message without type");
		}
	}

	/**
	 * An unregistered device sends its id later, with its registration request; a registered one
	 * updates the id on the server now.
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The device id comes from the stored registration config; null or empty means the device
		// has not registered with the server yet.
		Config register = new Config(context, Config.REGISTER);
		String deviceId = register.getKeyAsString(Config.REGISTER_DEVICE_ID);
		if (deviceId != null && !deviceId.equals("")) {
			Bundle bundle = new Bundle();
			Bundle parameters = new Bundle();
			bundle.putInt(DownloadService.ACTION, DownloadService.ACTION_REGISTRATION);
			// The caller and every response code are 0 because the request starts in this service,
			// with no screen supplying codes.
			bundle.putInt(DownloadService.SERVICE_CALLER, 0);
			bundle.putInt(DownloadService.SERVICE_RESPONSE_OK, 0);
			bundle.putInt(DownloadService.SERVICE_RESPONSE_FAIL, 0);
			bundle.putInt(DownloadService.SERVICE_RESPONSE_NOTREGISTERED, 0);
			// Asks RegisterFragment for its refresh action, with the new registration id as the
			// key.
			parameters.putInt(RegisterFragment.ACTION, RegisterFragment.ACTION_REFRESH);
			parameters.putString(RegisterFragment.KEY, registrationId);
			bundle.putBundle(DownloadService.PARAMETERS, parameters);
			FragmentActivity.sendService(context, FragmentActivity.DOWNLOAD, bundle);
		}
	}
}
