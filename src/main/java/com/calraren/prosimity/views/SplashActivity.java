/*
 * Starts the app and decides between forwarding a logged-in user and showing the sign-in screen.
 * onCreate copies saved credentials and room data from shared preferences into the shared
 * application object. When every credential is present, it records any deep-link target from a
 * VIEW intent and calls gotoNextActivity, which moves pending notification keys from preferences
 * into intent extras and then deletes most of them. Otherwise the screen offers LinkedIn sign-in
 * and a room access code form. Submitting a code runs EnterRoomTask off the UI thread, and its
 * result switches the form to an exit-room button.
 */
package com.calraren.prosimity.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.AppEventsLogger;
import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.GoogleAnalyticsTracker;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.webservices.APIProfile;
import com.calraren.prosimity.webservices.WSEnterRoom;

import java.util.List;

/**
 * Initial screen with the LinkedIn login button and the room access code form.
 * Users who are already logged in are forwarded to the next screen.
 */
public class SplashActivity extends Activity implements View.OnClickListener{
	/**
	 * Set in onCreate to the runtime class's simple name.
	 */
	private String TAG; 
	
	private ProsimityApplication application;
	private Button bvLogin;
	private Button btnAccessCode;
	private Button btnExitRoom;
	private LinearLayout containerFormAccessCode;
	private Button btnSendAccessCode;
	private SharedPreferences sharedPreferences;
	private EditText txt_access_code;
	
	/**
	 * Created once in onCreate; enterRoom swaps in a fresh instance after a run ends, since an
	 * AsyncTask can execute only once.
	 */
	private EnterRoomTask enterRoomTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = this.getClass().getSimpleName();
		setContentView(R.layout.activity_splash);
		
		// Must run before the room check below, which changes the visibility of these buttons.
		initializeComponents();
		
		/* Common data */
		application = (ProsimityApplication) getApplicationContext(); 
		application.setCurrentContext(this);
		// gotoNextActivity and onClick both require the latitude and longitude held by the
		// application to be non-empty.
		application.getCurrentLocation(this);
		// Assigned before loadSavedPreferences, which reads through this field.
		sharedPreferences = application.getSharedPreferences();
		enterRoomTask = new EnterRoomTask();
		loadSavedPreferences();
		// A non-empty room name, also one stored by an earlier run, shows the exit button instead
		// of the access code form.
		if(application.getRoomName()!=null&&!application.getRoomName().equals("")){
			btnAccessCode.setVisibility(View.INVISIBLE);
			containerFormAccessCode.setVisibility(View.INVISIBLE);
			btnExitRoom.setVisibility(View.VISIBLE);
			btnExitRoom.setText("Exit " + application.getRoomName());
		}
		
		// tell the user that the logout succeeded
		if(Util.SHOULD_DISPLAY_DIALOG){
			Util.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.you_have_successfully_logged_out_), this);
			// Cleared so the logout message shows once, not on every later launch.
			Util.SHOULD_DISPLAY_DIALOG = false;
			
		}
		// All six values must be present: a profile with a LinkedIn id, both tokens, the user id,
		// the user type and the jabber id. If any one is empty, the login screen stays up.
		if (application.getLoggedinUserProfile() != null && !TextUtils.isEmpty(application.getLoggedinUserProfile().getLinkedinId()) && 
    			!TextUtils.isEmpty(application.getACCESS_TOKEN()) && !TextUtils.isEmpty(application.getProsimityUserId()) && 
    			!TextUtils.isEmpty(application.getWEB_ACCESS_TOKEN()) && !TextUtils.isEmpty(application.getUserType()) && 
    			!TextUtils.isEmpty(application.getJabberId())) {
			
			/* Process incoming intent */
			Intent intent = getIntent();
			String action = intent.getAction();
			
			if (Intent.ACTION_VIEW.equals(action)) {
				// Example: a path of /events/42 gives ["events", "42"]. That passes the size
				// check, and 42 is stored as the eventId.
				List<String> params = intent.getData().getPathSegments();
				if (params.size() > 1) {
					if (params.get(0) != null && params.get(0).equals("events")) {
						// An event link names no user, so the logged-in user's own id is stored.
						// Without it, the non-empty noti_user_id check in gotoNextActivity would
						// skip the forwarding.
						application.savePreferences("noti_user_id", application.getSharedPreferences().getString("prosimity_user_id", ""));
						application.savePreferences("eventId", params.get(1));
						// The type is 6 for event links and 3 for user links. gotoNextActivity
						// forwards it only when it is non-zero.
						application.savePreferences("notiType", 6);
					} else if (params.get(0) != null && params.get(0).equals("users")) {
						application.savePreferences("noti_user_id", params.get(1));
						application.savePreferences("notiType", 3);
						// A user link carries no event: an event id left by an earlier event link
						// would open that event's dialog over the profile.
						application.getSharedPreferences().edit().remove("eventId").commit();
					}
				}
			}
			
			gotoNextActivity();
		}
	}// end onCreate

	private void gotoNextActivity(){
		// Without coordinates the user stays here and sees the location dialog; nothing is
		// forwarded or cleared.
		if(!TextUtils.isEmpty(application.getCurrentLatitude())&& !TextUtils.isEmpty(application.getCurrentLongitude())){
			// A member outside the active regions goes to NewImportActivity, which shows the location limit.
			Intent intent = new Intent(this, application.getSharedPreferences().getBoolean("is_location_active", true)
					? ImportActivity.class : NewImportActivity.class);
			
			/* Forward pending notification data if there is any, otherwise go to the timeline */
			if(getIntent() != null && !TextUtils.isEmpty(application.getSharedPreferences().getString("noti_user_id", "")) && application.getSharedPreferences().getInt("notiType", 0) != 0){
				int notiType = application.getSharedPreferences().getInt("notiType", 0);
				
				intent.putExtra("noti_user_id", application.getSharedPreferences().getString("noti_user_id", "0"));
				intent.putExtra("noti_jabber_id", application.getSharedPreferences().getString("intent_jabber_id", "0"));
				intent.putExtra("notiType", notiType);
				intent.putExtra("isChatNoti", application.getSharedPreferences().getBoolean("is_chat_noti", false));
				
				if(application.getSharedPreferences().getInt("notiType", 0)==2) application.setDontCallDestory(true);
				
				if(application.getSharedPreferences().getBoolean("is_chat_noti", false))	application.setShoulNotify(false);
				
				// Event extras are added only when an eventId is stored, as set by an event link
				// in onCreate.
				if(!TextUtils.isEmpty(application.getSharedPreferences().getString("eventId", ""))){
					intent.putExtra("eventId", application.getSharedPreferences().getString("eventId", "0"));
					intent.putExtra("message", application.getSharedPreferences().getString("intent_message", ""));
				}
				
				intent.putExtra("noti_user_name", application.getSharedPreferences().getString("noti_user_name", ""));
				
				// clear data from shared preference, so we won't consider it
				// when our primary app is running later 
				application.getSharedPreferences().edit().remove("notiType").commit();
				application.getSharedPreferences().edit().remove("is_chat_noti").commit();
				application.getSharedPreferences().edit().remove("intent_message").commit();
				application.getSharedPreferences().edit().remove("intent_jabber_id").commit();
				application.getSharedPreferences().edit().remove("noti_user_name").commit();
				application.getSharedPreferences().edit().remove("noti_user_id").commit();
			} else {
				intent.putExtra("gotoTimeline", true);
			}
			
			// Together with finish(), this keeps the splash screen out of the back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else{
			Util.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.location_not_found_check_device_gps_settings_or_launch_application_again_), this);
		}
	}

	private void initializeComponents(){
		bvLogin = (Button) findViewById(R.id.activity_splash_bv_login);
		bvLogin.setOnClickListener(this);
		btnAccessCode = (Button) findViewById(R.id.btn_access_code);
		btnExitRoom = (Button) findViewById(R.id.btn_exit_room);
		containerFormAccessCode = (LinearLayout) findViewById(R.id.container_form_access_code);
		btnSendAccessCode = (Button) findViewById(R.id.btn_send_access_code);
		txt_access_code = (EditText) findViewById(R.id.txt_access_code);
	
		btnAccessCode.setOnClickListener(this);
		btnExitRoom.setOnClickListener(this);
		btnSendAccessCode.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
		// Re-enables the login button, since onClick disables it to block repeated taps while the
		// LinkedIn screen opens.
		bvLogin.setEnabled(true);
		if(application!=null)
			application.setCurrentContext(this);
	}
	

	@Override
	public void onClick(View v) {
		// Location is checked first and the network second, so no button works, not even exit
		// room, until both pass.
		if(TextUtils.isEmpty(application.getCurrentLatitude())|| TextUtils.isEmpty(application.getCurrentLongitude())){
			Util.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.location_not_found_check_device_gps_settings_or_launch_application_again_), this);
		} else {
			if(!Util.isNetworkAvailable(this)){
				Util.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.please_check_internet), this);
			} else {
				if(v == bvLogin){
					GoogleAnalyticsTracker.sendTrackingEvent("UX", "Tap", "SignIn", null);
					v.setEnabled(false);
					Intent intent = new Intent(this, LinkedinLoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else if (v == btnAccessCode){
					btnAccessCode.setVisibility(View.INVISIBLE);
					containerFormAccessCode.setVisibility(View.VISIBLE);
				} else if(v == btnSendAccessCode){
					// The code is stored on the application first, because the task builds
					// WSEnterRoom from the application.
					application.setRoomAccessCode(txt_access_code.getText().toString());
					enterRoom();
				} else if(v == btnExitRoom){
					btnExitRoom.setVisibility(View.INVISIBLE);
					btnAccessCode.setVisibility(View.VISIBLE);
					// Clears the room in memory only; the form stays hidden until the access code
					// button is tapped again.
					application.setRoomId(null);
					application.setRoomName(null);
					application.setRoomAccessCode(null);
				}
			}
		}
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	// load saved info that was saved after user logged in successfully
	private void loadSavedPreferences(){
		// get saved information
		application.setACCESS_TOKEN(sharedPreferences.getString("linkedin_access_token", ""));
		// Missing keys default to empty strings, which fail the credential checks in onCreate and
		// leave the login screen showing.
		application.setWEB_ACCESS_TOKEN(sharedPreferences.getString("web_access_token", ""));
		application.setUserId(sharedPreferences.getString("prosimity_user_id", ""));
		application.setUserType(sharedPreferences.getString("user_type", ""));
		application.setJabberId(sharedPreferences.getString("user_jabber_id", ""));
		application.setLastModifiedTimeStamp(sharedPreferences.getString("ws_last_modified_timestamp", ""));
		// The stored profile text is parsed again on every launch; the LinkedIn id of the result
		// is one of the onCreate checks.
		application.setLoggedinUserProfile(new APIProfile(this).parseResponse(sharedPreferences.getString("linkedin_user_profile", "")));
		
		// get tutorial status
		application.setTutorialStep(Integer.parseInt(sharedPreferences.getString("tutorial_step", "0")));
		// These default to empty, so on first launch the check in onCreate leaves the access code
		// form in place.
		application.setRoomName(application.getSharedPreferences().getString("room_name", ""));
		application.setRoomId(application.getSharedPreferences().getString("room_id", ""));
		application.setRoomAccessCode(application.getSharedPreferences().getString("room_access_code", ""));
	}
	
	private class EnterRoomTask extends AsyncTask<Void, Void, Boolean>{
		private ProgressDialog progressDialog;
		private WSEnterRoom wsEnterRoom;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new service object is built on the UI thread for each run, just before
			// doInBackground uses it.
			wsEnterRoom = new WSEnterRoom(application);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return wsEnterRoom.executeService();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The decision uses the service's access code flag, not the Boolean returned by
			// doInBackground.
			if(wsEnterRoom.getValidAccessCode()){
				String welcome = "Welcome to " + application.getRoomName() + System.getProperty("line.separator") +
						"Please sign in with LinkedIn.";
				Util.displayDialogNormalMessage(getString(R.string.app_name), welcome, SplashActivity.this);
				containerFormAccessCode.setVisibility(View.INVISIBLE);
				btnExitRoom.setVisibility(View.VISIBLE);
				btnExitRoom.setText("Exit " + application.getRoomName());
			} else {
				// On an invalid code the form stays visible so the user can try again.
				String errorText = application.getRoomAccessCode() + " is invalid." + System.getProperty("line.separator") +
						"Please try again.";
				Util.displayDialogNormalMessage(getString(R.string.app_name), errorText, SplashActivity.this);
			}
		}
		
	}
	
	private void enterRoom(){
		if(Util.isNetworkAvailable(application)){
			// A task that is still RUNNING matches neither branch, so taps during a request start
			// nothing.
			if(enterRoomTask.getStatus() == AsyncTask.Status.PENDING){
				enterRoomTask.execute();
			} else if(enterRoomTask.getStatus() == AsyncTask.Status.FINISHED){
				enterRoomTask = new EnterRoomTask();
				enterRoomTask.execute();
			}
		} else {
			// Unlike onClick, this dialog is given the application context rather than the
			// activity.
			Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), application, false);
		}
	}
}
