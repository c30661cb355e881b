/*
 * Shows a spinning progress wheel while the user's settings and then a list of nearby users are
 * fetched, and then replaces itself with a TimeLineFragment built from those users. Each resume
 * starts SettingServiceTask. Its onPostExecute flags the application when complements are set and
 * calls getTimeline, which runs TimelineTask on the thread pool. A successful response fills
 * usersAroundList and starts a zero-length CountDownTimer whose onFinish calls goToNextScreen.
 * Pausing cancels running tasks, and stopping cancels the timer.
 */
package com.calraren.prosimity.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.ProgressWheel;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.models.SettingModel;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.calraren.prosimity.views.BaseActivity;
import com.calraren.prosimity.webservices.WSGetAllUsersAround;
import com.calraren.prosimity.webservices.WSGetSettings;

import java.util.ArrayList;

public class LoadingFragment extends Fragment {
	/**
	 * Passed to TimeLineFragment.newInstance as it stands; this class keeps its empty initial
	 * value.
	 */
	private String strRadius = "";
	private CountDownTimer countDownTimer;
	private ProsimityApplication application;
	private ProgressWheel pb;
	private TimelineTask timelineTask;
	private ArrayList<UsersAroundLocationModel> usersAroundList;
	/**
	 * Set from the service on the background thread and handed to TimeLineFragment.
	 */
	private int currentIntersectionPosition = 0;
	@SuppressWarnings("unused")
	private int currentFutureIntersectionPosition = 0;
	/**
	 * Set false when a successful load starts the timer, and true once navigation has run or the
	 * load has failed; goToNextScreen acts only when it is true.
	 */
	private boolean progressFinished = false;
	private String TAG = this.getClass().getSimpleName();
	private SettingServiceTask settingServiceTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_loading_layout, null);
		
		// Initializing fragment and fragment components
		((BaseActivity) getActivity()).setDefaultActionbar();
		((BaseActivity) getActivity()).changeTitle(null);
		Util.hideSoftKeyboard(getActivity());

		application = ((ProsimityApplication) getActivity().getApplicationContext());

		pb = (ProgressWheel) view.findViewById(R.id.fragment_loading_circular_progressbar);
		usersAroundList = new ArrayList<UsersAroundLocationModel>();
		
		view.setEnabled(false);
		view.setClickable(false);
		
		return view;
	}
	
	@Override
	public void onResume() {
		// Fresh tasks on every resume, since an AsyncTask cannot be executed twice. The settings
		// task runs first and its onPostExecute calls getTimeline, which takes the PENDING branch.
		timelineTask = new TimelineTask();
		settingServiceTask = new SettingServiceTask();
		
		settingServiceTask.execute();		
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Only RUNNING tasks are cancelled; a cancelled AsyncTask skips onPostExecute, so it
		// neither loads the timeline nor navigates.
		if (timelineTask.getStatus() == AsyncTask.Status.RUNNING) {
			timelineTask.cancel(true);
		}
		
		if (settingServiceTask.getStatus() == AsyncTask.Status.RUNNING) {
			settingServiceTask.cancel(true);
		}
	}

	/**
	 * Loads the users around the current location if the network is
	 * available, otherwise shows a dialog.
	 */
	private void getTimeline() {
		// With no network, a dialog is shown and no task starts, so the loading screen stays in
		// place.
		if (Util.isNetworkAvailable(getActivity())) {
			// A task that is still RUNNING is left alone, so a second request is not started
			// beside it.
			if (timelineTask.getStatus() == AsyncTask.Status.PENDING) {
				timelineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (timelineTask.getStatus() == AsyncTask.Status.FINISHED) {
				timelineTask = new TimelineTask();
				timelineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(), false);
		}
	}
	
	/**
	 * AsyncTask to call the web service in background. This task obtains the
	 * current settings preferences for the logged user. If there is a
	 * complement marked as a setting preference it is flagged in the
	 * application, then the timeline is loaded.
	 * 
	 */
	private class SettingServiceTask extends AsyncTask<Void, Void, Void> {
		WSGetSettings wsGetSettings;
		SettingModel settingModel;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Any exception leaves settingModel null; onPostExecute then skips the complements
				// check but still loads the timeline.
				wsGetSettings = new WSGetSettings(getActivity());
				settingModel = wsGetSettings.executeService();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded()) {
				if (settingModel != null) {
					String strComplements = settingModel.getComplements();

					// An empty complements string leaves the application flag as it was; it is
					// never set back to false here.
					if (strComplements.length() > 0) {
						application.setIscomplementSelectd(true);
					}
				}

				getTimeline();
			}
		}
	}
	
	/**
	 * Returns an instance for LoadingFragment.
	 * 
	 * @return LoadingFragment
	 */
	public static LoadingFragment newInstance() {
		LoadingFragment loadingFragment = new LoadingFragment();
		return loadingFragment;
	}

	private class TimelineTask extends AsyncTask<Void, Integer, ArrayList<UsersAroundLocationModel>> {
		WSGetAllUsersAround wsGetAllUsersAround;

		private String message = ""; 
		private String wsResult = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The wheel is stopped and its count reset before it spins again, so a repeated load
			// starts from a clean state.
			stopSpinning();
			pb.spin();
		}

		@Override
		protected ArrayList<UsersAroundLocationModel> doInBackground(
				Void... params) {
			ArrayList<UsersAroundLocationModel> locationModels = null;
			
			try {
				wsGetAllUsersAround = new WSGetAllUsersAround(getActivity());
				locationModels = wsGetAllUsersAround.executeService(1, 10, "true");
				// These fields are read in onPostExecute, which AsyncTask runs on the main thread
				// after doInBackground returns.
				currentIntersectionPosition = 
						wsGetAllUsersAround.getCurrentIntersectionPosition();
				wsResult = wsGetAllUsersAround.getWsStatus();
				message = wsGetAllUsersAround.getStatusMessage();
			} catch (Exception e) {
				e.printStackTrace();
				locationModels = null;
			}

			return locationModels;
		}

		@Override
		protected void onPostExecute(ArrayList<UsersAroundLocationModel> result) {
			if (isAdded()) {
				// Success needs the status "200" and the message "SUCCESS", compared ignoring
				// case. When the call throws, both keep their empty defaults, so the else branch
				// runs.
				if (wsResult.equalsIgnoreCase("200")
						&& message.equalsIgnoreCase("SUCCESS")) {
					// A null or empty list keeps whatever users were loaded before instead of
					// clearing them.
					if (result != null && result.size() > 0) {
						usersAroundList.clear();
						usersAroundList.addAll(result);
					}
					
					// Navigation comes from the timer's onFinish.
					progressFinished = false;
					startTimer();
				}
				
				else {
					// On failure the wheel stops and no navigation happens.
					progressFinished = true;
					stopSpinning();
				}
			}
		}
	}
	
	/**
	 * Starts count down timer
	 */
	private void startTimer() {
		try {
			// With a zero duration no ticks occur, and onFinish follows at once.
			countDownTimer = new CountDownTimer(0, 0) {

				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					// progressFinished is set before goToNextScreen because that method acts only
					// when the flag is true; the check before it lets the timer hand off only once
					// per load.
					if (isAdded()) {
						if (!progressFinished) {
							progressFinished = true;
							goToNextScreen();
						}
					}
				}
			};

			countDownTimer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	@Override
	public void onStop()
	{
	    // Cancel the timer (important)
	    if (countDownTimer != null) {
	        countDownTimer.cancel();
	    }
	    
	    super.onStop();
	} 
	
	/**
	 * Stops spinning wheel.
	 */
	private void stopSpinning() {
		// resetCount runs whether or not the wheel was spinning.
		if (pb.isSpinning())
			pb.stopSpinning();

		pb.resetCount();
	}
	
	/**
	 * Replaces current Loading fragment with the TimeLineFragment corresponding.
	 */
	public void goToNextScreen() {
		if (progressFinished) {
			stopSpinning();

			// The wheel is stopped even after the fragment has gone; the method then returns
			// without touching the activity.
			if (!isAdded() || isDetached()) {
				return;
			}

			// The activity keeps this instance in timeLineFragment, which LeftMenuFragment reads
			// to reload the timeline when the room changes.
			TimeLineFragment timeLineFragment = TimeLineFragment.newInstance(
					usersAroundList, strRadius, currentIntersectionPosition);
			((BaseActivity) getActivity()).setContainerView(timeLineFragment);
			((BaseActivity) getActivity()).timeLineFragment = timeLineFragment;
			((BaseActivity) getActivity()).ivSwitch
					.setChecked(true);
		}
	}
}
