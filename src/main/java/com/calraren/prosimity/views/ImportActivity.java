/*
 * After login this screen marks the user online over XMPP, starts the location service and the
 * pending-import check, and picks the first fragment from the launching intent's extras. Two
 * broadcast receivers later swap in a connection or profile fragment. A chain of background tasks
 * runs next: UpdateProfileTask fetches the profile; if its last-modified timestamp differs from
 * the stored one, APIProfilePictureTask gets the picture URL and the connection count; if the
 * timestamp still differs, ConnectionsTask pages through the connections, uploads them and stores
 * the timestamp. Activity fields such as profileUrl, totalConnections, fetchedConnections and
 * noToFetch carry state between these tasks and across repeated runs.
 */
package com.calraren.prosimity.views;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.GetPendingImportsTask;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.fragments.ChatFragment;
import com.calraren.prosimity.fragments.ConnectionFragment;
import com.calraren.prosimity.fragments.DetailProfileFragment;
import com.calraren.prosimity.fragments.EventDetailFragment;
import com.calraren.prosimity.fragments.ImportContactFragment;
import com.calraren.prosimity.fragments.LoadingFragment;
import com.calraren.prosimity.fragments.SponsorEventFragment;
import com.calraren.prosimity.fragments.TimeLineFragment;
import com.calraren.prosimity.models.DBContactsModel;
import com.calraren.prosimity.models.ProfileModel;
import com.calraren.prosimity.models.SponsorEventModel;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.calraren.prosimity.services.UpdateLocationService;
import com.calraren.prosimity.webservices.APIConnections;
import com.calraren.prosimity.webservices.APIProfile;
import com.calraren.prosimity.webservices.APIProfilePicture;
import com.calraren.prosimity.webservices.WSDumpLinkedinContact;
import com.calraren.prosimity.webservices.WSGetDetailProfile;
import com.calraren.prosimity.webservices.WSSponsorEvent;
import com.calraren.prosimity.webservices.WSUpdateProfile;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class ImportActivity extends BaseActivity {

	private ProsimityApplication application;
	private XMPPConnection connection;

	private DBContactsModel model;
	private String profileUrl;
	private ConnectionsTask connectionsTask;
	private String strResponseJson;
	private UpdateProfileTask updateProfileTask;
	private ProgressDialog progressDialog;
	private String TAG = this.getClass().getSimpleName();

	/**
	 * Paging state for ConnectionsTask: noOfCalls is the page budget, calledAPI counts requests
	 * and noToFetch is the page size. None of these is reset between runs, so a later run
	 * continues from the earlier totals.
	 */
	private int noOfCalls = 0;
	private int calledAPI = 0;
	private int noToFetch = 500;
	private boolean ignoreErrorOnce = false;
	private int blankProfileResponces = 0;
	private int totalConnections = 0;
	private int fetchedConnections = 0;
	private DetailProfileTask detailProfileTask;
	/**
	 * True when the stored last-modified timestamp is "0", which makes ConnectionsTask publish the
	 * partial contact list to the application after each page.
	 */
	private boolean isVeryFirstLogin = false;
	private String strLoadingRequest = "getpeopleService";

	@Override
	protected void onResume() {
		application.setCurrentContext(this);
		if (application != null) {
			// Clears the background flag each time the screen returns to the foreground.
			application.setAppInBackground(false);
		} else {
			application = (ProsimityApplication) this.getApplicationContext();
		}
		super.onResume();
	}

	/**
	 * Because super is not called, outState stays empty and no view or fragment state is written;
	 * a re-created activity builds its screen again from the intent in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// dont save anything to bundle
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (ProsimityApplication) this.getApplicationContext();
		application.setCurrentContext(this);
		connection = application.getConnection();

		if (connection != null) {
			Util.sendPresence(application, Presence.Type.available, "Online",
					24);
		}

		startServices();
		progressDialog = Util.getProgressDialog(ImportActivity.this);

		detailProfileTask = new DetailProfileTask();
		// The stored count for this user's jabber id is shown before any network work starts.
		int count = application.getDbHelper()
				.getTotalCount(application.getJabberId());
		setTotalCountDisplay(count);

		// Both receivers are registered here and removed in onDestroy, so they only act while this
		// activity exists.
		IntentFilter connectionFilter = new IntentFilter(
				"noti_connection_listener");
		registerReceiver(mConnectionReceiver, connectionFilter);

		IntentFilter profileFilter = new IntentFilter("noti_profile_listener");
		registerReceiver(mProfileReceiver, profileFilter);

		updateProfileTask = new UpdateProfileTask();
		connectionsTask = new ConnectionsTask();
		if (application.getLastModifiedTimeStamp().equalsIgnoreCase("0"))
			isVeryFirstLogin = true;
		// Starts the profile → picture → connections chain; the later steps only run if the
		// profile's timestamp differs from the stored one.
		updateProfile();

		// gotoNextFragment may finish this activity, and the isFinishing() check below then keeps
		// the sponsor lookup from starting.
		gotoNextFragment();
		// The sponsored event near the current location, if any, is shown once over the main
		// screen.
		if (!isFinishing() && !TextUtils.isEmpty(application.getCurrentLatitude()))
			new SponsorEventTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// An event notification opens DialogActivity unless notiType is 6, which gotoNextFragment
		// handles with EventDetailFragment. For example, eventId with no notiType opens the
		// dialog, while eventId with notiType 6 does not.
		if (getIntent().hasExtra("eventId")
				&& (!getIntent().hasExtra("notiType") || getIntent()
						.getExtras().getInt("notiType", 0) != 6)) {
			Intent notificationIntent = new Intent(this, DialogActivity.class);
			notificationIntent.putExtra("userID",
					getIntent().getStringExtra("noti_user_id"));
			notificationIntent.putExtra("eventId",
					getIntent().getStringExtra("eventId"));
			notificationIntent.putExtra("message",
					getIntent().getStringExtra("message"));
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(notificationIntent);
		}
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	public void startServices() {
		startService(new Intent(this, UpdateLocationService.class));
		// Fetch pending imports at most once a day
		if (!application
				.getSharedPreferences()
				.getString("last_import_linkedin_timestamp", "")
				.equals("")) {

			// Elapsed milliseconds are divided by 86,400,000 using integer division, so 30 hours
			// gives 1 and the task runs, while 23 hours gives 0 and it is skipped. An empty stored
			// value skips this test and the task runs at once.
			if ((int) ((System.currentTimeMillis() - Long.valueOf(application
					.getSharedPreferences().getString(
							"last_import_linkedin_timestamp", "")))
					/ (24 * 60 * 60 * 1000)) >= 1) {
				new GetPendingImportsTask(this).execute();
			}
		} else {
			new GetPendingImportsTask(this).execute();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers are assigned where the fields are declared and are never set to null
		// here, so both checks pass and both receivers registered in onCreate are removed.
		if (mConnectionReceiver != null) {
			unregisterReceiver(mConnectionReceiver);
		}
		if (mProfileReceiver != null) {
			unregisterReceiver(mProfileReceiver);
		}
	}

	/**
	 * Handles "noti_connection_listener" broadcasts by replacing the content with a
	 * ConnectionFragment for the sender; missing extras become empty strings.
	 */
	private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String fromUserName = intent.getExtras().getString(
					"connection_name", "");
			String from_user_id = intent.getExtras().getString(
					"connection_userid", "");
			ConnectionFragment connectionFragment = ConnectionFragment
					.fromNotification(fromUserName, from_user_id);
			setContainerView(connectionFragment);
		}
	};

	/**
	 * Handles "noti_profile_listener" broadcasts by opening that user's detail profile, with a
	 * TimeLineFragment passed in as the fragment to return to.
	 */
	private BroadcastReceiver mProfileReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strUserId = intent.getExtras().getString(
					"profile_user_id", "");
			DetailProfileFragment fragment = DetailProfileFragment
					.newInstance(strUserId, new TimeLineFragment(), true);
			setContainerView(fragment);
		}
	};

	/**
	 * An AsyncTask instance can run only once, so a PENDING task is started, a FINISHED one is
	 * replaced by a new instance, and a RUNNING one is left alone so two copies never overlap.
	 * Without a network the dialog is shown and the chain does not start.
	 */
	private void updateProfile() {

		if (Util.isNetworkAvailable(ImportActivity.this)) {
			if (updateProfileTask.getStatus() == AsyncTask.Status.PENDING)
				updateProfileTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			else if (updateProfileTask.getStatus() == AsyncTask.Status.FINISHED) {
				updateProfileTask = new UpdateProfileTask();
				updateProfileTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}

		} else {
			Util.displayDialog(getString(R.string.app_name),
					getString(R.string.please_check_internet),
					ImportActivity.this, false);
		}
	}

	/**
	 * Uses the same reuse-or-replace rule as updateProfile; APIProfilePictureTask calls it once
	 * the connection count is known.
	 */
	private void getConnections() {
		if (Util.isNetworkAvailable(ImportActivity.this)) {
			if (connectionsTask.getStatus() == AsyncTask.Status.PENDING)
				connectionsTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			else if (connectionsTask.getStatus() == AsyncTask.Status.FINISHED) {
				connectionsTask = new ConnectionsTask();
				connectionsTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}
		} else {
			Util.displayDialog(getString(R.string.app_name),
					getString(R.string.please_check_internet),
					ImportActivity.this, false);

		}
	}

	/**
	 * Extras are checked in a fixed order: goDirectToTimeline, then gotoTimeline, then notiType,
	 * and otherwise the import screen. The first match wins.
	 */
	public void gotoNextFragment() {
		if (getIntent() != null
				&& getIntent().hasExtra("goDirectToTimeline")
				&& getIntent().getExtras().getBoolean("goDirectToTimeline",
						false)) {
			setContainerView(new LoadingFragment());
		} else if (getIntent() != null && getIntent().hasExtra("gotoTimeline")
				&& getIntent().getExtras().getBoolean("gotoTimeline", false)) {
			boolean gotoTimeline = getIntent().getExtras().getBoolean(
					"gotoTimeline", false);
			// Tutorial step 3 goes straight to loading; any other step hands over to
			// TutorialTimeLineActivity and finishes this activity.
			if (application.getTutorialStep() == 3)
				setContainerView(new LoadingFragment());
			else {
				Log.e("Fragment ", "Called - Import Fragment");
				Intent intent = new Intent(this, TutorialTimeLineActivity.class);
				intent.putExtra("tutorial_step",
						application.getTutorialStep());
				intent.putExtra("gotoTimeline", gotoTimeline);
				startActivity(intent);
				this.finish();
			}
		} else if (getIntent() != null && getIntent().hasExtra("notiType")) {
			switch (getIntent().getExtras().getInt("notiType", 0)) {
			case 0:
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				setContainerView(new LoadingFragment());
				break;

			case 1:
				ConnectionFragment connectionFragment = ConnectionFragment
						.fromNotification(
								getIntent().getExtras().getString(
										"noti_user_name", ""),
								getIntent().getExtras().getString(
										"noti_user_id", ""));
				setContainerView(connectionFragment);
				break;
			case 2:
				model = new DBContactsModel();
				// The target user id is the part after the first "_" of the jabber id, so "abc_42"
				// gives "42"; a jabber id with no underscore, or a missing one, gives "0", and in
				// that case no chat opens.
				String[] jabberIdParts = getIntent()
						.getExtras()
						.getString("noti_jabber_id", "0")
						.split("_");
				model.setTargetUserId(jabberIdParts.length > 1 ? jabberIdParts[1]
						: "0");
				model.setJabberId(getIntent().getExtras().getString(
						"noti_jabber_id", "0"));
				model.setName(getIntent().getExtras().getString(
						"noti_user_name", ""));
				// The chat itself opens in DetailProfileTask.onPostExecute once the picture URL
				// has been looked up.
				getDetailProfiles();
				break;
			case 3:
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				DetailProfileFragment detailProfileFragment = DetailProfileFragment
						.newInstance(getIntent().getExtras().getString(
								"noti_user_id",
								application.getProsimityUserId()),
								new TimeLineFragment(), true);
				setContainerView(detailProfileFragment);
				break;
			case 6:
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				EventDetailFragment eventDetailFragment = EventDetailFragment
						.newInstance(getIntent().getExtras().getString(
								"noti_user_id",
								application.getProsimityUserId()),
								new TimeLineFragment(), null, false, true);
				setContainerView(eventDetailFragment);
				break;
			// Any other notiType leaves the container unchanged.
			default:
				break;
			}
		} else {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			Bundle bundle = new Bundle();
			bundle.putBoolean("goDirectToTimeline", false);
			ImportContactFragment contactFragment = new ImportContactFragment();
			contactFragment.setArguments(bundle);
			setContainerView(contactFragment);
		}
	}

	/**
	 * Computes the page budget as ceil(count / 500). For example, 1200 gives 2 + 1 = 3, 1000 gives
	 * 2 and 0 gives 0.
	 */
	public void setTotalConnectionsCount(int count) {
		this.totalConnections = count;
		noOfCalls = (totalConnections % 500 == 0) ? (totalConnections / 500)
				: (totalConnections / 500) + 1;
	}

	/**
	 * Unlike the other tasks here, this one uses execute(), so it runs on AsyncTask's default
	 * serial executor rather than the thread pool.
	 */
	private void getDetailProfiles() {
		if (Util.isNetworkAvailable(ImportActivity.this)) {
			if (detailProfileTask.getStatus() == AsyncTask.Status.PENDING)
				detailProfileTask.execute((Void[]) null);
			else if (detailProfileTask.getStatus() == AsyncTask.Status.FINISHED) {
				detailProfileTask = new DetailProfileTask();
				detailProfileTask.execute((Void[]) null);
			}
		} else {
			Util.displayDialog(getString(R.string.app_name),
					getString(R.string.please_check_internet),
					ImportActivity.this, false);
		}
	}

	/**
	 * Fills the shared model's picture URL in the background and then opens the chat; the returned
	 * list is always null and is not used.
	 */
	private class DetailProfileTask extends
			AsyncTask<Void, Void, ArrayList<UsersAroundLocationModel>> {

		private WSGetDetailProfile wsGetDetailProfile;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<UsersAroundLocationModel> doInBackground(
				Void... arg0) {

			try {
				wsGetDetailProfile = new WSGetDetailProfile(ImportActivity.this);
				UsersAroundLocationModel usersAroundLocationModel = wsGetDetailProfile
						.executeService(model.getTargetUserId());
				// The model is only overwritten when a non-empty URL comes back, so a failed
				// lookup still opens the chat using the data taken from the intent.
				if (usersAroundLocationModel != null
						&& !TextUtils.isEmpty(usersAroundLocationModel
								.getPictureUrl())) {
					model.setPictureUrl(usersAroundLocationModel
							.getPictureUrl());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<UsersAroundLocationModel> result) {
			try {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				// "0" is the default used in gotoNextFragment for a missing id, so the chat opens
				// only when both a user id and a jabber id were given.
				if (!model.getTargetUserId().equalsIgnoreCase("0")
						&& !model.getJabberId().equalsIgnoreCase("0")) {
					ChatFragment chatFragment = ChatFragment.newInstance(model,
							true);
					setContainerView(chatFragment);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class ConnectionsTask extends AsyncTask<Void, Void, Void> {
		private APIConnections wsConnections;
		private String errorStatus = "";
		private WSDumpLinkedinContact wsImportLinkedinId;
		private WSUpdateProfile wsUpdateProfile;
		private ArrayList<ProfileModel> profileList;
		private ArrayList<ProfileModel> totalProfileList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A fresh list for each run, while fetchedConnections keeps counting from earlier
			// runs.
			totalProfileList = new ArrayList<ProfileModel>();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {

				do {
					// On every page the stored LinkedIn profile JSON is sent again together with
					// profileUrl before the page is requested.
					strResponseJson = application
							.getSharedPreferences().getString(
									"linkedin_user_profile", "");
					wsUpdateProfile = new WSUpdateProfile(ImportActivity.this);
					wsUpdateProfile.executeService(strResponseJson, profileUrl,
							true);
					// Cleared on each pass so the smaller-page retry below can happen only once.
					ignoreErrorOnce = false;
					wsConnections = new APIConnections(ImportActivity.this);
					// The page size is the smaller of the remaining count and noToFetch: with a
					// total of 730 and 500 already fetched, 230 are requested starting at offset
					// 500.
					profileList = wsConnections.executeService(
							fetchedConnections,
							(totalConnections - fetchedConnections) < noToFetch ? (totalConnections - fetchedConnections)
									: noToFetch);
					calledAPI++;
					errorStatus = wsConnections.getErrorStatus();
					if (profileList != null && profileList.size() > 0) {
						totalProfileList.addAll(profileList);
						if (isVeryFirstLogin) {
							// Passes the growing list, so after each page the application holds
							// every contact gathered so far.
							application.setProfileList(totalProfileList);
						}
						fetchedConnections += profileList.size();
					} else {
						blankProfileResponces++;
					}
					// On a server error retry once with smaller pages
					if (errorStatus.equalsIgnoreCase("500") && noToFetch == 500) {
						ignoreErrorOnce = true;
						noToFetch = 100;
					}
					// Three null or empty pages end the loop even during a retry. The counter is
					// an activity field, so empty pages from earlier runs count too.
					if (blankProfileResponces > 2) {
						ignoreErrorOnce = false;
						break;
					}
				} while ((fetchedConnections < totalConnections
						&& calledAPI <= noOfCalls && TextUtils
						.isEmpty(errorStatus)) || ignoreErrorOnce);

				// Everything collected is uploaded in one call, even when the loop stopped early.
				if (totalProfileList != null && totalProfileList.size() > 0) {

					wsImportLinkedinId = new WSDumpLinkedinContact(
							ImportActivity.this);
					wsImportLinkedinId.executeService(totalProfileList);
				}
				// Stores the profile's timestamp only once every connection has arrived. After an
				// error, empty pages or an exception the next launch fetches again.
				if (fetchedConnections >= totalConnections) {
					application
							.setLastModifiedTimeStamp(application
									.getLoggedinUserProfile()
									.getLastModifiedTimeStamp());
					application.savePreferences(
							"ws_last_modified_timestamp",
							application.getLoggedinUserProfile()
									.getLastModifiedTimeStamp());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Only the last page is checked: the toast shows when that page was empty and the
			// service reported an error.
			if ((profileList == null || profileList.size() == 0)
					&& !TextUtils.isEmpty(errorStatus))
				Toast.makeText(ImportActivity.this,
						"All contacts are not loaded yet.", Toast.LENGTH_SHORT)
						.show();
			if (!isFinishing()) {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}

		}

	}

	/**
	 * Gets the profile picture URL for the user's LinkedIn id, reads the connection count and, if
	 * the stored timestamp still differs, starts ConnectionsTask.
	 */
	private class APIProfilePictureTask extends
			AsyncTask<Void, Void, String> {
		private APIProfilePicture apiProfilePicture;
		private String wsResult = "";
		private String message = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			apiProfilePicture = new APIProfilePicture(
					ImportActivity.this);
			return apiProfilePicture.executeService(application
					.getLoggedinUserProfile().getLinkedinId());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Stored in the activity so that ConnectionsTask sends it along with every profile
			// update.
			profileUrl = result;

			if (!TextUtils.isEmpty(profileUrl)) {
				try {
					// A missing or non-numeric count becomes 0.
					totalConnections = Integer
							.parseInt(application
									.getLoggedinUserProfile()
									.getNumConnections());
				} catch (Exception e) {
					totalConnections = 0;
				}
				if (!application
						.getLastModifiedTimeStamp()
						.equalsIgnoreCase(
								application
										.getLoggedinUserProfile()
										.getLastModifiedTimeStamp())) {
					getConnections();
				}

				if (wsResult.equalsIgnoreCase("200")
						&& message.equalsIgnoreCase("SUCCESS")) {
					application
							.savePreferences(
									"ws_last_modified_timestamp",
									application
											.getLoggedinUserProfile()
											.getLastModifiedTimeStamp());
					application.setLastModifiedTimeStamp(application
							.getLoggedinUserProfile()
							.getLastModifiedTimeStamp());

				}
			} else {
				// An empty URL stops the chain here, so the dialog is closed because nothing
				// further will close it.
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Asks the sponsor service for an event suited to the screen's aspect ratio and shows it if
	 * one comes back.
	 */
	private class SponsorEventTask extends AsyncTask<Void, Void, SponsorEventModel> {

		@Override
		protected SponsorEventModel doInBackground(Void... arg0) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Height is divided by width in floating point, so a 1920x1080 screen sends
			// "1.7777778".
			return new WSSponsorEvent(ImportActivity.this).executeService(String
					.valueOf((float) metrics.heightPixels / metrics.widthPixels));
		}

		@Override
		protected void onPostExecute(SponsorEventModel sponsorEvent) {
			// A null result or a finishing activity shows nothing.
			if (sponsorEvent != null && !isFinishing()) {
				Bundle bundle = new Bundle();
				bundle.putString(getString(R.string.param_event_title),
						sponsorEvent.getEventTitle());
				bundle.putString(getString(R.string.param_sponsor_url),
						sponsorEvent.getSponsorImage());
				SponsorEventFragment sponsorEventFragment = new SponsorEventFragment();
				sponsorEventFragment.setArguments(bundle);
				// The answer may come after the screen went to the background, when its state is saved.
				getSupportFragmentManager().beginTransaction().add(sponsorEventFragment,
						SponsorEventFragment.class.getSimpleName()).commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Fetches the logged-in user's profile and starts the picture lookup when the stored timestamp
	 * differs from the profile's timestamp.
	 */
	private class UpdateProfileTask extends
	AsyncTask<Void, Void, ProfileModel> {

		private APIProfilePicture apiProfilePicture;
		private APIProfile wsProfile;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ProfileModel doInBackground(Void... arg0) {

			try {
				wsProfile = new APIProfile
						(ImportActivity.this);
				// Any exception ends in a null result, which closes the dialog and stops the
				// chain.
				return wsProfile.executeService();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ProfileModel result) {
			super.onPostExecute(result);

			if (result != null) {
				// The comparison reads the application's logged-in profile, not result; result
				// only decides whether the fetch succeeded.
				if (!application
						.getLastModifiedTimeStamp()
						.equalsIgnoreCase(
								application
										.getLoggedinUserProfile()
										.getLastModifiedTimeStamp())) {
					new APIProfilePictureTask().execute();
				}
			} else {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
		}
	}

}
