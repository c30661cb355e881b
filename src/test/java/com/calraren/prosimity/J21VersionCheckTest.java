/*
 * Checks the version dialog that the main screen shows after sign-in, under Robolectric. Two
 * settings drive the comparison: appVersionCode rewrites the version code in Robolectric's package
 * manager, and adminAppVersion posts a new latest version to the backend's admin service.
 * versionDialog waits for VersionVerificationDialogFragment by its class's simple name, and the
 * tests then read its views and click not now, update or logout. With latest raised to 2 the
 * dialog offers not now and hides logout; with the app's code set to 0 it hides not now and shows
 * logout.
 */
package com.calraren.prosimity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calraren.prosimity.fragments.VersionVerificationDialogFragment;
import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.views.SplashActivity;

/**
 * J21 Version check on the main screen. The stand-in answers from the app's version code: one
 * below "latest" but still supported gets update + not now, one below "min_supported" gets update
 * + logout. Signs in henry.
 */
@RunWith(RobolectricTestRunner.class)
public class J21VersionCheckTest {

	@Test
	public void newerVersionShowsTheDialogAndNotNowClosesIt() throws Exception {
		Host.signIn("henry");
		VersionVerificationDialogFragment dialog;
		// Latest is raised to 2 only while the main screen starts; the finally block restores 1
		// even if the wait fails, so later tests see the usual value.
		adminAppVersion(2);
		try {
			dialog = versionDialog(mainScreen());
		} finally {
			adminAppVersion(1);
		}
		assertEquals("A new version of PROsimity is available.", text(dialog, R.id.dialog_fragment_version_verification_tv_update_required));
		assertEquals(View.GONE, dialog.getView().findViewById(R.id.dialog_fragment_version_verification_tv_logout).getVisibility());
		dialog.getView().findViewById(R.id.dialog_fragment_version_verification_tv_notnow).performClick();
		Host.idle(300);
		// Not now must remove the fragment, not just hide its view.
		assertFalse(dialog.isAdded());
	}

	@Test
	public void unsupportedVersionUpdateOpensTheDownload() {
		// Set first, so the check made when the main screen starts sees version 0.
		appVersionCode(0);
		Host.signIn("henry");
		VersionVerificationDialogFragment dialog = versionDialog(mainScreen());
		assertEquals(View.GONE, dialog.getView().findViewById(R.id.dialog_fragment_version_verification_tv_notnow).getVisibility());
		// Clears recorded starts so the next one is the update's intent.
		shadowOf(Host.app()).clearNextStartedActivities();
		dialog.getView().findViewById(R.id.dialog_fragment_version_verification_tv_update).performClick();
		Intent download = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// Update opens the backend's download address in a view intent.
		assertEquals("http://localhost:8765/download", download.getDataString());
	}

	@Test
	public void unsupportedVersionLogoutCompletes() {
		appVersionCode(0);
		Host.signIn("henry");
		VersionVerificationDialogFragment dialog = versionDialog(mainScreen());
		assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.dialog_fragment_version_verification_tv_logout).getVisibility());
		dialog.getView().findViewById(R.id.dialog_fragment_version_verification_tv_logout).performClick();
		Host.nextActivity(SplashActivity.class);
		Host.idle(300);
		assertEquals("", Host.app().getSharedPreferences().getString("web_access_token", ""));
		assertFalse(dialog.isAdded());
		// The logout's progress dialog must be closed once the splash screen has started.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A dialog closed while its logout runs takes the logout's progress window with it. */
	@Test
	public void logoutProgressGoesWithTheDialog() {
		appVersionCode(0);
		Host.signIn("henry");
		VersionVerificationDialogFragment dialog = versionDialog(mainScreen());
		// Captured before dismissing, since a removed fragment no longer gives its manager.
		android.support.v4.app.FragmentManager manager = dialog.getFragmentManager();
		dialog.getView().findViewById(R.id.dialog_fragment_version_verification_tv_logout).performClick();
		// Right after the logout click, the latest dialog is the logout's progress window.
		android.app.Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		dialog.dismiss();
		// Runs the dismissal's removal now rather than leaving it queued.
		manager.executePendingTransactions();
		Host.idle(2000);
		assertFalse(progress.isShowing());
	}

	/** Opens the main screen as the tutorial's end does. */
	private static ImportActivity mainScreen() {
		Intent intent = new Intent(Host.app(), ImportActivity.class).putExtra("goDirectToTimeline", true);
		return Host.start(ImportActivity.class, intent);
	}

	private static VersionVerificationDialogFragment versionDialog(ImportActivity main) {
		// The dialog is added under its class's simple name.
		String tag = VersionVerificationDialogFragment.class.getSimpleName();
		// Also waits for the view, because the tests read buttons from it.
		Host.until("the version dialog", () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		return (VersionVerificationDialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static String text(VersionVerificationDialogFragment dialog, int id) {
		return ((TextView) dialog.getView().findViewById(id)).getText().toString();
	}

	/** The version code the installed app reports. */
	@SuppressWarnings("deprecation")
	private static void appVersionCode(int code) {
		ProsimityApplication app = Host.app();
		// Edits the package info that Robolectric's package manager keeps, which the app reads as
		// its installed version; versionCode is deprecated, hence the suppression.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = code;
	}

	/** The stand-in's latest version (POST /admin/app_version). */
	private static void adminAppVersion(int latest) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/admin/app_version").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			// The body is JSON with the single key latest, for example {"latest":2}.
			out.write(("{\"latest\":" + latest + "}").getBytes(StandardCharsets.UTF_8));
		}
		// A failed admin call stops the test here instead of surfacing later as a missing or wrong
		// dialog.
		assertEquals(200, connection.getResponseCode());
	}
}
