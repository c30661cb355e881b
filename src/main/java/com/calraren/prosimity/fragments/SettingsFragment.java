/*
 * Shows the account settings screen and turns each user action into a web-service call run on an
 * AsyncTask, started only after a network check and in some cases behind a progress dialog.
 * onCreateView wires the views and starts loading settings, whose result fills the radius slider
 * and the acceptance toggle; releasing the slider sends the chosen radius, and flipping the toggle
 * sends the flag. Several tasks are held in fields and reused through a status check, while others
 * are created fresh for each call. Logout runs the logout service, then disconnects the XMPP chat
 * connection and hands over to the application's logout. The version-check flags held by the
 * application are read and updated across onStop and onResume.
 */
package com.calraren.prosimity.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.GoogleAnalyticsTracker;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.models.SettingModel;
import com.calraren.prosimity.views.BaseActivity;
import com.calraren.prosimity.views.TutorialTimeLineActivity;
import com.calraren.prosimity.webservices.WSChangeUserType;
import com.calraren.prosimity.webservices.WSCloseAccount;
import com.calraren.prosimity.webservices.WSGetSettings;
import com.calraren.prosimity.webservices.WSLogout;
import com.calraren.prosimity.webservices.WSResetVotes;
import com.calraren.prosimity.webservices.WSSetAcceptanceNotificationService;
import com.calraren.prosimity.webservices.WSUpdateRadius;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

/**
 * Registers itself as the single listener for clicks, the toggle and the slider, so each callback
 * tells its sources apart by view identity or id.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
	
	private ProsimityApplication application;
	
	private TextView tvContactUs;
	private TextView tvLogout;
	private TextView tvRadius;
	private TextView tvResetViews;
	private TextView btnGroup;
	private TextView btnEvents;
	private TextView btnShowTutorial;
	
	private SeekBar radiusSeekBar;
	private Button bvCloseAccount;
	private ToggleButton tbComplementMatch;
	
	private LogoutTask logoutTask;
	private CloseAccountTask closeAccountTask;
	/**
	 * Held in fields so the helper methods can check getStatus before starting; an AsyncTask
	 * instance runs only once, so a finished one is replaced.
	 */
	private SetAcceptanceNotificationServiceTask acceptanceNotificationServiceTask;
	private ResetVotesTask resetVotesTask;
	private SettingServiceTask settingServiceTask;
	
	/**
	 * Written by setacceptanceNotificationService just before the task starts and read later on
	 * the background thread.
	 */
	private boolean acceptanceFlag;
	/**
	 * Holds the stored "user_type" value and decides which type ChangeUserTypeTask requests;
	 * updated after a successful change.
	 */
	private String userType;
	
	private ViewFlipper flipper;
	private ImageButton imgBtnOrg;
	private ImageButton imgBtnPro;
	private RelativeLayout relOrgHide,relProHide;
	
	private int stepSize = 5; // default step size is 5 miles for slider bar
	/**
	 * Last value shown on the slider, written by onProgressChanged and read by UpdateRadiusTask on
	 * its background thread; 55 is the step labelled with the everywhere string.
	 */
	private int radius; // radius will save the radius of the friends based on user selection of the slider bar
	
	/**
	 * Set in onStop so the next onResume shows the version verification dialog after the screen
	 * comes back.
	 */
	private boolean isVersionVerificationRequired = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_layout, null);
		
		GoogleAnalyticsTracker.sendTrackingEvent("InAppScreen", "ScreenLoaded", "Settings", null);

		Util.setupUI(view, getActivity());
		Util.hideSoftKeyboard(getActivity());
		((BaseActivity)getActivity()).overrideFonts(getActivity(), view);
		( (BaseActivity) getActivity()).setDefaultActionbar();
		 ((BaseActivity) getActivity()).changeTitle(getString(R.string.title_activity_settings));
		application = (ProsimityApplication) getActivity().getApplicationContext();
		// All reusable tasks are created before any click can arrive, so the status checks in the
		// helper methods never see a null field.
		settingServiceTask = new SettingServiceTask();
		logoutTask = new LogoutTask();
		closeAccountTask = new CloseAccountTask();
		acceptanceNotificationServiceTask = new SetAcceptanceNotificationServiceTask();
		resetVotesTask = new ResetVotesTask();
		
		flipper = (ViewFlipper) view.findViewById(R.id.fragment_setting_viewflipper);
		
		// Falls back to an empty string, which ChangeUserTypeTask treats like any non-"pro" value
		// and answers by requesting "pro".
		userType = application.getSharedPreferences().getString("user_type", ""); // get the complete user type value
		
		// this block is for upgrade btn
		LinearLayout upgradeBtn = (LinearLayout) view.findViewById(R.id.fragment_settings_btn_upgrade);
		upgradeBtn.setOnClickListener(this);
		
		btnGroup = (TextView) view.findViewById(R.id.fragment_settings_bv_group);
		btnGroup.setOnClickListener(this);
		btnEvents = (TextView) view.findViewById(R.id.fragment_settings_bv_events);
		btnEvents.setOnClickListener(this);
		btnShowTutorial = (TextView) view.findViewById(R.id.fragment_settings_bv_tutorial);
		btnShowTutorial.setOnClickListener(this);
		
		tvContactUs = (TextView) view.findViewById(R.id.fragment_settings_tv_contact_us);
		tvLogout = (TextView) view.findViewById(R.id.fragment_settings_tv_logout);
		tvRadius = (TextView) view.findViewById(R.id.fragment_settings_tv_radius);
		radiusSeekBar = (SeekBar) view.findViewById(R.id.fragment_settings_sb_radius);
		radiusSeekBar.setOnSeekBarChangeListener(this);
		
		tvResetViews = (TextView) view.findViewById(R.id.fragment_settings_tv_reset_views);
		tbComplementMatch = (ToggleButton) view.findViewById(R.id.fragment_settings_tb_complement_match);
		bvCloseAccount = (Button) view.findViewById(R.id.fragment_settings_bv_close_account);
		
		imgBtnOrg = (ImageButton) view.findViewById(R.id.fragment_upgrade_org_btn_open);
		imgBtnPro = (ImageButton) view.findViewById(R.id.fragment_upgrade_pro_btn_open);
		
		relProHide = (RelativeLayout) view.findViewById(R.id.fragment_upgrade_pro_rel_hide);
		relOrgHide = (RelativeLayout) view.findViewById(R.id.fragment_upgrade_org_rel_hide);
		
		// Keeps the window from resizing when the soft keyboard opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		
		tvContactUs.setOnClickListener(this);
		tvLogout.setOnClickListener(this);
		tvResetViews.setOnClickListener(this);
		bvCloseAccount.setOnClickListener(this);
		imgBtnOrg.setOnClickListener(this);
		imgBtnPro.setOnClickListener(this);
		Button btnOrg = (Button) view.findViewById(R.id.fragment_upgrade_org_btn_freetrial);
		btnOrg.setOnClickListener(this);
		Button btnPro = (Button) view.findViewById(R.id.fragment_upgrade_pro_btn_downgrade);
		btnPro.setOnClickListener(this);
		
		// The total count comes from the local database for the current jabber id and is shown by
		// the activity.
		int count = application.getDbHelper().getTotalCount(application.getJabberId());
		((BaseActivity) getActivity()).setTotalCountDisplay(count);
		
		// Runs last because the task's onPostExecute writes to radiusSeekBar and
		// tbComplementMatch, which must already be found.
		getSettingService();
		return view;
	}
	
	@Override
	public void onStop() {
		isVersionVerificationRequired = true;
		super.onStop();
	}
	
	@Override
	public void onResume() {
		// Shows the dialog when the screen returns from a stop or on the first check, unless the
		// application marks that a dialog navigation is under way; in that case the mark is
		// cleared instead, so the next resume checks again.
		if((isVersionVerificationRequired || application.isVersionVerificationFirstTime()) && !application.isVersionVerificationDialogNavigation())
		{
			((BaseActivity) getActivity()).displayVersionVerificationDialog();
			isVersionVerificationRequired = false;
			application.setVersionVerificationFirstTime(false);
		}
		else
		{
			application.setVersionVerificationDialogNavigation(false);
		}
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		// Branches compare the clicked view against the fields first, then against ids for views
		// that are not kept in fields.
		if(v==tvContactUs){
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
			new String[] { getString(R.string.to_mail_id) });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,getString(R.string.mail_subject));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			try{
				// The chooser lists only apps that accept the message/rfc822 type; with none
				// available, the Toast is shown instead of letting the exception end the activity.
				startActivity(Intent.createChooser(emailIntent,	getString(R.string.chooser_name)));
			}catch (ActivityNotFoundException ex) {
				Toast.makeText(getActivity(),getString(R.string.no_mail_clients),Toast.LENGTH_SHORT).show();
			}
		}else if(v==tvLogout){
			logout();
		}else if(v==tvResetViews){
			resetVotes();
		}else if(v==bvCloseAccount){
			closeAccount();
		}else if(v==btnGroup){
			String url = getString(R.string.group_link);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}else if(v==btnEvents){
			String url = getString(R.string.events_link);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}
		else if(v==btnShowTutorial){
			Intent intent = new Intent(getActivity(), TutorialTimeLineActivity.class);
			intent.putExtra("tutorial_step", 0);
			intent.putExtra("gotoTimeline", true);
			intent.putExtra("is_from_settins", true);
			startActivity(intent);
		}
		else if(v.getId()==R.id.fragment_settings_btn_upgrade){
			GoogleAnalyticsTracker.sendTrackingEvent("InAppScreen", "ScreenLoaded", "Upgrade", null);
			Util.displayDialogNormalMessage(getString(R.string.app_name), "This feature is coming soon.", getActivity());
		}
		else if (v.getId() == R.id.fragment_upgrade_org_btn_open) {
			// A rotation of 0 means the panel is closed: the arrow turns 90 degrees and the panel
			// opens; any other rotation turns it back and closes it.
			if(imgBtnOrg.getRotation()==0){
				imgBtnOrg.animate().rotationBy(90).setDuration(500);
				expand(relOrgHide);
			}else{
				imgBtnOrg.animate().rotationBy(-90).setDuration(500);
				collapse(relOrgHide);
			}
		}
		 
		 else if (v.getId() == R.id.fragment_upgrade_pro_btn_open) {
			  if(imgBtnPro.getRotation()==0){
					imgBtnPro.animate().rotationBy(90).setDuration(500);
					expand(relProHide);
				}else{
					imgBtnPro.animate().rotationBy(-90).setDuration(500);
					collapse(relProHide);
				}
		 }
		 
		 else if(v.getId()==R.id.fragment_upgrade_pro_btn_downgrade)
		 {
			 // Asks for confirmation first; only the dialog's positive button starts
			 // changeUserType.
			 displayDialog(getString(R.string.downgrade_alert));
		 }
		 else if(v.getId()==R.id.fragment_upgrade_org_btn_freetrial)
		 {
		 }
	}
	   
	
	/**
	 * Moves the flipper back one child, restores the default action bar and title, and pops the
	 * top back-stack entry if there is one.
	 */
	public void clickDone(){
		flipper.showPrevious();
		((BaseActivity) getActivity()).setDefaultActionbar();
		 ((BaseActivity) getActivity()).changeTitle(getString(R.string.title_activity_settings));
		if(getFragmentManager().getBackStackEntryCount()>0){
			getFragmentManager().popBackStackImmediate();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Fires only for user changes after SettingServiceTask has attached this listener, and
		// sends each new state straight to the server.
		setacceptanceNotificationService(isChecked);
	}
	
	
	private void setacceptanceNotificationService(boolean isChecked){
		acceptanceFlag = isChecked;
		if(Util.isNetworkAvailable(getActivity())){
			// A RUNNING task is left alone, so a change made during a request is stored in
			// acceptanceFlag but no second request starts.
			if(acceptanceNotificationServiceTask.getStatus()==AsyncTask.Status.PENDING){
				acceptanceNotificationServiceTask.execute();
			}else if(acceptanceNotificationServiceTask.getStatus()==AsyncTask.Status.FINISHED){
				acceptanceNotificationServiceTask = new SetAcceptanceNotificationServiceTask();
				acceptanceNotificationServiceTask.execute();
			}	
		}else{
			Util.displayDialog(getString(R.string.app_name),getString(R.string.please_check_internet),getActivity(),false);
		}
	}
	
	
	private void getSettingService(){
		// Skipped when the fragment is detached, because getActivity and getString need an
		// attached fragment.
		if(isAdded()) {
			if (Util.isNetworkAvailable(getActivity())) {
				if (settingServiceTask.getStatus() == AsyncTask.Status.PENDING) {
					settingServiceTask.execute();
				} else if (settingServiceTask.getStatus() == AsyncTask.Status.FINISHED) {
					settingServiceTask = new SettingServiceTask();
					settingServiceTask.execute();
				}
			} else {
				Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(), false);
			}
		}
	}
	
	private void logout(){
		if(Util.isNetworkAvailable(getActivity())){
			if(logoutTask.getStatus()==AsyncTask.Status.PENDING){
				logoutTask.execute();
			}else if(logoutTask.getStatus()==AsyncTask.Status.FINISHED){
				logoutTask = new LogoutTask();
				logoutTask.execute();
			}	
		}else{
			Util.displayDialog(getString(R.string.app_name),getString(R.string.please_check_internet),getActivity(),false);
		}
	}
	
	private void closeAccount(){
		if(Util.isNetworkAvailable(getActivity())){
			if(closeAccountTask.getStatus()==AsyncTask.Status.PENDING){
				closeAccountTask.execute();
			}else if(closeAccountTask.getStatus()==AsyncTask.Status.FINISHED){
				closeAccountTask = new CloseAccountTask();
				closeAccountTask.execute();
			}	
		}else{
			Util.displayDialog(getString(R.string.app_name),getString(R.string.please_check_internet),getActivity(),false);
		}
	}
	
	private void changeUserType(){
		if(Util.isNetworkAvailable(getActivity())){
			// Unlike the other helpers, a new task is created on every call, so repeated
			// confirmations can send overlapping requests.
			new ChangeUserTypeTask().execute();
		}else{
			Util.displayDialog(getString(R.string.app_name),getString(R.string.please_check_internet),getActivity(),false);
		}
	}
	
	private void resetVotes(){
		if(Util.isNetworkAvailable(getActivity())){
			// As with the other reused tasks, a tap while the reset is running does nothing.
			if(resetVotesTask.getStatus() == AsyncTask.Status.PENDING){
				resetVotesTask.execute();
			}else if(resetVotesTask.getStatus() ==AsyncTask.Status.FINISHED){
				resetVotesTask = new ResetVotesTask();
				resetVotesTask.execute();
			}
		}else{
			Util.displayDialog(getString(R.string.app_name),getString(R.string.please_check_internet),getActivity(),false);
		}	
	}
	
	
	private void expand(final View view) {
		// Measures first to learn the full height, then starts from 0 and grows; for a target of
		// 200 px the height is 100 px halfway through.
		view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final int targtetHeight = view.getMeasuredHeight();

		view.getLayoutParams().height = 0;
		view.setVisibility(View.VISIBLE);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// At the end the height becomes WRAP_CONTENT rather than the measured number, so
				// the panel can still resize with its content.
				view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (targtetHeight * interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				// Tells the animation system that layout bounds change on each frame.
				return true;
			}
		};

		animation.setDuration(500);
		view.startAnimation(animation);
	}

	private void collapse(final View view) {
		// Starts from the height measured in the last layout pass and shrinks toward zero, then
		// hides the view with GONE on the final frame.
		final int initialHeight = view.getMeasuredHeight();

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					view.setVisibility(View.GONE);
				} else {
					view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		animation.setDuration(500);
		view.startAnimation(animation);
	}
	
	
	 private void displayDialog(final String msg) {

		    ContextThemeWrapper themedContext = new ContextThemeWrapper(
					getActivity(), android.R.style.Theme_Holo_Light_Dialog);
		    AlertDialog.Builder alertDialog = new AlertDialog.Builder(themedContext);
		    alertDialog.setTitle(getString(R.string.app_name));
		    // Not cancelable, so the user must answer yes or no.
		    alertDialog.setCancelable(false);
		    alertDialog.setMessage(msg);
		    alertDialog.setPositiveButton(getString(android.R.string.yes),
		      new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int which) {
		    	   dialog.dismiss();
		    	   changeUserType();
		       }
		      });
		    alertDialog.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();
		        }
		    });
		    alertDialog.show();
		   }
	
	/**
	 * Result is the boolean from WSLogout; true continues into ChatDisconnectTask, false goes to
	 * the application's error handling with the service's error code.
	 */
	private class LogoutTask extends AsyncTask<Void, Void, Boolean>{

		private ProgressDialog progressDialog;
		private WSLogout wsLogout;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The service object is built on the UI thread before the background work, and stays
			// available for getErrorCode in onPostExecute.
			wsLogout = new WSLogout(getActivity());
			progressDialog = Util.getProgressDialog(getActivity());
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return wsLogout.executeService();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			if(result){
				new ChatDisconnectTask().execute();
			}else{
				application.handleWSError(getActivity(), wsLogout.getErrorCode());
			}
		}
		
	}
	
	
	/**
	 * Runs with no progress dialog; the outcome is judged only in onPostExecute from the service's
	 * status message.
	 */
	private class CloseAccountTask extends AsyncTask<Void, Void, Void>{
		
		private WSCloseAccount wsCloseAccount;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				// Created inside the try, so a failed construction leaves the field null, which
				// onPostExecute checks for.
				wsCloseAccount = new WSCloseAccount(getActivity());
				wsCloseAccount.executeService();
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Logout follows only once the server has closed the account; a failed or thrown call
			// leaves the user signed in and says so.
			if (wsCloseAccount != null && wsCloseAccount.getStatusMessage().equals("SUCCESS")) {
				application.logout(getActivity());
			} else {
				Util.displayDialog(getString(R.string.app_name), getString(R.string.try_after_sometime), getActivity(), false);
			}
		}
		
	}
	
	/**
	 * Sends acceptanceFlag and ignores the outcome; failures are only printed and the toggle keeps
	 * the user's choice.
	 */
	private class SetAcceptanceNotificationServiceTask extends AsyncTask<Void, Void, Void>{
		
		private WSSetAcceptanceNotificationService wsSetAcceptanceNotificationService;
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				wsSetAcceptanceNotificationService = new WSSetAcceptanceNotificationService(getActivity());
				wsSetAcceptanceNotificationService.executeService(acceptanceFlag);
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		
		
	}
	
	
	private class ResetVotesTask extends AsyncTask<Void, Void, Void>{
		
		private ProgressDialog progressDialog;
		private WSResetVotes wsResetVotes;
		/**
		 * Start as empty strings so the comparisons in onPostExecute still work when the service
		 * throws before setting them.
		 */
		private String message = "";
		private String wsResult = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = Util.getProgressDialog(getActivity());
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				wsResetVotes = new WSResetVotes(getActivity());
				wsResetVotes.executeService();
				wsResult = wsResetVotes.getWsStatus();
				message = wsResetVotes.getStatusMessage();
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Only touches dialogs and resources while the fragment is attached, since the request
			// may finish after the user leaves.
			if(isAdded()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				// Both the HTTP-style status "200" and the message "SUCCESS" are needed to report
				// success; anything else shows the retry message.
				if (wsResult.equalsIgnoreCase("200") && message.equalsIgnoreCase("SUCCESS")) {
					Util.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.reset_votes_message), getActivity());
				} else {
					Util.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.try_after_sometime), getActivity());
				}
			}
		}
	}
	
	/**
	 * Loads the server-side settings; the radius shown comes from local preferences rather than
	 * the response.
	 */
	private class SettingServiceTask extends AsyncTask<Void, Void, Void>{

		private ProgressDialog progressDialog;
		private WSGetSettings wsGetSettings;
		private SettingModel settingModel;
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog =Util.getProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				wsGetSettings = new WSGetSettings(getActivity());
				settingModel = wsGetSettings.executeService();
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(isAdded()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Setting progress fires onProgressChanged, which updates the label and the radius
				// field; 50 is used when nothing is stored.
				radiusSeekBar.setProgress(application.getSharedPreferences().getInt("radius", 50));

				// A null model means the request failed or threw, and the toggle then stays
				// without a listener.
				if (settingModel != null) {
					// The listener is set only after the loaded flag, so loading does not send the
					// flag back through SetAcceptanceNotificationServiceTask.
					if (settingModel.isAcceptanceFlag()) {
						tbComplementMatch.setChecked(true);
					} else {
						tbComplementMatch.setChecked(false);
					}
					tbComplementMatch.setOnCheckedChangeListener(SettingsFragment.this);
					tbComplementMatch.setVisibility(View.VISIBLE);
				}
			}
		}
	}


	/**
	 * Switches between "pro" and "vip": a current type of "pro" in any letter case requests "vip",
	 * any other value requests "pro".
	 */
	private class ChangeUserTypeTask extends AsyncTask<Void, Void, Boolean> {
		
		private WSChangeUserType wsChangeUserType;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				wsChangeUserType = new WSChangeUserType(getActivity());
				if(userType.equalsIgnoreCase("pro"))
				{
					return wsChangeUserType.executeService("vip");
				}
				else
				{
					return wsChangeUserType.executeService("pro");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only after an exception; the null result is checked in onPostExecute and
			// leaves the stored type unchanged.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result != null && result){
				if(userType.equalsIgnoreCase("pro"))
				{
					// Preferences and the field change together so the next confirmation requests
					// the opposite type.
					application.savePreferences("user_type", "vip");
					userType = "vip";
				}
				else
				{
					application.savePreferences("user_type", "pro");
					userType = "pro";
				}
			}
		}
	}
	

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
			// Integer division drops the remainder before rounding, so progress 37 gives 37 / 5 =
			// 7 and a step of 35, and 4 gives 0.
			int step = Math.round(progress / stepSize) * stepSize;
			// Every step at or below 5, including 0, is shown and stored as 5 miles.
			if(step <=5) {
				tvRadius.setText("5 "+getString(R.string.miles));
				radius = 5;
			} else if(step == 55) {
				radius = 55;
				tvRadius.setText(getString(R.string.everywhere));
			} else {
				radius = step;
				tvRadius.setText(step+" "+getString(R.string.miles));
			}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		 
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

           // Sends the radius only when the finger lifts, so dragging across many steps makes one
           // request.
           if(Util.isNetworkAvailable(getActivity())) {
			   new UpdateRadiusTask().execute();
		   } else {
			   Util.displayDialog(getString(R.string.app_name),getString(R.string.please_check_internet),getActivity(),false);
		   }
	}


	/**
	 * Sends the current radius field and stores it in preferences only when the service answers
	 * "200", so the saved value stays the one the server accepted.
	 */
	private class UpdateRadiusTask extends AsyncTask<Void, Void,Void> {

		private ProgressDialog progressDialog;
		private WSUpdateRadius wsUpdateRadius;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = Util.getProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				wsUpdateRadius = new WSUpdateRadius(getActivity());
				// The radius field is read here on the background thread, after the slider has
				// settled.
				wsUpdateRadius.executeService(radius);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(isAdded()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// The null check covers a constructor that threw before the field was set.
				if (wsUpdateRadius != null && wsUpdateRadius.getWsStatus().equals("200")) {
					application.savePreferences("radius", radius);
				}
			}
		}
	}

	/**
	 * Ends the chat session after a successful logout: sends an unavailable presence, disconnects,
	 * clears the shared connection, then runs the application's logout.
	 */
	private class ChatDisconnectTask extends AsyncTask<Boolean, Void, Void>{
		
		@Override
		protected Void doInBackground(Boolean... params) {
			XMPPConnection connection = application.getConnection();
			if(connection != null && connection.isConnected()){
					// The offline presence goes out while the connection is still open, before
					// disconnect.
					Util.sendOfflinePresence(application,Presence.Type.unavailable,"Offline",0);
					if(connection!=null){
						try {
							connection.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						} 
						connection = null;
						// Clears the application's connection so later code does not pick up the
						// closed one.
						application.setConnection(connection);
					}
			}
				// Runs whether or not a live connection existed, so logout always completes on
				// this path.
				application.logout(getActivity());
			return null;
		}
	}
	
}
