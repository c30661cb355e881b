/*
 * Shows an update dialog built from a VersionVerificationModel, which must be handed over through
 * setVersionVerificationData before the view is created. Depending on the model it fills in the
 * title, description, button text and image, shows or hides the "not now" and logout actions, or
 * dismisses itself when no update is flagged. Tapping update opens the model's redirect URI and
 * falls back to a store link for the app's own package. Logout runs two tasks in a chain:
 * LogoutTask calls the web service behind a progress dialog, and on success ChatDisconnectTask
 * goes offline on the chat connection, clears it, logs out and dismisses the dialog. onDestroy
 * cancels whichever task is still running.
 */
package com.calraren.prosimity.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.FadeInRoundedBitmapDisplayer;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.models.VersionVerificationModel;
import com.calraren.prosimity.webservices.WSLogout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class VersionVerificationDialogFragment extends DialogFragment implements View.OnClickListener{

	private ImageView imgLogo;
	private TextView txtNotNow;
	private TextView txtUpdateTitle;
	private TextView txtUpdate;
	private TextView txtUpdateDescription;
	private TextView txtLogout;
	/**
	 * Stays null unless setVersionVerificationData was called first; with null,
	 * setverificationData changes nothing and the views keep their inflated defaults.
	 */
	private VersionVerificationModel versionVerificationModel;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private ChatDisconnectTask chatDisconnectTask;
	private ProsimityApplication prosimityApplication;
	private LogoutTask logoutTask;

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
	 * thread. The progress dialog field is also read by onDestroy, which dismisses it when the
	 * task is cancelled.
	 */
	private class LogoutTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog progressDialog;
		private WSLogout wsLogout;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			/** Create logout web-service object */
			wsLogout = new WSLogout(getActivity());

			/** Initialize and show progress dialog */
			progressDialog = Util.getProgressDialog(getActivity());
			progressDialog.show();

		}

		@Override
		protected Boolean doInBackground(Void... arg0) {

			/** Executing logout web-service and return result */
			return wsLogout.executeService();
		}

		@Override
		protected void onPostExecute(Boolean result) {

			/** Dismiss progress dialogs */
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			/** If web-service success then call ChatDisconnectTask */
			if (result) {
				/** Creating object of ChatDisconnectTask and execute */
				chatDisconnectTask = new ChatDisconnectTask();
				chatDisconnectTask.execute();

			} else {
				prosimityApplication.handleWSError(getActivity(),
						wsLogout.getErrorCode());
			}
		}
	}
	
	/**
	 * The Boolean parameter type is not used; the task is started with no arguments.
	 */
	private class ChatDisconnectTask extends AsyncTask<Boolean, Void, Void> {

		@Override
		protected Void doInBackground(Boolean... arg0) {

			/** Get XMPPConnection object from ProsimityApplication */
			XMPPConnection connection = prosimityApplication.getConnection();

			/** Disconnect chat server if connection object is not null and connected already */
			if (connection != null && connection.isConnected()) {

				// Offline presence is sent while the connection is still up, because it has to go
				// out before disconnect.
				Util.sendOfflinePresence(prosimityApplication, Presence.Type.unavailable, "Offline", 0);
				
				/** Disconnect chat server */

				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Storing null back in the application makes later callers of getConnection
					// see that there is no connection.
					connection = null;
					/** Set XMPPConnection object to ProsimityApplication */
					prosimityApplication.setConnection(connection);
				}
			}

			return null;
		}

		/**
		 * Runs on the UI thread after the disconnect. It logs out through the application, then
		 * closes this dialog.
		 */
		@Override
		protected void onPostExecute(Void result) {

			/** Logout from application */
			prosimityApplication.logout(getActivity());

			dismiss();
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view=inflater.inflate(R.layout.dialog_fragment_version_verification,null);
		initializeComponent(view);
		setverificationData();
		return view;
	}

	private void initializeComponent(View view) {
		
		// Needs the fragment to be attached to an activity, because the application object comes
		// from getActivity().
		prosimityApplication = (ProsimityApplication) getActivity().getApplicationContext();
		
		/** Get ImageLoader instance of ProsimityApplication */
		imageLoader = prosimityApplication.getImageLoader();
		
		// The radius comes from a string resource through Integer.valueOf, so that resource must
		// hold an integer or a NumberFormatException is thrown here. The blue avatar is shown when
		// the URL is empty or the load fails.
		imageOptions= new DisplayImageOptions.Builder()
		.displayer(new FadeInRoundedBitmapDisplayer(300,Integer.valueOf(getString(R.string.viewpager_image_radius))))
		.showImageForEmptyUri(R.drawable.blue_avatar)
		.showImageOnFail(R.drawable.blue_avatar)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY) 
		.considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888)
		.build();
		
		imgLogo=(ImageView) view.findViewById(R.id.dialog_fragment_version_verification_img_logo);
		txtNotNow=(TextView) view.findViewById(R.id.dialog_fragment_version_verification_tv_notnow);
		txtUpdateTitle=(TextView) view.findViewById(R.id.dialog_fragment_version_verification_tv_update_required);
		txtUpdate=(TextView) view.findViewById(R.id.dialog_fragment_version_verification_tv_update);
		txtUpdateDescription=(TextView) view.findViewById(R.id.dialog_fragment_version_verification_tv_description);
		txtLogout=(TextView) view.findViewById(R.id.dialog_fragment_version_verification_tv_logout);
		
		txtNotNow.setOnClickListener(this);
		txtUpdate.setOnClickListener(this);
		txtLogout.setOnClickListener(this);
		
	}
	
	/**
	 * Must be called before onCreateView, because the model is read only once, from
	 * setverificationData during view creation.
	 */
	public void setVersionVerificationData(VersionVerificationModel versionVerificationModel) {
		this.versionVerificationModel=versionVerificationModel;
	}
	
	private void setverificationData() {
		if (versionVerificationModel!=null) {
			if (versionVerificationModel.isUpdateVersion()) {
				// The URI is kept as the update button's tag, and only when it is non-empty. With
				// no tag, onClick only dismisses the dialog.
				if (versionVerificationModel.getRedirectUri()!=null && 
						!versionVerificationModel.getRedirectUri().equals("")) {
					txtUpdate.setTag(versionVerificationModel.getRedirectUri());
				}
				
				// The model decides whether the user can log out or skip instead of updating; a
				// hidden action cannot be tapped.
				if (versionVerificationModel.isLogoutDisplay()) {
					txtLogout.setVisibility(View.VISIBLE);
				}
				else {
					txtLogout.setVisibility(View.GONE);
				}
				
				if (versionVerificationModel.isSkip()) {
					txtNotNow.setVisibility(View.VISIBLE);
				}
				else {
					txtNotNow.setVisibility(View.GONE);
				}
				
				txtUpdate.setText(versionVerificationModel.getButtonTitle());
				txtUpdateTitle.setText(versionVerificationModel.getMessage());
				txtUpdateDescription.setText(versionVerificationModel.getDescription());
				if (versionVerificationModel.getImageUrl()!=null && 
						!versionVerificationModel.getImageUrl().equals("")) {
					imageLoader.displayImage(versionVerificationModel.getImageUrl(), imgLogo, imageOptions);
				}
				
			}else {
				dismiss();
			}
		}
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.dialog_fragment_version_verification_tv_notnow:
		{
			dismiss();
			break;
		}
		case R.id.dialog_fragment_version_verification_tv_update:
		{
			// The dialog is dismissed first, and navigation happens only if a redirect URI was
			// stored as the tag.
			dismiss();
			if (txtUpdate.getTag()!=null && !txtUpdate.getTag().equals("")) {
				prosimityApplication.setVersionVerificationDialogNavigation(true);
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(txtUpdate.getTag().toString())));
				} catch (Exception e) {
					e.printStackTrace();
					final String appPackageName = getActivity().getPackageName();
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
					}
				}
			}
			break;
		}
		case R.id.dialog_fragment_version_verification_tv_logout:
		{
			// The dialog stays until the logout is done (ChatDisconnectTask dismisses it), because
			// closing it cancels the running tasks in onDestroy.
			if (Util.isNetworkAvailable(getActivity())) {
				logoutTask = new LogoutTask();
				logoutTask.execute();
			} else {
				Util.displayDialog(getString(R.string.app_name),
						getString(R.string.please_check_internet),
						getActivity(), false);
			}
			
			
			break;
		}

		default:
			break;
		}
		
	}
	
	/**
	 * Only tasks in the RUNNING state are cancelled; a task still PENDING is left alone. A
	 * cancelled LogoutTask never reaches onPostExecute, so its progress dialog is dismissed here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (chatDisconnectTask != null
				&& chatDisconnectTask.getStatus() == AsyncTask.Status.RUNNING) {
			chatDisconnectTask.cancel(true);
		}
		if (logoutTask != null
				&& logoutTask.getStatus() == AsyncTask.Status.RUNNING) {
		logoutTask.cancel(true);
		logoutTask.progressDialog.dismiss();
		}
	}
}
