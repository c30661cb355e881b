/*
 * Stand-in for com.google.android.gcm.GCMBroadcastReceiver (the legacy GCM client library, gcm.jar),
 * which no registry here serves. Declared in the manifest; hands every intent it receives to the
 * app's GCMIntentService (application package + ".GCMIntentService").
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
