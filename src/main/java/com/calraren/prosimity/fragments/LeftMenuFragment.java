/*
 * Builds the side menu: a list of navigation rows plus a room panel where the user either types an
 * access code to join a room or leaves the current one. When the view is created, the saved room
 * name, id and code are copied from shared preferences onto the application object, and that state
 * decides which room buttons show. A row tap goes through findFragment, which reuses a tagged
 * fragment or creates one and commits it into content_frame, and then hands it to the activity.
 * Joining runs EnterRoomTask in the background, and both joining and leaving ask the activity's
 * timeline fragments to reload.
 */
package com.calraren.prosimity.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.views.BaseActivity;
import com.calraren.prosimity.webservices.WSEnterRoom;

/**
 * Listens both for list item clicks and for clicks on the three room buttons; row navigation
 * itself is done by the click listener that each row view gets in SampleAdapter.getView.
 */
public class LeftMenuFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private ListView lvLeftMenuItems;
	/**
	 * Index of the row last tapped, which getView draws in the highlight colour; an int field
	 * starts at 0, so the first row is highlighted before any tap.
	 */
	private int selectedPosition;
	/**
	 * Replaced by enterRoom once it has finished, because an AsyncTask instance can be executed
	 * only once.
	 */
	private EnterRoomTask enterRoomTask;
	private Button btnAccessCode;
	private Button btnExitRoom;
	private Button btnSendAccessCode;
	private LinearLayout containerFormAccessCode;
	private EditText txt_access_code;
	private SharedPreferences sharedPreferences;
	private ProsimityApplication application;
	/**
	 * Shown by EnterRoomTask while the request runs and dismissed when it returns.
	 */
	private ProgressDialog progressDialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the container's layout params are not applied to the root
		// view.
		View view = inflater.inflate(R.layout.fragment_left_menu_layout, null);

		// Initializing screen and variables.
		Util.setupUI(view, getActivity());
		Util.hideSoftKeyboard(getActivity());
		((BaseActivity) getActivity()).overrideFonts(getActivity(), view);
		((BaseActivity) getActivity()).setNormalListernerAgain();
		// The room name, id and access code live on the application object, so they outlast this
		// fragment.
		application = ((ProsimityApplication) getActivity()
				.getApplicationContext());
		application.setCurrentContext(getActivity());
		application.getCurrentLocation(getActivity());
		sharedPreferences = application.getSharedPreferences();
		progressDialog = Util.getProgressDialog(getActivity());
		// Created here so that enterRoom can check its status; a PENDING task is executed
		// directly.
		enterRoomTask = new EnterRoomTask();

		lvLeftMenuItems = (ListView) view.findViewById(R.id.left_menu_list);
		btnAccessCode = (Button) view.findViewById(R.id.btn_access_code);
		btnExitRoom = (Button) view.findViewById(R.id.btn_exit_room);
		containerFormAccessCode = (LinearLayout) view
				.findViewById(R.id.container_form_access_code);
		btnSendAccessCode = (Button) view
				.findViewById(R.id.btn_send_access_code);
		txt_access_code = (EditText) view.findViewById(R.id.txt_access_code);

		// Loading data from last login and setting user interface.
		this.loadSavedPreferences();
		// Runs after loadSavedPreferences because it sets the button layout from the room name
		// that call restores.
		initializeComponents();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SampleAdapter adapter = new SampleAdapter(getActivity());

		String[] leftMenuItems = getResources()
				.getStringArray(R.array.left_menu_array);
		int[] icons = new int[] { R.drawable.home_icon,
				R.drawable.profile_icon, R.drawable.import_icon,
				R.drawable.settings_icon, R.drawable.create_event_icon,
				R.drawable.referral_icon };

		// icons is indexed by the same i, one icon for each entry of left_menu_array.
		for (int i = 0; i < leftMenuItems.length; i++) {
			// left_menu_array must have at most six entries, one per icon; a seventh would index
			// past the end of icons and throw.
			adapter.add(new SampleItem(leftMenuItems[i], icons[i]));
		}

		// Inserting items into adapter.
		lvLeftMenuItems.setAdapter(adapter);
		lvLeftMenuItems.setOnItemClickListener(this);

	}

	/**
	 * Loads saved preferences which indicates name, id, and access code of the
	 * current room.
	 */
	private void loadSavedPreferences() {
		// A missing key comes back as an empty string, which initializeComponents treats the same
		// as having no room.
		application.setRoomName(application.getSharedPreferences().getString(
				"room_name", ""));
		application.setRoomId(application.getSharedPreferences().getString(
				"room_id", ""));
		application.setRoomAccessCode(application.getSharedPreferences()
				.getString("room_access_code", ""));
	}

	/**
	 * Initializes components with their default values.
	 */
	private void initializeComponents() {
		btnAccessCode.setOnClickListener(this);
		btnExitRoom.setOnClickListener(this);
		btnSendAccessCode.setOnClickListener(this);
		
		// A non-empty name means the user is still in a room: the access-code button and form are
		// hidden, and the exit button shows "Exit <name>". With no room, the layout's default
		// visibility is kept.
		String rommName = application.getRoomName();
		if (rommName != null && !rommName.equals("")) {
			btnAccessCode.setVisibility(View.INVISIBLE);
			containerFormAccessCode.setVisibility(View.INVISIBLE);
			
			btnExitRoom.setVisibility(View.VISIBLE);
			String strExitBtn = "Exit " + rommName;
			btnExitRoom.setText(strExitBtn);
		} 
	}

	private void registerListeners() {		
	}

	/**
	 * Captures all click event on buttons.
	 */
	@Override
	public void onClick(View v) {
		// Matches by view identity, so only these three buttons reach a branch and any other view
		// is ignored.
		if (v == btnAccessCode) {
			// The first tap swaps the button for the access-code form.
			btnAccessCode.setVisibility(View.INVISIBLE);
			containerFormAccessCode.setVisibility(View.VISIBLE);
		} else if (v == btnSendAccessCode) {
			// The typed code is stored before the task starts; the failure message in
			// onPostExecute reads it back from the application.
			application
					.setRoomAccessCode(txt_access_code.getText().toString());
			
			enterRoom();
		} else if (v == btnExitRoom) {
			// line.separator is the platform newline, so each part of the message shows on its own
			// line in the dialog.
			String strExitRoom = "You have left "
					+ application.getRoomName()
					+ "."
					+ System.getProperty("line.separator")
					+ "You can now discover local"
					+ System.getProperty("line.separator")
					+ "opportunities in PROsimity "
					+ System.getProperty("line.separator")
					+ "network or insert"
					+ System.getProperty("line.separator")
					+ "another access code.";

			Util.displayDialogNormalMessage(getString(R.string.app_name),
					strExitRoom, getActivity());

			btnExitRoom.setVisibility(View.INVISIBLE);
			btnAccessCode.setVisibility(View.VISIBLE);

			// Cleared with null; the check in initializeComponents treats both null and the empty
			// string as no room.
			application.setRoomId(null);
			application.setRoomName(null);
			application.setRoomAccessCode(null);
			
			// Uses the fields kept on BaseActivity, while EnterRoomTask finds the events timeline
			// by fragment tag instead.
			TimeLineFragment timelineFragment = ((BaseActivity) getActivity()).timeLineFragment;
			EventsTimelineFragment eventsTimelineFragment = ((BaseActivity) getActivity()).eventsTimelineFragment;
			
			if (timelineFragment != null) {
				timelineFragment.getTimeline(false);
				timelineFragment.mustReload = true;
			}
			
			if (eventsTimelineFragment != null) {
				eventsTimelineFragment.getTimeline(false);
			}
		}
	}

	/**
	 * Finds fragment on backstack if any.
	 * 
	 * @param fragment
	 *            String representing the fragment tag to return.
	 */
	private Fragment findFragment(String fragment) {
		// Returns the fragment already registered under this tag, or creates one for the six
		// known names. Any other name returns null and the caller then does nothing.
		Fragment f = getFragmentManager().findFragmentByTag(fragment);

		// For an existing fragment, the top back-stack entry is popped first, if there is one.
		if (f != null) {
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack();
			}

			// Only a TimeLineFragment gets extra handling. If it is on screen it is reused;
			// otherwise it is removed and a LoadingFragment is committed under the same tag, so
			// the timeline is rebuilt through the loading screen. Any other existing fragment is
			// returned as it is.
			if (f instanceof TimeLineFragment) {
				if (getFragmentManager().findFragmentByTag(fragment)
						.isVisible()) {
					f = getFragmentManager().findFragmentByTag(fragment);
				}

				else {
					getFragmentManager().beginTransaction().remove(f).commit();
					f = new LoadingFragment();
					getFragmentManager().beginTransaction()
							.replace(R.id.content_frame, f, fragment).commit();
				}
			}

		} else {
			// Names are matched ignoring case. Each known name commits a fresh fragment into
			// content_frame, tagged with that name so the next lookup finds it. The timeline name
			// gets a LoadingFragment rather than a timeline.
			if (fragment.equalsIgnoreCase(TimeLineFragment.class
					.getSimpleName())) {
				f = new LoadingFragment();
				getFragmentManager().beginTransaction()
						.replace(R.id.content_frame, f, fragment).commit();
			}

			else if (fragment
					.equalsIgnoreCase(ProfileFragment.class.getSimpleName())) {
				f = new ProfileFragment();
				getFragmentManager().beginTransaction()
						.replace(R.id.content_frame, f, fragment).commit();
			}

			else if (fragment.equalsIgnoreCase(ImportContactFragment.class
					.getSimpleName())) {
				f = new ImportContactFragment();
				getFragmentManager().beginTransaction()
						.replace(R.id.content_frame, f, fragment).commit();
			}

			else if (fragment.equalsIgnoreCase(SettingsFragment.class
					.getSimpleName())) {
				f = new SettingsFragment();
				getFragmentManager().beginTransaction()
						.replace(R.id.content_frame, f, fragment).commit();
			}

			else if (fragment
					.equalsIgnoreCase(EventListingFragment.class.getSimpleName())) {
				f = new EventListingFragment();
				getFragmentManager().beginTransaction()
						.replace(R.id.content_frame, f, fragment).commit();
			}

			else if (fragment
					.equalsIgnoreCase(ReferralFragment.class.getSimpleName())) {
				f = new ReferralFragment();
				getFragmentManager().beginTransaction()
						.replace(R.id.content_frame, f, fragment).commit();
			}
			else {
				f = null;
			}
		}

		// A returned fragment has already been committed here; the caller also passes it to the
		// activity.
		return f;
	}

	/**
	 * Captures click event on left menu options.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * Starts a transaction with the fragment to launch and manages the back
	 * stack.
	 * 
	 * @param fragment
	 *            Fragment chosen by the user.
	 */
	private void switchFragment(Fragment fragment) {
		// A fragment with no activity has nowhere to switch content, so the call is dropped.
		if (getActivity() == null)
			return;

		((BaseActivity) getActivity()).switchContentForAdapter(fragment);
	}

	/**
	 * Launches the intent to share data assigned by the device.
	 */
	private void shareData() {
		// Builds a share intent carrying a packaged image and the invite text, and lets the user
		// pick the target app from a chooser.
		Intent shareCaptionIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareCaptionIntent.setType("image/png");
		Uri uri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/2130837698");
		shareCaptionIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		String shareMessage = getString(R.string.message_invite);
		// Drops the last four characters of the invite string before it is sent.
		shareMessage = shareMessage.substring(0, shareMessage.length() - 4);
		shareCaptionIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
		startActivity(Intent.createChooser(shareCaptionIntent, getString(R.string.chooser_name)));
	}
	
	/**
	 * Enters current room.
	 */
	private void enterRoom() {
		// Only a PENDING or FINISHED task is started. While one is RUNNING, another tap does
		// nothing, so two room requests never run at once.
		if (Util.isNetworkAvailable(application)) {
			if (enterRoomTask.getStatus() == AsyncTask.Status.PENDING) {
				enterRoomTask.execute();
			} else if (enterRoomTask.getStatus() == AsyncTask.Status.FINISHED) {
				enterRoomTask = new EnterRoomTask();
				enterRoomTask.execute();
			}
		} else {
			Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), application, false);
		}
	}
	
	/**
	 * AsyncTask to call the web service in background. This task enters the
	 * room given by its access code.
	 * 
	 */
	private class EnterRoomTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Created in onPreExecute on the main thread, used in the background, then read again in
		 * onPostExecute.
		 */
		private WSEnterRoom wsEnterRoom;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			wsEnterRoom = new WSEnterRoom(application);

			// The dialog is shared with the fragment, so it is shown only if it is not already
			// visible.
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// onPostExecute decides success from getValidAccessCode, not from this Boolean.
			return wsEnterRoom.executeService();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Dismissed before the isAdded check, so the dialog does not stay up after the
			// fragment has gone.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// A fragment that has left its activity has no screen to show the answer on.
			if (!isAdded())
				return;
			
			// On success the form is hidden and the exit button reads "Join Other Groups"; then
			// each timeline fragment that exists reloads.
			if (wsEnterRoom.getValidAccessCode()) {
				String welcome = "Welcome to " + application.getRoomName();
				
				Util.displayDialogNormalMessage(getString(R.string.app_name),
						welcome, getActivity());

				containerFormAccessCode.setVisibility(View.INVISIBLE);

				btnExitRoom.setVisibility(View.VISIBLE);
				String strExitBtn = "Join Other Groups";
				btnExitRoom.setText(strExitBtn);
				
				// The field, as on exit: while the Home row loads, its tag holds a LoadingFragment.
				TimeLineFragment timelineFragment = ((BaseActivity) getActivity()).timeLineFragment;
				
				EventsTimelineFragment eventsTimelineFragment = (EventsTimelineFragment) getFragmentManager()
						.findFragmentByTag("EventsTimelineFragment");
				
				if (timelineFragment != null) {
					timelineFragment.getTimeline(false);
				}
				
				if (eventsTimelineFragment != null) {
					eventsTimelineFragment.getTimeline(false);
				}
			} else {
				// On failure the form stays open, so the user can correct the code and send it
				// again.
				String errorText = application.getRoomAccessCode()
						+ " is invalid." + System.getProperty("line.separator")
						+ "Please try again.";

				Util.displayDialogNormalMessage(getString(R.string.app_name),
						errorText, getActivity());
			}
		}
	}

	/**
	 * Data object that contains elements to load in list items view (labels and icons).
	 *
	 */
	private class SampleItem {
		/**
		 * Holds the row label, not a fragment tag; navigation is chosen by row position.
		 */
		public String tag;
		public int iconRes;

		public SampleItem(String tag, int iconRes) {
			this.tag = tag;
			this.iconRes = iconRes;
		}
	}

	/**
	 * Data Adapter that manages adding data to list item.
	 * 
	 *
	 */
	public class SampleAdapter extends ArrayAdapter<SampleItem> {

		public SampleAdapter(Context context) {
			// Passes 0 as the resource id because getView inflates left_menu_row itself instead of
			// using ArrayAdapter's default view.
			super(context, 0);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Recycled row views are reused; icon, text, colour and click listener are all set
			// again below, which overwrites state left from another position.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.left_menu_row, null);
			}

			ImageView icon = (ImageView) convertView
					.findViewById(R.id.row_icon);
			icon.setImageResource(getItem(position).iconRes);

			TextView title = (TextView) convertView
					.findViewById(R.id.row_title);
			title.setText(getItem(position).tag);
			title.setTypeface(Util.getTypefaceLight(getContext()));

			// Example: after row 2 is tapped, selectedPosition is 2 and notifyDataSetChanged
			// redraws the list, so only row 2 gets #4B6B96 and the others turn white.
			if (position == selectedPosition) {
				title.setTextColor(Color.parseColor("#4B6B96"));
			} else {
				title.setTextColor(getResources().getColor(android.R.color.white));
			}

			// Each bind installs a new listener that captures this row's position, replacing the
			// one from the view's previous position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					selectedPosition = position;
					notifyDataSetChanged();

					Fragment f = null;

					// Position 0 opens the TimeLineFragment tag, 1 ProfileFragment, 2
					// ImportContactFragment, 3 SettingsFragment, 4 EventListingFragment and 5
					// ReferralFragment. Any other position leaves f null, and nothing happens.
					switch (position) {
					case 0:
						f = findFragment(TimeLineFragment.class
								.getSimpleName());
						break;
					case 1:
						f = findFragment(ProfileFragment.class.getSimpleName());
						break;
					case 2:
						f = findFragment(ImportContactFragment.class
								.getSimpleName());
						break;
					case 3:
						f = findFragment(SettingsFragment.class.getSimpleName());
						break;
					case 4:
						f = findFragment(EventListingFragment.class.getSimpleName());
						break;
					case 5:
						f = findFragment(ReferralFragment.class.getSimpleName());
						break;
					}

					if (f != null) {
						switchFragment(f);
					}
				}
			});
			return convertView;
		}
	}
}
