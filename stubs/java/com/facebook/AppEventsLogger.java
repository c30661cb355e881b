/*
 * Stand-in for com.facebook.AppEventsLogger (Facebook SDK 3.x), which no registry here serves.
 * activateApp does nothing: no events are sent anywhere.
 */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	private AppEventsLogger() {
	}

	public static void activateApp(Context context, String applicationId) {
	}
}
