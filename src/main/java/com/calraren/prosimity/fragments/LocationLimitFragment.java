/*
 * Gates the app until the device's location is in an activated state, and offers contact import
 * and logout. On each resume, if the network is up, a background task reverse-geocodes the
 * application's stored latitude and longitude and passes the result to a state-check web service.
 * When that service answers true, the fragment records is_location_active, opens the tutorial
 * timeline activity and finishes its host activity. The import button layers ImportContactFragment
 * over this fragment, and the logout text runs a background logout task. Each task field is
 * started while PENDING and replaced once FINISHED, so taps or resumes during a RUNNING task do
 * nothing.
 */
package com.calraren.prosimity.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.GetReverseGeoCoding;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.views.BaseActivity;
import com.calraren.prosimity.views.TutorialTimeLineActivity;
import com.calraren.prosimity.webservices.WSCheckStateService;
import com.calraren.prosimity.webservices.WSLogout;

public class LocationLimitFragment extends Fragment implements View.OnClickListener {

	private Button btnImport;
	private TextView txtLogout;

	/**
	 * An AsyncTask can execute only once, so these fields are swapped for fresh instances after
	 * they finish rather than re-executed.
	 */
	private LogoutTask logoutTask;
	private CheckStateServiceTask checkStateServiceTask;

	private ProsimityApplication application;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_location_limit, null);

		Util.hideSoftKeyboard(getActivity());
		((BaseActivity) getActivity()).overrideFonts(getActivity(), view);
		((BaseActivity) getActivity()).hideActionBar();
		this.application = (ProsimityApplication) getActivity().getApplicationContext();

		this.btnImport = (Button) view.findViewById(R.id.fragment_location_limit_btn_import);
		// The logout view is looked up in this fragment's own layout, so that layout must contain
		// the actionbar_tv_logout id; otherwise findViewById returns null and the next
		// setOnClickListener call throws.
		this.txtLogout = (TextView) view.findViewById(R.id.actionbar_tv_logout);

		this.logoutTask = new LogoutTask();
		this.checkStateServiceTask = new CheckStateServiceTask();

		this.btnImport.setOnClickListener(this);
		this.txtLogout.setOnClickListener(this);

		return view;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		// Runs on every resume, so returning to the host activity checks the state again.
		if (Util.isNetworkAvailable(getActivity())) {
			checkStateService();
		} else {
			Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(), false);
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_location_limit_btn_import:
			callImportFragment();
			break;
		case R.id.actionbar_tv_logout:
			logout();
			break;
		default:
			break;
		}
	}

	public void callImportFragment() {
		// Hiding rather than replacing keeps this fragment and its view alive; popping the back
		// stack shows it again through onHiddenChanged(false), which hides the action bar again.
		getFragmentManager().beginTransaction().hide(LocationLimitFragment.this).add(R.id.content_frame, new ImportContactFragment()).addToBackStack(this.getClass().getSimpleName()).commit();
	}

	private void logout() {
		if (Util.isNetworkAvailable(getActivity())) {
			// A RUNNING task matches neither branch, so a second tap during logout starts nothing.
			if (logoutTask.getStatus() == AsyncTask.Status.PENDING) {
				logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (logoutTask.getStatus() == AsyncTask.Status.FINISHED) {
				logoutTask = new LogoutTask();
				logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(), false);
		}
	}

	private void checkStateService() {
		if (Util.isNetworkAvailable(getActivity())) {
			if (checkStateServiceTask.getStatus() == AsyncTask.Status.PENDING) {
				checkStateServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (checkStateServiceTask.getStatus() == AsyncTask.Status.FINISHED) {
				checkStateServiceTask = new CheckStateServiceTask();
				checkStateServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(), false);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			((BaseActivity) getActivity()).hideActionBar();
		}
	}

	private class CheckStateServiceTask extends AsyncTask<Void, Void, Boolean> {

		private WSCheckStateService wsCheckStateService;
		private boolean isLocationFound = false;
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Stays null if geocoding finds nothing or any call throws, and onPostExecute then
			// takes no navigation step.
			Boolean isStateActivated = null;
			try {
				GetReverseGeoCoding getReverseGeoCoding = new GetReverseGeoCoding();
				// If a coordinate string is null or not numeric, parseDouble throws before
				// isLocationFound is set, so it stays false and the GPS dialog is shown; if the
				// service throws instead, isLocationFound is already true, result is null and
				// nothing happens.
				if (getReverseGeoCoding.getAddress(Double.parseDouble(application.getCurrentLatitude()), Double.parseDouble(application.getCurrentLongitude()))) {
					isLocationFound = true;
					wsCheckStateService = new WSCheckStateService(getActivity());
					isStateActivated = wsCheckStateService.executeService(getReverseGeoCoding);
				} else {
					isLocationFound = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
			return isStateActivated;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A fragment that has left its activity has no screen to go on from.
			if (!isAdded()) {
				return;
			}
			// For example, found location plus a true result navigates; found location plus false
			// or null stays silent; no location shows the GPS dialog.
			if (isLocationFound) {
				if (result != null) {
					if (result) {
						application.savePreferences("is_location_active", true);
						Intent intent = new Intent(getActivity(), TutorialTimeLineActivity.class);
						intent.putExtra("tutorial_step", application.getTutorialStep());
						intent.putExtra("goDirectToTimeline", false);
						startActivity(intent);
						getActivity().finish();
					}
				}
			} else {
				Util.displayDialog(getString(R.string.app_name), getString(R.string.location_not_found_check_device_gps_settings_or_launch_application_again_), getActivity(), false);
			}
		}
	}


	/**
	 * Has no onPostExecute, so nothing updates the screen after logout; all work happens off the
	 * main thread.
	 */
	private class LogoutTask extends AsyncTask<Void, Void, Void> {
		private WSLogout wsLogout;

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				wsLogout = new WSLogout(getActivity());
				wsLogout.executeService();
				// Reached only if the logout service call did not throw; otherwise the local
				// logout is skipped.
				application.logout(getActivity());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}
}
