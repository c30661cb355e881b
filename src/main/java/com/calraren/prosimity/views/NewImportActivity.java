/*
 * Runs the screen shown after login. On creation it sends an XMPP presence when a connection
 * exists, starts the location service, registers two receivers that swap the displayed fragment,
 * starts a background profile refresh and picks the first fragment from the launch intent's
 * extras. The profile refresh (UpdateProfileTask) can chain into ConnectionsTask, which pages
 * connection records from the server, dumps them, and stores the profile's last-modified timestamp
 * once every connection has arrived. The activity fields totalConnections, fetchedConnections,
 * noToFetch and isVeryFirstLogin carry paging state between these tasks and the activity. A chat
 * notification instead runs DetailProfileTask to fetch the partner's picture before a chat
 * fragment opens.
 */
package com.calraren.prosimity.views;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.fragments.ChatFragment;
import com.calraren.prosimity.fragments.ConnectionFragment;
import com.calraren.prosimity.fragments.DetailProfileFragment;
import com.calraren.prosimity.fragments.EventDetailFragment;
import com.calraren.prosimity.fragments.ImportContactFragment;
import com.calraren.prosimity.fragments.LoadingFragment;
import com.calraren.prosimity.fragments.LocationLimitFragment;
import com.calraren.prosimity.fragments.TimeLineFragment;
import com.calraren.prosimity.models.DBContactsModel;
import com.calraren.prosimity.models.ProfileModel;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.calraren.prosimity.services.UpdateLocationService;
import com.calraren.prosimity.webservices.APIConnections;
import com.calraren.prosimity.webservices.APIProfile;
import com.calraren.prosimity.webservices.APIProfilePicture;
import com.calraren.prosimity.webservices.WSDumpLinkedinContact;
import com.calraren.prosimity.webservices.WSGetDetailProfile;
import com.calraren.prosimity.webservices.WSUpdateProfile;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class NewImportActivity extends BaseActivity {
	private String TAG = getClass().getSimpleName();
	private ProsimityApplication application;
	/**
	 * Number of 500-record pages, set only by setTotalConnectionsCount; ConnectionsTask stops
	 * paging once calledAPI exceeds it. While it is 0, the loop ends after the first page unless a
	 * retry is forced.
	 */
	private int noOfCalls = 0;
	private int calledAPI = 0;
	/**
	 * Page size for ConnectionsTask. It starts at 500 and drops to 100 after a "500" error status,
	 * and it stays at 100 for later runs.
	 */
	private int noToFetch = 500;
	/**
	 * When true, the paging loop runs one more pass even if its other conditions fail; each pass
	 * clears it first.
	 */
	private boolean ignoreErrorOnce = false;
	/**
	 * Counts null or empty pages across all ConnectionsTask runs; once it passes 2 the loop
	 * breaks.
	 */
	private int blankProfileResponces = 0;
	private int totalConnections = 0;
	/**
	 * Offset of the next page request. It is an activity field, so a later ConnectionsTask run
	 * resumes where the last one stopped.
	 */
	private int fetchedConnections = 0;
	/**
	 * True when the stored timestamp is "0". ConnectionsTask then hands the growing profile list
	 * to the application after every page.
	 */
	private boolean isVeryFirstLogin = false;
	/**
	 * Chat target built in notification case 2; DetailProfileTask fills in its picture and reads
	 * its ids.
	 */
	private DBContactsModel model;
	private XMPPConnection connection;
	private UpdateProfileTask updateProfileTask;
	private DetailProfileTask detailProfileTask;
	private String strResponseJson;
	private ConnectionsTask connectionsTask;
	/**
	 * Opens a ConnectionFragment for a "noti_connection_listener" broadcast, using empty strings
	 * for missing name or user id extras.
	 */
	private BroadcastReceiver mConnectionReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String name = intent.getExtras().getString("connection_name", "");
			String userId = intent.getExtras().getString("connection_userid", "");
			ConnectionFragment connectionFragment = ConnectionFragment.fromNotification(name, userId);
            setContainerView(connectionFragment);
		}
	};

	/**
	 * Opens the detail profile of the user named in a "noti_profile_listener" broadcast, with an
	 * empty id if the extra is missing.
	 */
	private BroadcastReceiver mProfileReceiver= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String targetUserId = intent.getExtras().getString("profile_user_id", "");
            DetailProfileFragment fragment = DetailProfileFragment.newInstance(targetUserId,
                    new TimeLineFragment(), true);
            setContainerView(fragment);
		}
	};
	private String profileUrl;


	@Override
	protected void onResume() {
		super.onResume();
		application.setCurrentContext(this);
		if(application!=null){
			application.setAppInBackground(false);
		}else{
			application=(ProsimityApplication) getApplicationContext();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// State is deliberately not saved.
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application must be set before the connection, database and preference calls below.
		application = (ProsimityApplication) getApplicationContext();
		application.setCurrentContext(this);
		connection = application.getConnection();
		if (connection != null) {
			Util.sendPresence(application, Presence.Type.available, "Online",
					24);
		}
		startServices();
		detailProfileTask=new DetailProfileTask();
		// Shows the stored total count for the current jabber id before any network work starts.
		int count=application.getDbHelper().getTotalCount(application.getJabberId());
		setTotalCountDisplay(count);

		IntentFilter connectionFilter = new IntentFilter("noti_connection_listener");
        // Both receivers stay registered for the activity's lifetime and are unregistered in
        // onDestroy.
        registerAppReceiver(mConnectionReceiver, connectionFilter);
        IntentFilter profilefilter = new IntentFilter("noti_profile_listener");
        registerAppReceiver(mProfileReceiver, profilefilter);

		updateProfileTask=new UpdateProfileTask();
		connectionsTask=new ConnectionsTask();
		// A stored timestamp of "0" marks the first login. It is set before updateProfile so the
		// tasks it leads to can read it.
		if (application.getLastModifiedTimeStamp().equalsIgnoreCase("0")) {
			isVeryFirstLogin = true;
		}
		updateProfile();

		// The fragment is chosen right away; the profile refresh above runs in the background and
		// is not awaited.
		gotoNextFragment();
		// show dialog on kill case when application available to show dialog
		if (getIntent().hasExtra("eventId")
				&& !(getIntent().hasExtra("notiType") && getIntent()
						.getExtras().getInt("notiType", 0) == 6)) {
			Intent intent = new Intent(NewImportActivity.this, DialogActivity.class);

			intent.putExtra("userID",
					getIntent().getStringExtra("noti_user_id"));

			intent.putExtra("eventId",
					getIntent().getStringExtra("eventId"));

			intent.putExtra("message",
					getIntent().getStringExtra("message"));

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					  | Intent.FLAG_ACTIVITY_CLEAR_TOP
					  | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);

		}
	}

	/**
	 * On API 33 and above the receiver is registered as not exported, so broadcasts from other
	 * apps cannot reach it; older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}


	public void startServices() {
		Intent intent = new Intent(NewImportActivity.this,
				UpdateLocationService.class);
			 startService(intent);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mConnectionReceiver != null)
			unregisterReceiver(mConnectionReceiver);
		if(mProfileReceiver != null)
			unregisterReceiver(mProfileReceiver);
	}

	/**
	 * Starts the profile task on the thread pool. A PENDING task is run as is, a FINISHED one is
	 * replaced because an AsyncTask runs only once, and a RUNNING one is left alone, so only one
	 * runs at a time. Without a network it shows a dialog instead.
	 */
	private void updateProfile(){
		if (Util.isNetworkAvailable(NewImportActivity.this)) {
			if (updateProfileTask.getStatus() == AsyncTask.Status.PENDING) {
				updateProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (updateProfileTask.getStatus() == AsyncTask.Status.FINISHED) {
				updateProfileTask = new UpdateProfileTask();
				updateProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			Util.displayDialog(getString(R.string.app_name),
					getString(R.string.please_check_internet),
					NewImportActivity.this, false);
		}
	}


	/**
	 * Same start rules as updateProfile, for the connection paging task.
	 */
	private void getConnections() {
		if (Util.isNetworkAvailable(NewImportActivity.this)) {
			if (connectionsTask.getStatus() == AsyncTask.Status.PENDING) {
				connectionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (connectionsTask.getStatus() == AsyncTask.Status.FINISHED) {
				connectionsTask = new ConnectionsTask();
				connectionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			Util.displayDialog(getString(R.string.app_name),
					getString(R.string.please_check_internet),
					NewImportActivity.this, false);
		}

	}

	/**
	 * Checks run in priority order: location turned off, where a missing preference counts as on;
	 * goDirectToTimeline; gotoTimeline; notiType; and otherwise the contact import screen. For
	 * gotoTimeline, tutorial step 3 shows the loading screen, while any other step opens the
	 * tutorial activity with that step and finishes this one.
	 */
	public void gotoNextFragment(){
		if(!application.getSharedPreferences().getBoolean("is_location_active", true))
		{
			setContainerView(new LocationLimitFragment());
		}
		else if (getIntent() != null && getIntent().hasExtra("goDirectToTimeline") && getIntent().getExtras().getBoolean("goDirectToTimeline", false)) {
			setContainerView(new LoadingFragment());
		} else if (getIntent() != null && getIntent().hasExtra("gotoTimeline") && getIntent().getExtras().getBoolean("gotoTimeline", false)) {
			if (application.getTutorialStep() == 3) {
				setContainerView(new LoadingFragment());
			} else {
				Intent intent = new Intent(NewImportActivity.this,
						TutorialTimeLineActivity.class);
				intent.putExtra("tutorial_step", application.getTutorialStep());
				intent.putExtra("gotoTimeline", true);
				startActivity(intent);
				finish();

			}
		} else if (getIntent() != null && getIntent().hasExtra("notiType")) {

			// Handles the values 0, 1, 2, 3 and 6. Any other value leaves the container without a
			// fragment from this method.
			switch (getIntent().getExtras().getInt("notiType", 0)) {
			case 0:
				setContainerView(new LoadingFragment());
				break;
			case 1:
				ConnectionFragment connectionFragment = ConnectionFragment.fromNotification(
						getIntent().getExtras().getString("noti_user_name", ""),
						getIntent().getExtras().getString("noti_user_id", ""));
				setContainerView(connectionFragment);
				break;
			case 2:
				model=new DBContactsModel();
				// the target user id is the part of the jabber id after the underscore; without one
				// it is "0", which keeps the chat closed
				String[] jabberIdParts = getIntent().getExtras().getString("noti_jabber_id", "0").split("_");
				// For "abc_17" the target is "17". For "a_b_c" only the second part, "b", is used.
				model.setTargetUserId(jabberIdParts.length > 1 ? jabberIdParts[1] : "0");
				model.setJabberId(getIntent().getExtras().getString("noti_jabber_id", "0"));
				model.setName(getIntent().getExtras().getString("noti_user_name",""));
				// The chat fragment is shown later by DetailProfileTask.onPostExecute, after the
				// picture lookup.
				getDetailProfiles();
				break;
			case 3:
                // Without a noti_user_id extra this shows the logged-in user's own profile.
                DetailProfileFragment detailProfileFragment = DetailProfileFragment.newInstance(
                        getIntent().getExtras().getString("noti_user_id",
                                application.getProsimityUserId()), new TimeLineFragment(), true);
                setContainerView(detailProfileFragment);
                break;
			case 6:
                EventDetailFragment eventDetailFragment = EventDetailFragment.newInstance(
						getIntent().getExtras().getString("noti_user_id",
                                        application.getProsimityUserId()), new TimeLineFragment(), null, false,
						true);
                setContainerView(eventDetailFragment);
				break;
			default:
				break;
			}
		}else {
			ImportContactFragment fragment = new ImportContactFragment();
			Bundle bundle=new Bundle();
			bundle.putBoolean("goDirectToTimeline", false);
			fragment.setArguments(bundle);
			setContainerView(fragment);
		}
	}

	/**
	 * Ceiling division by 500: 1234 gives 2 + 1 = 3 calls, 1000 gives exactly 2, and 0 gives 0.
	 */
	public void setTotalConnectionsCount(int totalConnections){
		this.totalConnections=totalConnections;
		noOfCalls = (totalConnections % 500) == 0 ? totalConnections / 500
				: (totalConnections / 500) + 1;
	}

	/**
	 * Same start rules as the other two launchers, but it uses execute(), the default serial
	 * executor, instead of the thread pool.
	 */
	private void getDetailProfiles() {
		if (Util.isNetworkAvailable(NewImportActivity.this)) {
			if (detailProfileTask.getStatus() == AsyncTask.Status.PENDING) {
				detailProfileTask.execute();
			} else if (detailProfileTask.getStatus() == AsyncTask.Status.FINISHED) {
				detailProfileTask = new DetailProfileTask();
				detailProfileTask.execute();
			}
		} else {
			Util.displayDialog(getString(R.string.app_name),
					getString(R.string.please_check_internet),
					NewImportActivity.this, false);
		}
	}

	/**
	 * In the background it fetches the profile. Only when it got a result and the stored timestamp
	 * differs from the logged-in profile's does it look up the picture URL by LinkedIn id. When
	 * that URL is non-null, it sends the stored LinkedIn profile JSON with the URL to the update
	 * service. Exceptions are caught, so whatever the first call returned is still passed on.
	 */
	private class UpdateProfileTask extends
			AsyncTask<Void, Void, ProfileModel> {
		private ProgressDialog progressDialog;
		private String message = "";
		private String wsResult = "";
		private APIProfile wsProfile;
		private APIProfilePicture apiProfilePicture;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ProfileModel doInBackground(Void... params) {
			ProfileModel wsResponse = null;
			try {
				wsProfile = new APIProfile(NewImportActivity.this);
				wsResponse = wsProfile.executeService();
				if (wsResponse != null && !application.getLastModifiedTimeStamp().equalsIgnoreCase(application.getLoggedinUserProfile().getLastModifiedTimeStamp())) {
					apiProfilePicture = new APIProfilePicture(NewImportActivity.this);
					// profileUrl is an activity field, and onPostExecute reads it to decide
					// whether to fetch connections.
					profileUrl=apiProfilePicture.executeService(application.getLoggedinUserProfile().getLinkedinId());
					if (profileUrl != null) {
						strResponseJson = application.getSharedPreferences().getString("linkedin_user_profile", "");
						WSUpdateProfile wsUpdateProfile=new WSUpdateProfile(NewImportActivity.this);
						wsUpdateProfile.executeService(strResponseJson, profileUrl,true);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return wsResponse;
		}

		@Override
		protected void onPostExecute(ProfileModel result) {
			super.onPostExecute(result);
			if (result != null) {
				if (!application.getLastModifiedTimeStamp().equalsIgnoreCase(application.getLoggedinUserProfile().getLastModifiedTimeStamp())) {
					if (profileUrl != null) {
						try {
							// A missing or non-numeric count becomes 0. The field is set directly,
							// so noOfCalls keeps whatever setTotalConnectionsCount last set.
							totalConnections = Integer.parseInt(application.getLoggedinUserProfile().getNumConnections());
						} catch (Exception e) {
							totalConnections = 0;
						}
						if (!application.getLastModifiedTimeStamp().equalsIgnoreCase(application.getLoggedinUserProfile().getLastModifiedTimeStamp())) {
							getConnections();
						}
						if (wsResult.equalsIgnoreCase("200")&& message.equalsIgnoreCase("SUCCESS")) {
							application.savePreferences("ws_last_modified_timestamp", application.getLoggedinUserProfile().getLastModifiedTimeStamp());
							application.setLastModifiedTimeStamp(application.getLoggedinUserProfile().getLastModifiedTimeStamp());
						}
					} else {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				}
			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * This AsynTask is used to perform webservice.
	 */
	private class ConnectionsTask extends
			AsyncTask<Void, Void, Void> {
		/**
		 * The doInBackground loop pages connections from the server. It then dumps everything
		 * collected in this run and stores the timestamp only once every connection has arrived.
		 */
		private ProgressDialog progressDialog;
		private APIConnections wsConnections;
		private ArrayList<ProfileModel> profileList;
		private ArrayList<ProfileModel> totalProfileList;
		private String errorStatus="";
		private WSDumpLinkedinContact wsImportLinkedinId;
		private WSUpdateProfile wsUpdateProfile;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The collected list starts empty on each run, while the offset and counters live in
			// the activity and carry over.
			totalProfileList=new ArrayList<ProfileModel>();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				do {
					ignoreErrorOnce=false;
					wsConnections = new APIConnections(NewImportActivity.this);
					// Asks for the smaller of the remaining count and noToFetch: with 1234 total,
					// 1000 fetched and a page size of 500, it requests 234 starting at offset
					// 1000.
					profileList = wsConnections.executeService(fetchedConnections,(totalConnections-fetchedConnections<noToFetch)? totalConnections-fetchedConnections:noToFetch);
					calledAPI++;
					errorStatus=wsConnections.getErrorStatus();
					if(profileList!=null && profileList.size()>0){
						totalProfileList.addAll(profileList);
						if(isVeryFirstLogin){
							application.setProfileList(totalProfileList);
						}
						// The offset grows by the records actually received, not by the size
						// requested.
						fetchedConnections=fetchedConnections+profileList.size();
					}else{
						blankProfileResponces++;
					}

					// The first "500" error at page size 500 shrinks the page to 100 and forces a
					// retry despite the error. This can happen once, since noToFetch is no longer
					// 500 afterwards.
					if(errorStatus.equalsIgnoreCase("500") && noToFetch==500){
						ignoreErrorOnce=true;
						noToFetch=100;
					}
					if(blankProfileResponces>2){
						ignoreErrorOnce=false;
						break;
					}
				}
				while(fetchedConnections<totalConnections && calledAPI<=noOfCalls && TextUtils.isEmpty(errorStatus) || ignoreErrorOnce);

				if(totalProfileList!=null && totalProfileList.size()>0){
					wsImportLinkedinId = new WSDumpLinkedinContact(NewImportActivity.this);
					// All profiles collected in this run are sent in a single dump call.
					wsImportLinkedinId.executeService(totalProfileList);
				}

				// The timestamp is stored only once every connection has arrived, so after errors or
				// blank pages the next launch fetches again.
				if(fetchedConnections>=totalConnections){
					application.setLastModifiedTimeStamp(application.getLoggedinUserProfile().getLastModifiedTimeStamp());
					application.savePreferences("ws_last_modified_timestamp", application.getLoggedinUserProfile().getLastModifiedTimeStamp());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The toast appears only when the last page came back empty and an error status was
			// reported.
			if((profileList==null || profileList.size()==0) && !TextUtils.isEmpty(errorStatus))
				Toast.makeText(NewImportActivity.this, "All contacts are not loaded yet.", Toast.LENGTH_SHORT).show();
			if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
			}
		}
	}



	/**
	 * This AsyncTask is used to perform webservice.
	 */
	private class DetailProfileTask extends
			AsyncTask<Void, Void, ArrayList<UsersAroundLocationModel>> {
		/**
		 * Shows a progress dialog, fetches the target user's detail profile in the background and
		 * copies a non-empty picture URL into model. The result is always null, so model carries
		 * the data to onPostExecute.
		 */
		private ProgressDialog progressDialog;
		private WSGetDetailProfile wsGetDetailProfile;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = Util
					.getProgressDialog(NewImportActivity.this);
			progressDialog.show();
		}

		@Override
		protected ArrayList<UsersAroundLocationModel> doInBackground(
				Void... params) {
			try {
				wsGetDetailProfile = new WSGetDetailProfile(NewImportActivity.this);
				UsersAroundLocationModel usersAroundLocationModel = wsGetDetailProfile
						.executeService(model.getTargetUserId());
				if (usersAroundLocationModel != null && !TextUtils.isEmpty(usersAroundLocationModel.getPictureUrl())) {
					model.setPictureUrl(usersAroundLocationModel.getPictureUrl());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<UsersAroundLocationModel> result) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// The "0" values from notification case 2 (no jabber id, or no underscore in it)
				// keep the chat closed, but the dialog is still dismissed.
				if (!model.getTargetUserId().equalsIgnoreCase("0")
						&& !model.getJabberId().equalsIgnoreCase("0")) {
                    ChatFragment chatFragment = ChatFragment.newInstance(
                            model, true);
                    setContainerView(chatFragment);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
