/*
 * Stand-in for the GCM client library (com.google.android.gcm), which no package registry
 * serves. It keeps only what the app calls. In place of Google's servers it makes the
 * registration id itself: a random id kept in the app's SharedPreferences, delivered to the
 * app's <package>.GCMIntentService the way the library delivers one.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_ERROR = "error";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Throws UnsupportedOperationException on a device too old for GCM (before API level 8).
	 */
	public static void checkDevice(Context context) {
		// The library also requires the Google Services Framework package to be installed; this
		// stub checks the API level only.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
					+ Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * Throws IllegalStateException when the manifest declares no <package>.GCMIntentService,
	 * the service that receives the registration id and the messages.
	 */
	public static void checkManifest(Context context) {
		String className = getServiceClassName(context);
		try {
			// Only the service is looked up; the library's check also covers the permissions and
			// the receiver declared in the manifest.
			context.getPackageManager().getServiceInfo(new ComponentName(context.getPackageName(), className), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No service " + className + " declared in the manifest");
		}
	}

	/**
	 * Returns "" while the application is not registered.
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Makes a new registration id, stores it and hands it to the app's GCMIntentService (its
	 * onRegistered runs in the background). The sender ids are not used by the stand-in.
	 */
	public static void register(Context context, String... senderIds) {
		String registrationId = UUID.randomUUID().toString();
		setRegistrationId(context, registrationId);

		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setClassName(context.getPackageName(), getServiceClassName(context));
		intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
		context.startService(intent);
	}

	static String getServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}

	static void setRegistrationId(Context context, String registrationId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
