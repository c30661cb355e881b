package com.calraren.prosimity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.net.Uri;
import android.webkit.WebView;

import com.calraren.prosimity.views.LinkedinLoginActivity;
import com.calraren.prosimity.views.SplashActivity;
import com.calraren.prosimity.webservices.APIAuthorize;

/**
 * J4's failures: a redirect without a code and a code the token call refuses end back on Splash
 * with the sign-in failed message, and no token is taken from the refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class J04SignInFailureTest {

	@Test
	public void emptyCodeShowsTheFailedMessage() {
		LinkedinLoginActivity login = redirectWithCode("");
		assertTrue(login.isFinishing());
		assertEquals(Host.app().getString(R.string.linkedin_login_failed), lastMessage());
	}

	@Test
	public void refusedCodeShowsTheFailedMessageAndGivesNoToken() {
		LinkedinLoginActivity login = redirectWithCode("refused");
		Host.until("the sign-in to end", login::isFinishing);
		assertEquals(Host.app().getString(R.string.linkedin_login_failed), lastMessage());
		assertEquals("", Host.app().getSharedPreferences().getString("linkedin_access_token", ""));
		assertNull(new APIAuthorize(Host.app()).executeService());
	}

	/**
	 * Opens the sign-in screen from Splash and hands it the authorize redirect of a member, with its
	 * code replaced.
	 */
	private static LinkedinLoginActivity redirectWithCode(String code) {
		SplashActivity splash = Host.splash();
		shadowOf(Host.app()).clearNextStartedActivities();
		splash.findViewById(R.id.activity_splash_bv_login).performClick();
		LinkedinLoginActivity login = Host.start(LinkedinLoginActivity.class, Host.nextActivity(LinkedinLoginActivity.class));
		WebView webView = (WebView) login.findViewById(R.id.activity_linkedin_login_webview);
		Uri redirect = Uri.parse(Host.authorize(shadowOf(webView).getLastLoadedUrl() + "&member=bob"));
		String url = redirect.buildUpon().clearQuery().appendQueryParameter("code", code)
				.appendQueryParameter("state", redirect.getQueryParameter("state")).build().toString();
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		return login;
	}

	private static String lastMessage() {
		Host.idle(100);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
