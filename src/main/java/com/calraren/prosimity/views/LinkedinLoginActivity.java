package com.calraren.prosimity.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.models.ProfileModel;
import com.calraren.prosimity.webservices.APIAuthorize;
import com.calraren.prosimity.webservices.APIProfile;
import com.google.android.gcm.GCMRegistrar;

import java.util.UUID;

/**
 * LinkedIn sign-in screen. The OAuth authorize page is shown in a WebView; when LinkedIn redirects
 * to the redirect URI, the authorization code is exchanged for an access token, the profile is
 * loaded and the device is registered for push. GCMIntentService.onRegistered then registers the
 * user with the backend and opens the main screen.
 */
public class LinkedinLoginActivity extends Activity {

	/**
	 * Must be the same values that APIAuthorize sends with the token request.
	 */
	private static final String REDIRECT_URI = "http://www.redirect.example";
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	private ProsimityApplication application;
	private WebView webView;
	/**
	 * Kept in a field so that the redirect can be handed to it directly.
	 */
	private LinkedinWebViewClient linkedinWebViewClient;
	/**
	 * Random value sent with the authorize request; the redirect must carry it back unchanged.
	 */
	private String state;
	private AccessTokenTask accessTokenTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_linkedin_login);

		application = (ProsimityApplication) getApplicationContext();
		accessTokenTask = new AccessTokenTask();

		state = UUID.randomUUID().toString();
		String authorizeUrl = getString(R.string.linkedin_authorize_url)
				+ "?response_type=code"
				+ "&client_id=" + CLIENT_ID
				+ "&state=" + state
				+ "&redirect_uri=" + REDIRECT_URI;

		webView = (WebView) findViewById(R.id.activity_linkedin_login_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		linkedinWebViewClient = new LinkedinWebViewClient();
		webView.setWebViewClient(linkedinWebViewClient);
		webView.loadUrl(authorizeUrl);
	}

	/**
	 * Catches the redirect of the authorize page; every other URL loads in the WebView.
	 */
	private class LinkedinWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith(REDIRECT_URI)) {
				Uri uri = Uri.parse(url);
				String error = uri.getQueryParameter("error");
				String code = uri.getQueryParameter("code");
				if (!TextUtils.isEmpty(error)) {
					// e.g. the member pressed cancel on the authorize page
					String description = uri.getQueryParameter("error_description");
					showErrorAndReturn(TextUtils.isEmpty(description) ? error : description);
				} else if (!state.equals(uri.getQueryParameter("state")) || TextUtils.isEmpty(code)) {
					showErrorAndReturn(getString(R.string.linkedin_login_failed));
				} else {
					application.setAUTHORIZATION_CODE(code);
					getAccessToken();
				}
				return true;
			}
			return false;
		}
	}

	private void getAccessToken() {
		if (Util.isNetworkAvailable(this)) {
			if (accessTokenTask.getStatus() == AsyncTask.Status.PENDING) {
				accessTokenTask.execute();
			} else if (accessTokenTask.getStatus() == AsyncTask.Status.FINISHED) {
				accessTokenTask = new AccessTokenTask();
				accessTokenTask.execute();
			}
		} else {
			showErrorAndReturn(getString(R.string.please_check_internet));
		}
	}

	/**
	 * Goes back to SplashActivity, which started this screen and stays under it, and shows the
	 * message there (Util shows it over the application's current activity). Sign-in can be tried
	 * again from there.
	 */
	private void showErrorAndReturn(String message) {
		finish();
		Util.displayDialog(getString(R.string.app_name), message, application, false);
	}

	/**
	 * Exchanges the authorization code for an access token, stores it the way
	 * SplashActivity.loadSavedPreferences reads it back, then loads the LinkedIn profile (APIProfile
	 * stores it itself).
	 */
	private class AccessTokenTask extends AsyncTask<Void, Void, ProfileModel> {
		private ProgressDialog progressDialog;
		private String accessToken;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = Util.getProgressDialog(LinkedinLoginActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected ProfileModel doInBackground(Void... params) {
			try {
				accessToken = new APIAuthorize(LinkedinLoginActivity.this).executeService();
				if (!TextUtils.isEmpty(accessToken)) {
					application.setACCESS_TOKEN(accessToken);
					application.savePreferences("linkedin_access_token", accessToken);
					return new APIProfile(LinkedinLoginActivity.this).executeService();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ProfileModel result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			if (TextUtils.isEmpty(accessToken) || result == null
					|| TextUtils.isEmpty(result.getLinkedinId())) {
				showErrorAndReturn(getString(R.string.linkedin_login_failed));
			} else {
				// GCMIntentService.onRegistered registers the user with the backend and opens
				// ImportActivity (or SplashActivity again on failure).
				GCMRegistrar.register(LinkedinLoginActivity.this, GCM_SENDER_ID);
				finish();
			}
		}
	}
}
