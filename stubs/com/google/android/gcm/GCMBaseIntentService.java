/*
 * Stand-in for the GCM client library (com.google.android.gcm), which no package registry
 * serves: the base of the app's GCMIntentService. Each intent is handled on the service's worker
 * thread: a registration result goes to onRegistered or onError, a message to onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A service restarted by the system may get no intent.
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String action = intent.getAction();
		// Only registration results and messages are handled here; the library also reports
		// unregistration and deleted messages through callbacks this stub lacks.
		if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			} else if (error != null) {
				onError(context, error);
			}
		} else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
			onMessage(context, intent);
		}
	}

	/**
	 * Called when the registration failed; errorId names the reason.
	 */
	protected abstract void onError(Context context, String errorId);

	/**
	 * Called for each message; its data are the intent's extras.
	 */
	protected abstract void onMessage(Context context, Intent intent);

	/**
	 * Called with the new registration id, already stored for getRegistrationId.
	 */
	protected abstract void onRegistered(Context context, String registrationId);
}
