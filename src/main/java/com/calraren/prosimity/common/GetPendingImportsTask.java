/*
 * Runs the pending-imports web service on a background thread. onPostExecute then runs on the UI
 * thread with the resulting list and decides whether to start the import service.
 */
package com.calraren.prosimity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.calraren.prosimity.models.ProfileModel;
import com.calraren.prosimity.services.PendingLinkedinImportsService;
import com.calraren.prosimity.webservices.WSGetPendingImportaData;

import java.util.ArrayList;

/**
 * Fetches the user's pending LinkedIn invitations from the backend and, when there are any, hands
 * them to PendingLinkedinImportsService as the "ProfileDataList" extra.
 */
public class GetPendingImportsTask extends AsyncTask<Void, Void, ArrayList<ProfileModel>> {

	/**
	 * Used twice: by the web service inside doInBackground, and as the context that starts the
	 * service in onPostExecute.
	 */
	private Activity activity;

	public GetPendingImportsTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected ArrayList<ProfileModel> doInBackground(Void... params) {
		return new WSGetPendingImportaData(activity).executeService();
	}

	@Override
	protected void onPostExecute(ArrayList<ProfileModel> profileDataList) {
		super.onPostExecute(profileDataList);
		// A failed call (null) or an empty list starts nothing.
		if (profileDataList != null && profileDataList.size() > 0) {
			Intent intent = new Intent(activity, PendingLinkedinImportsService.class);
			intent.putParcelableArrayListExtra("ProfileDataList", profileDataList);
			activity.startService(intent);
		}
	}
}
