package com.calraren.prosimity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import android.app.AlertDialog;
import android.view.View;

import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.views.SplashActivity;

/**
 * J1 Start: the app starts and Splash shows its buttons; a user with a saved session goes on to
 * ImportActivity and one timeline; after a logout the "logged out" message shows once.
 */
@RunWith(RobolectricTestRunner.class)
public class J01StartTest {

	@Test
	public void startSavedSessionAndLogout() throws Exception {
		// grace finished the tutorial and picked a complement on an earlier run
		JSONObject session = register("grace");
		post("set_tutorial_step", session.put("tutorial_step", "3"));
		post("add_complements", session.put("complements", new JSONObject().put("values",
				new JSONArray().put(new JSONObject().put("complement_name", "Java")))));

		SplashActivity splash = Host.splash();
		ProsimityApplication app = Host.app();
		assertTrue(app.getDatabasePath("PROSiMiTY.sqlite").exists());
		assertTrue(app.getImageLoader().isInited());
		assertEquals(String.valueOf(Host.LAT), app.getCurrentLatitude());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.activity_splash_bv_login).getVisibility());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_access_code).getVisibility());

		Host.signIn("grace");
		// the next start finds the saved session
		Host.splash();
		ImportActivity main = Host.start(ImportActivity.class, Host.nextActivity(ImportActivity.class));
		Host.until("the timeline", () -> main.getSupportFragmentManager().findFragmentByTag("TimeLineFragment") != null);
		Host.idle(1000);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("TimeLineFragment").isAdded());
		// one timeline, not a second one over it
		assertEquals(1, ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream()
				.filter(l -> l.msg.equals("InAppScreen/ScreenLoaded/Timeline")).count());
		// the loading screen read the settings on the way
		assertTrue(app.isIscomplementSelectd());

		app.logout(main);
		Host.nextActivity(SplashActivity.class);
		Host.splash();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.you_have_successfully_logged_out_), shadowOf(dialog).getMessage().toString());
		ShadowAlertDialog.reset();
		Host.splash();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Registers a member with the stand-in backend and returns {user_id, access_token}. */
	private static JSONObject register(String member) throws Exception {
		JSONObject answer = post("user_registration", new JSONObject().put("linkedin_id", member)
				.put("firstName", member.substring(0, 1).toUpperCase() + member.substring(1))
				.put("latitude", String.valueOf(Host.LAT)).put("longitude", String.valueOf(Host.LNG)));
		return new JSONObject().put("user_id", answer.getString("user_id")).put("access_token",
				answer.getString("access_token"));
	}

	private static JSONObject post(String service, JSONObject body) throws Exception {
		Host.app();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/ws/" + service).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
