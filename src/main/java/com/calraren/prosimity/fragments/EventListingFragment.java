/*
 * Lists the user's events and starts creating a new one. onCreateView builds the views, wires the
 * create button and starts EventListingTask, which fetches events off the main thread and appends
 * them to the list the adapter shows. The create button runs CreateEventTask; when it returns an
 * id, the content frame switches to CreateEventMapFragment with that id in its arguments. onStop
 * and onResume together show the version verification dialog when the screen comes back.
 */
package com.calraren.prosimity.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.adapters.EventListingAdapter;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.models.EventModel;
import com.calraren.prosimity.views.BaseActivity;
import com.calraren.prosimity.webservices.WSCreateEvent;
import com.calraren.prosimity.webservices.WSGetEventListing;

import java.util.ArrayList;

/**
 * This class is used to list the events of user
 * 
 */
public class EventListingFragment extends Fragment implements View.OnClickListener {

	/**
	 * The adapter holds this same list instance, so EventListingTask fills it in place and
	 * notifies the adapter. Assigning a new list here would leave the adapter showing the old one.
	 */
	private ArrayList<EventModel> arrListEvents;
	private EventListingAdapter adapter;
	private ProsimityApplication application;
	/**
	 * Set in onStop, so the next onResume shows the version dialog after the screen has been in
	 * the background.
	 */
	private boolean isVersionVerificationRequired = false;

	private ImageButton imgBtnCreateEvent;

	private EventListingTask eventListingTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_event_listing,
				null);
		initComponents(view);
		registerListeners();
		getEventListing();
		return view;
	}
	
	private void registerListeners() {
		imgBtnCreateEvent.setOnClickListener(this);
	}

	private void initComponents(View view) {
		Util.setupUI(view, getActivity());
		Util.hideSoftKeyboard(getActivity());
		application = (ProsimityApplication) getActivity()
				.getApplicationContext();
		((BaseActivity) getActivity()).overrideFonts(getActivity(), view);
		((BaseActivity) getActivity()).changeTitle(getString(R.string.title_activity_events));
		arrListEvents = new ArrayList<EventModel>();
		adapter = new EventListingAdapter(this, arrListEvents);
		((ListView) view.findViewById(R.id.fragment_event_listing_lv_events)).setAdapter(adapter);
		
		eventListingTask = new EventListingTask();
		imgBtnCreateEvent = (ImageButton) view
				.findViewById(R.id.fragment_event_listing_imgbtn_create);

	}

	@Override
	public void onResume() {
		// The dialog is skipped when the navigation flag is set, and that flag is then cleared so
		// a later resume can show it. After showing, both triggers are reset, so it appears once
		// per return.
		if ((isVersionVerificationRequired || application.isVersionVerificationFirstTime())
				&& !application.isVersionVerificationDialogNavigation()) {
			((BaseActivity)getActivity()).displayVersionVerificationDialog();
			isVersionVerificationRequired = false;
			application.setVersionVerificationFirstTime(false);
		} else {
			application.setVersionVerificationDialogNavigation(false);
		}
		super.onResume();
	}


	/**
	 * An AsyncTask can execute only once. A pending task is started and a finished one is
	 * replaced, while a running one is left alone, so a repeat request during loading does
	 * nothing.
	 */
	private void getEventListing() {
		if (Util.isNetworkAvailable(getActivity())) {
			// check to see if task is running
			if (eventListingTask.getStatus() == AsyncTask.Status.PENDING) {
				eventListingTask.execute();
			} else {
				if (eventListingTask.getStatus() == AsyncTask.Status.FINISHED) {
					eventListingTask = new EventListingTask();
					eventListingTask.execute();
				}
			}
		} else {
			Util.displayDialog(getString(R.string.app_name),
					getString(R.string.please_check_internet), getActivity(),
					false);
		}

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.fragment_event_listing_imgbtn_create:
			// Each click builds a fresh task, since an AsyncTask instance cannot be executed
			// twice.
			new CreateEventTask().execute();
			break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		isVersionVerificationRequired = true;
	}

	private class EventListingTask extends
			AsyncTask<Void, Void, ArrayList<EventModel>> {

		private ProgressDialog progressDialog;
		private WSGetEventListing wsGetEventListing;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			wsGetEventListing = new WSGetEventListing(getActivity());
			progressDialog = Util.getProgressDialog(getActivity());
			progressDialog.show();
		}

		@Override
		protected ArrayList<EventModel> doInBackground(Void... params) {
			try {
				// A failed fetch returns null, which onPostExecute treats like an empty result:
				// the list stays as it was.
				return wsGetEventListing.executeService();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<EventModel> result) {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
			}
			// Results are added to what the list already holds.
			if (result != null && result.size() > 0) {
				arrListEvents.addAll(result);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private class CreateEventTask extends
	AsyncTask<Void, Void, Integer> {
		private ProgressDialog progressDialog;
		private WSCreateEvent wsCreateEvent;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = Util.getProgressDialog(getActivity());
			progressDialog.show();
			wsCreateEvent = new WSCreateEvent(getActivity());
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				return wsCreateEvent.executeService();
			} catch (Exception e) {
				e.printStackTrace();
				// -1 marks failure. For example, a returned id of 42 opens the map screen, while
				// -1 keeps the user on this list.
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
			}
			if (result != -1) {
					CreateEventMapFragment createEventMapFragment = new CreateEventMapFragment();
					Bundle bundle = new Bundle();
					// CreateEventMapFragment reads this "event_id" argument when it builds its
					// views.
					bundle.putInt("event_id", result);
					createEventMapFragment.setArguments(bundle);
					// Inside the inner task, getClass() gives CreateEventTask, so that is the back
					// stack entry's name. Popping it brings back this listing.
					getFragmentManager().beginTransaction()
					.hide(EventListingFragment.this)
					.replace(R.id.content_frame, createEventMapFragment)
					.addToBackStack(getClass().getSimpleName() )
					.commit();
			} 
		}
	}

}
