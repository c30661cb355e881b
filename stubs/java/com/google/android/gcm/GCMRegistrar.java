/*
 * Stand-in for com.google.android.gcm.GCMRegistrar (the legacy GCM client library, gcm.jar), which
 * no registry here serves and whose service is shut down. register() makes up a registration id,
 * keeps it in its own SharedPreferences and hands it to the app's GCMIntentService as a
 * REGISTRATION intent, as GCM's reply would arrive.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Nothing to check: this stand-in works on any device.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Nothing to check: the stand-in needs no manifest entries to register.
	 */
	public static void checkManifest(Context context) {
	}

	/**
	 * Makes up a registration id, stores it and starts the app's GCMIntentService (application
	 * package + ".GCMIntentService") with a REGISTRATION intent carrying it.
	 */
	public static void register(Context context, String... senderIds) {
		String registrationId = UUID.randomUUID().toString();
		getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();

		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.putExtra("registration_id", registrationId);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}

	/**
	 * The stored registration id, or "" if none.
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
