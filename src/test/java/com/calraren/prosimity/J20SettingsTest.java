/*
 * Exercises the settings screen reached from the main screen's left menu under Robolectric.
 * mainScreen signs the member in and waits for the timeline, and openSettings taps the left-menu
 * entry and waits until the settings view has loaded. Each test then acts on one control and
 * checks the outcome in one of three places: the app's SharedPreferences, the alert dialog or
 * started activity that Robolectric's shadows record, or the server's answer. post calls the
 * backend over HTTP directly, as another device would, with session supplying the member's id and
 * access token, so the tests can seed and read server state without the app.
 */
package com.calraren.prosimity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calraren.prosimity.fragments.SettingsFragment;
import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.views.SplashActivity;
import com.calraren.prosimity.views.TutorialTimeLineActivity;

/**
 * J20 Settings, opened from the left menu of the main screen: the radius (saved on the server,
 * used by the timeline), acceptance notifications, reset votes, the mail / link / tutorial /
 * upgrade buttons, the pro↔vip change (kept after a restart), logout and close account. Signs in
 * henry, a member only these tests change.
 */
@RunWith(RobolectricTestRunner.class)
public class J20SettingsTest {

	@Test
	public void radiusIsSavedOnTheServerAndUsedByTheTimeline() {
		ImportActivity main = mainScreen();
		SettingsFragment settings = openSettings(main);
		SeekBar bar = (SeekBar) settings.getView().findViewById(R.id.fragment_settings_sb_radius);
		// Picks a radius that differs from the saved one so the save is observable: a saved 35
		// gives 25, and anything else, including the default 50, gives 35.
		int radius = prefs().getInt("radius", 50) == 35 ? 25 : 35;
		// Progress between steps lands on a step: 37 shows 35 miles and 27 shows 25.
		bar.setProgress(radius + 2);
		assertEquals(radius + " miles", text(settings, R.id.fragment_settings_tv_radius));
		// setProgress raises no stop-tracking event, so the test calls the handler itself to
		// trigger the save.
		settings.onStopTrackingTouch(bar);
		Host.until("the radius saved", () -> prefs().getInt("radius", 0) == radius);

		// a new install: the server gives the radius back and the timeline asks with it
		prefs().edit().clear().commit();
		// With the preferences cleared, the radius read on this start can only come from the
		// server.
		mainScreen();
		assertEquals(radius, prefs().getInt("radius", 0));
		// getRadius gives the value as text, in the form the timeline's request uses.
		assertEquals(String.valueOf(radius), Host.app().getRadius());
	}

	/** The slider's rule: below 10 it is 5 miles, the last step (55) is everywhere. */
	@Test
	public void radiusSliderSteps() {
		SettingsFragment settings = openSettings(mainScreen());
		SeekBar bar = (SeekBar) settings.getView().findViewById(R.id.fragment_settings_sb_radius);
		// Any progress below 10 shows the smallest step.
		bar.setProgress(3);
		assertEquals("5 miles", text(settings, R.id.fragment_settings_tv_radius));
		bar.setProgress(55);
		assertEquals(Host.app().getString(R.string.everywhere), text(settings, R.id.fragment_settings_tv_radius));
		// The top step is stored as 55 even though the label reads everywhere.
		settings.onStopTrackingTouch(bar);
		Host.until("the radius saved", () -> prefs().getInt("radius", 0) == 55);
	}

	/** The toggle tapped as soon as the settings show reaches the server. */
	@Test
	public void acceptanceToggleRightAfterLoading() throws Exception {
		ImportActivity main = mainScreen();
		// notifications were left on by an earlier run
		post("set_acceptance_notification_service", session().put("acceptance_flag", "true"));
		// Settings open only after the flag is set, so the toggle loads checked.
		SettingsFragment settings = openSettings(main);
		ToggleButton toggle = (ToggleButton) settings.getView().findViewById(R.id.fragment_settings_tb_complement_match);
		assertTrue(toggle.isChecked());
		// Clicked with no idle in between, to cover a tap that comes right after loading.
		toggle.performClick();
		// The session is built once outside the lambda, so every poll posts the same credentials.
		JSONObject session = session();
		// optBoolean defaults to true, so an answer without the key keeps the wait going instead
		// of passing.
		Host.until("the flag off on the server", () -> !post("get_settings_service", session).optBoolean("Acceptance_flag", true));
	}

	@Test
	public void buttonsResetMailLinksTutorialAndUpgrade() {
		SettingsFragment settings = openSettings(mainScreen());
		ProsimityApplication app = Host.app();
		// Clears recorded dialogs so the latest one must come from this test's click.
		ShadowAlertDialog.reset();
		settings.getView().findViewById(R.id.fragment_settings_tv_reset_views).performClick();
		// the task's progress dialog, which has no message, comes first
		Host.until("the reset message", () -> ShadowAlertDialog.getLatestAlertDialog() != null && !message().isEmpty());
		// The message must be the reset confirmation, not the empty progress dialog that shows
		// first.
		assertEquals(app.getString(R.string.reset_votes_message), message());

		// Clears recorded starts so each getNextStartedActivity below returns the intent from the
		// click just before it.
		shadowOf(app).clearNextStartedActivities();
		settings.getView().findViewById(R.id.fragment_settings_tv_contact_us).performClick();
		// The mail intent is wrapped in another intent, and EXTRA_INTENT reads the inner one.
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(app.getString(R.string.to_mail_id), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		settings.getView().findViewById(R.id.fragment_settings_bv_group).performClick();
		// Link buttons start a view intent whose data is the link string.
		assertEquals(app.getString(R.string.group_link), shadowOf(app).getNextStartedActivity().getDataString());
		settings.getView().findViewById(R.id.fragment_settings_bv_events).performClick();
		assertEquals(app.getString(R.string.events_link), shadowOf(app).getNextStartedActivity().getDataString());
		settings.getView().findViewById(R.id.fragment_settings_bv_tutorial).performClick();
		Intent tutorial = Host.nextActivity(TutorialTimeLineActivity.class);
		// The tutorial opens at step 0; the -1 default makes a missing extra fail.
		assertEquals(0, tutorial.getIntExtra("tutorial_step", -1));

		settings.getView().findViewById(R.id.fragment_settings_btn_upgrade).performClick();
		// Upgrade only shows a message in an alert; no activity is started.
		assertEquals("This feature is coming soon.", message());
	}

	@Test
	public void userTypeChangeStaysAfterRestart() {
		ImportActivity main = mainScreen();
		// Flips between pro and vip, so the change is observable whatever the starting type.
		String changed = Host.app().getUserType().equals("pro") ? "vip" : "pro";
		SettingsFragment settings = openSettings(main);
		settings.getView().findViewById(R.id.fragment_upgrade_pro_btn_downgrade).performClick();
		// The change takes effect only after the confirm dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until("the new type saved", () -> prefs().getString("user_type", "").equals(changed));

		// the next start reads the saved session
		Host.splash();
		// After a fresh start through splash, the in-memory type must come from the saved session.
		assertEquals(changed, Host.app().getUserType());
		assertEquals(changed, prefs().getString("user_type", ""));
	}

	@Test
	public void logout() throws Exception {
		SettingsFragment settings = openSettings(mainScreen());
		// The session is captured before logout, because logout clears the stored token.
		JSONObject session = session();
		settings.getView().findViewById(R.id.fragment_settings_tv_logout).performClick();
		Host.nextActivity(SplashActivity.class);
		assertEquals("", prefs().getString("web_access_token", ""));
		// The old session must now be refused with error code 104.
		assertEquals("104", post("get_settings_service", session).getString("error_code"));
	}

	@Test
	public void closeAccount() throws Exception {
		SettingsFragment settings = openSettings(mainScreen());
		JSONObject session = session();
		// Closing the account is checked for the same outcome as logout: the token cleared locally
		// and the old session refused.
		settings.getView().findViewById(R.id.fragment_settings_bv_close_account).performClick();
		Host.nextActivity(SplashActivity.class);
		assertEquals("", prefs().getString("web_access_token", ""));
		assertEquals("104", post("get_settings_service", session).getString("error_code"));
	}

	/** Signs henry in and opens the main screen as the tutorial's end does; waits for the timeline. */
	private static ImportActivity mainScreen() {
		Host.signIn("henry");
		Intent intent = new Intent(Host.app(), ImportActivity.class).putExtra("goDirectToTimeline", true);
		ImportActivity main = Host.start(ImportActivity.class, intent);
		// The timeline fragment's presence marks the main screen as ready; the idle then lets its
		// start-up work settle.
		Host.until("the timeline", () -> main.getSupportFragmentManager().findFragmentByTag("TimeLineFragment") != null);
		Host.idle(500);
		return main;
	}

	/** Taps Settings in the left menu and waits until the settings have loaded. */
	private static SettingsFragment openSettings(ImportActivity main) {
		ListView menu = (ListView) main.findViewById(R.id.left_menu_list);
		// Builds the fourth menu row with the adapter and clicks that view, so the row's own click
		// listener handles it, not a ListView item click.
		menu.getAdapter().getView(3, null, menu).performClick();
		Host.until("the settings", () -> {
			SettingsFragment f = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
			// A visible acceptance toggle is taken as the sign that settings have loaded from the
			// server.
			return f != null && f.getView() != null
					&& f.getView().findViewById(R.id.fragment_settings_tb_complement_match).getVisibility() == View.VISIBLE;
		});
		return (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
	}

	private static SharedPreferences prefs() {
		// The app's own preferences, where radius, user_type and the access token are stored.
		return Host.app().getSharedPreferences();
	}

	private static String text(SettingsFragment settings, int id) {
		return ((TextView) settings.getView().findViewById(id)).getText().toString();
	}

	private static String message() {
		// The message of the most recently shown alert dialog.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static JSONObject session() {
		try {
			// Built from the app's current values, so it reflects whoever is signed in when it is
			// called.
			return new JSONObject().put("user_id", Host.app().getProsimityUserId()).put("access_token", Host.app().getWEB_ACCESS_TOKEN());
		} catch (org.json.JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** A call to the stand-in backend, as another device would make it. */
	private static JSONObject post(String service, JSONObject body) {
		try {
			// Each service sits under the same path, and the name is appended to it.
			HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/ws/" + service).openConnection();
			// Enabling output and writing a body makes HttpURLConnection send a POST.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Reads the whole reply as UTF-8 and parses it as one JSON object.
			return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			// Unchecked, so post can be called inside Host.until lambdas.
			throw new RuntimeException(e);
		}
	}
}
