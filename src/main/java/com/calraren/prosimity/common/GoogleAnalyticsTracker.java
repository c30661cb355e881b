package com.calraren.prosimity.common;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Analytics: analytics is not rebuilt here. Each tracking event is written to
 * android.util.Log under the tag "GoogleAnalyticsTracker" and sent nowhere.
 */
public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";

	public static void init(Context context) {
		Log.i(TAG, "init " + context.getPackageName());
	}

	/**
	 * Logs one event, e.g. "UX/Tap/SignIn". The value may be null.
	 */
	public static void sendTrackingEvent(String category, String action, String label, Long value) {
		Log.i(TAG, category + "/" + action + "/" + label + (value != null ? "/" + value : ""));
	}
}
