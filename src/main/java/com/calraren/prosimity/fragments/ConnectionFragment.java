package com.calraren.prosimity.fragments;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.FadeInRoundedBitmapDisplayer;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.models.DBContactsModel;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.calraren.prosimity.views.BaseActivity;
import com.calraren.prosimity.webservices.APISendInvitation;
import com.calraren.prosimity.webservices.WSGetDetailProfile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Presence;

/**
 * Shows two users as connected and lets the current user open a chat with the second. Both users
 * must be set through newInstance or fromNotification before the view is created, because
 * onCreateView reads userFirst and userSecond directly.
 */
public class ConnectionFragment extends Fragment implements View.OnClickListener{

	private TextView tvNames;
	private TextView tvSendMessage;
	private TextView tvAddToLinkedin;
	private ImageView ivFirst;
	private ImageView ivSecond;
	private UsersAroundLocationModel userFirst;
	private UsersAroundLocationModel userSecond;
	private ProsimityApplication application;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private SendInvitationTask sendInvitationTask;
	private DetailProfileTask detailProfileTask;
	/**
	 * Set only by fromNotification. When true, onCreateView builds both users from name, userId
	 * and the logged-in session instead of using objects passed in.
	 */
	private boolean isFromNotification = false;
	private String name = "";
	private String userId = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_connection_screen, null);
		Util.setupUI(view, getActivity());
		((BaseActivity) getActivity()).overrideFonts(getActivity(), view);
		Util.hideSoftKeyboard(getActivity());
		
		 tvNames = (TextView)view.findViewById(R.id.fragment_connection_tv);
		 tvSendMessage = (TextView)view.findViewById(R.id.fragment_connection_tv_send_message);
		 tvAddToLinkedin = (TextView)view.findViewById(R.id.fragment_connection_tv_add_to_linkedin);
		 ivFirst=(ImageView)view.findViewById(R.id.fragment_connection_iv_first);
		 ivSecond=(ImageView)view.findViewById(R.id.fragment_connection_iv_second);
		
		application = (ProsimityApplication) getActivity()
				.getApplicationContext();
		// getting the image loader
		imageLoader = application.getImageLoader();
		// initializing image options for loading
		imageOptions = new DisplayImageOptions.Builder()
				.displayer(new FadeInRoundedBitmapDisplayer(300,5))
				.showImageForEmptyUri(
						R.drawable.blue_avatar)
				.showImageOnFail(
						R.drawable.blue_avatar)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// initializing the tasks
		sendInvitationTask=new SendInvitationTask();
		detailProfileTask=new DetailProfileTask();
		// A notification carries only a name and an id. The first user is rebuilt from the
		// logged-in profile, and the second holds just that name and id until the profile task
		// fills in the rest.
		if(isFromNotification){
			tvNames.setText(getString(R.string.connection_string, "You", name));
			imageLoader.displayImage(
					application.getLoggedinUserProfile().getPictureUrl(),
					ivFirst, imageOptions);
			userFirst = new UsersAroundLocationModel();
			userFirst.setUserId(application.getProsimityUserId());
			userFirst.setJabberId(application.getJabberId());
			userFirst.setPictureUrl(application.getLoggedinUserProfile().getPictureUrl());
			userFirst.setFirstName("You");
			
			userSecond = new UsersAroundLocationModel();
			userSecond.setFirstName(name);
			userSecond.setUserId(userId);
			
		}
		
		// The task runs asynchronously, so the text and pictures set below still use the users as
		// they were before the fetch. onPostExecute redraws the pictures once fresh profiles
		// arrive.
		getDetailProfiles();
		tvNames.setText(getString(R.string.connection_string, "You", userSecond.getFirstName()));
		imageLoader.displayImage(
				userFirst.getPictureUrl(), ivFirst, imageOptions);
		imageLoader.displayImage(
				userSecond.getPictureUrl(), ivSecond, imageOptions);
		
		tvSendMessage.setOnClickListener(this);
		// INVISIBLE keeps the view's space in the layout until the profile fetch shows it and sets
		// its enabled state.
		tvAddToLinkedin.setVisibility(View.INVISIBLE);
		tvAddToLinkedin.setOnClickListener(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Leaving the screen while the profiles load closes their dialog, which onPostExecute
		// skips once the fragment is detached.
		if (detailProfileTask.progressDialog.isShowing()) {
			detailProfileTask.progressDialog.cancel();
		}
		super.onDestroyView();
	}

	/**
	 * This method is used to start the detailProfileTask
	 */
	private void getDetailProfiles() {
		// An AsyncTask can execute only once. A pending task is started, a finished one is
		// replaced by a new instance, and a running one is left alone, so repeated calls never
		// stack requests.
		if (Util.isNetworkAvailable(getActivity())) {
			// check to see if task is running
			if (detailProfileTask.getStatus() == AsyncTask.Status.PENDING) {
				detailProfileTask.execute();
			} else {
				if (detailProfileTask.getStatus() == AsyncTask.Status.FINISHED) {
					detailProfileTask = new DetailProfileTask();
					detailProfileTask.execute();
				}
			}
		} else {
			// Without a connection no request is made, and this dialog is the only feedback.
			Util.displayDialog(getString(R.string.app_name),
					getString(R.string.please_check_internet), getActivity(),
					false);
		}
	}

	/**
	 * Both users are stored as given. The detail task later overwrites these fields with server
	 * results, so the caller's objects may be replaced.
	 */
	public static ConnectionFragment newInstance(UsersAroundLocationModel userFirst,UsersAroundLocationModel userSecond) {
		ConnectionFragment connectionFragment = new ConnectionFragment();
		connectionFragment.userFirst=userFirst;
		connectionFragment.userSecond=userSecond;
		return connectionFragment;
	}

	@Override
	public void onClick(View v) {
		// Views are compared by identity, so only the two views registered in onCreateView are
		// handled.
		// The chat needs the second user's chat id, which a notification's user lacks until the
		// profile task fills it in.
		if(v==tvSendMessage && !TextUtils.isEmpty(userSecond.getJabberId())){
			// create a dbcontactModel opbject and store it
			DBContactsModel targetUserModel = new DBContactsModel();
			targetUserModel.setJabberId(userSecond.getJabberId());
			targetUserModel.setName(userSecond
					.getFirstName() + " "
					+ userSecond.getLastName());
			targetUserModel.setPictureUrl(userSecond
					.getPictureUrl());
			targetUserModel
					.setTargetUserId(userSecond.getUserId());
			// The chat always opens with the target treated as not logged in, whatever its
			// presence.
			boolean isTargetLoggedin = false;
			ChatFragment chatFragment = ChatFragment
					.newInstance(targetUserModel,
							isTargetLoggedin);
			// call the set container view of the parent activity
			((BaseActivity) getActivity())
					.setContainerView(chatFragment);
			
		}else if(v==tvAddToLinkedin){
			sendInvitation();
		}
	}
	
	/**
	 * This method is used to start the sendInvitationTask
	 */
	private void sendInvitation() {
		// Uses the same one-shot AsyncTask handling as getDetailProfiles.
		if (Util.isNetworkAvailable(getActivity())) {
			// check to see if task is running
			if (sendInvitationTask.getStatus() == AsyncTask.Status.PENDING) {
				sendInvitationTask.execute();
			} else {
				if (sendInvitationTask.getStatus() == AsyncTask.Status.FINISHED) {
					sendInvitationTask = new SendInvitationTask();
					sendInvitationTask.execute();
				}
			}
		} else {
			Util.displayDialog(getString(R.string.app_name),
					getString(R.string.please_check_internet), getActivity(),
					false);
		}
	}
	
	/**
	 * This is a task's inner class for getting detail profile 
	 */
	private class DetailProfileTask extends
			AsyncTask<Void, Void, ArrayList<UsersAroundLocationModel>> {
		ProgressDialog progressDialog;
		WSGetDetailProfile wsGetDetailProfile;
		UsersAroundLocationModel first, second;
		
		/**
		 * The dialog is created when the task is built, using the activity current at that moment,
		 * not in onPreExecute.
		 */
		public DetailProfileTask() {
			progressDialog = Util.getProgressDialog(getActivity());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected ArrayList<UsersAroundLocationModel> doInBackground(
				Void... params) {
			// Runs off the main thread and keeps the fetched profiles in the task; onPostExecute
			// puts each one that arrived into the user fields on the main thread. The method
			// always returns null. If the first call throws, the second is skipped.
			try {
				wsGetDetailProfile = new WSGetDetailProfile(getActivity());
				first = wsGetDetailProfile
						.executeService(application.getProsimityUserId());
				wsGetDetailProfile = new WSGetDetailProfile(getActivity());
				second = wsGetDetailProfile.executeService(userSecond.getUserId());
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<UsersAroundLocationModel> result) {
			// When the fragment is detached, all UI and database work is skipped; onDestroyView
			// has closed the dialog.
			if (isAdded()) {
				// A profile that did not arrive leaves its user as it was.
				if (first != null)
					userFirst = first;
				if (second != null)
					userSecond = second;
				// The presence needs both Jabber ids, so it is sent only when both profiles
				// arrived.
				if(first!=null && second!=null){
					// loading  profile image of Frst User
					imageLoader.displayImage(
						userFirst.getPictureUrl(), ivFirst, imageOptions);
					// loading profile image of second user
					imageLoader.displayImage(
							userSecond.getPictureUrl(), ivSecond, imageOptions);
					tvAddToLinkedin.setVisibility(View.VISIBLE);
					// check to see if profile under consideration is already in linkedin
					if(userSecond.getInLinkedIn()){
						// no need to invite
						tvAddToLinkedin.setEnabled(false);
					}else{
						// invite
						tvAddToLinkedin.setEnabled(true);
					}
					// sending subcribed presence to second user
					Presence presence = new Presence(
								Presence.Type.subscribed);
					// In XMPP a subscribed presence approves the other party's subscription, so
					// the second user can see the first user's presence.
					presence.setPriority(24);
					presence.setStatus("Online");
					// sending presence from user1
					presence.setFrom(getString(R.string.JID_FULL, userFirst.getJabberId(), getString(R.string.JID_STR)));
					// sending presence to user2
					presence.setTo(getString(R.string.JID_FULL, userSecond.getJabberId(), getString(R.string.JID_STR)));
					// Sent only over an existing, connected session. Otherwise it is dropped, with
					// no retry.
					if (application.getConnection() != null) {
						if (application.getConnection().isConnected()) {
							try {
								application.getConnection().sendPacket(presence);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				// The contact is saved whenever the second profile arrived, even if the first
				// user's fetch failed.
				if(second!=null){
					// updating contact to database 
					DBContactsModel dbContactsModel=new DBContactsModel();
					dbContactsModel.setEmailAddress(userSecond.getEmailAddress());
					dbContactsModel.setJabberId(userSecond.getJabberId());
					dbContactsModel.setName(userSecond.getFirstName()+" "+userSecond.getLastName());
					dbContactsModel.setPictureUrl(userSecond.getPictureUrl());
					dbContactsModel.setTargetUserId(userSecond.getUserId());
					dbContactsModel.setStatus(userSecond.isStatus());
					// Stored under the logged-in user's id, so contacts are kept per account.
					application.getDbHelper().insertIntoContacts(dbContactsModel, application.getProsimityUserId());
					/**
					 * calling the Getconnections of RightMenuFragment for
					 * updating the connections(contacts)
					 */
					RightMenuFragment rightMenuFragment = (RightMenuFragment) getActivity()
							.getSupportFragmentManager().findFragmentById(
									R.id.right_menu_frame);
					// Without the right menu there is no contacts list to refresh.
					if (rightMenuFragment != null) {
						rightMenuFragment.getConnectedUsers();
					}
				}
				
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.cancel();
					}
				}
			}
		}
	}

	/**
	 * Sends an invitation for the second user. The outcome is carried in errorStatus and
	 * errorMessage, not in the return value, which is always null.
	 */
	private class SendInvitationTask extends
			AsyncTask<Void, Void, ArrayList<UsersAroundLocationModel>> {

		ProgressDialog progressDialog;
		String errorStatus = "";
		String errorMessage = "";
		APISendInvitation apiSendInvitation;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = Util.getProgressDialog(getActivity());
			progressDialog.show();
		}

		@Override
		protected ArrayList<UsersAroundLocationModel> doInBackground(
				Void... params) {
			try {
				// executing the  service to send invitation
				apiSendInvitation = new APISendInvitation(getActivity());
				apiSendInvitation.executeService(userSecond);
				// getting the errorStatus and error message
				errorStatus = apiSendInvitation.getErrorStatus();
				errorMessage = apiSendInvitation.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				// Nothing was sent, so the error branch shows the app's failure message.
				errorStatus = "-1";
				errorMessage = application.getString(R.string.try_after_sometime);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<UsersAroundLocationModel> result) {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
			}
			// A detached fragment can neither read its strings nor show a dialog.
			if (!isAdded())
				return;
			// Only a non-empty status together with a non-empty message counts as an error. Any
			// other combination takes the success branch.
			if (!TextUtils.isEmpty(errorStatus)
					&& !TextUtils.isEmpty(errorMessage)) {
				application.handleLinkedinError(getActivity(),
						errorStatus, errorMessage);
			} else {
				Util.displayDialogNormalMessage(getString(R.string.app_name),
						getString(R.string.invitation_sent_successfully),
						getActivity());
				// disbale the link for further since invitation has been sent
				tvAddToLinkedin.setEnabled(false);
			}
		}
	}
	/**
	 * This method is used to return the ConnectionFragment Instance when cick
	 * from notification
	 */
	public static ConnectionFragment fromNotification(String name,String userId) {
		UsersAroundLocationModel userFirst = new UsersAroundLocationModel();
		userFirst.setFirstName("You");
		ConnectionFragment connectionFragment = new ConnectionFragment();
		connectionFragment.isFromNotification = true;
		connectionFragment.name = name;
		connectionFragment.userId = userId;
		return connectionFragment;
	}
}
