/*
 * Stand-in for the GCM client library (com.google.android.gcm), which no package registry
 * serves: the receiver that the manifest declares for the REGISTRATION and RECEIVE broadcasts.
 * It hands each one to the app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context.getPackageName(), GCMRegistrar.getServiceClassName(context));
		// Starts the service without the wake lock the library takes.
		context.startService(service);
	}
}
