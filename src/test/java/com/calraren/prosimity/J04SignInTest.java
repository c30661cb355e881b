/*
 * Signs in a member whose tutorial step on the backend is 1 and checks the session the app saves
 * and where it goes next. The step is set on the backend before sign-in, so the value found in
 * preferences must have come from the backend. Starting ImportActivity with the intent that
 * sign-in returns must finish it at once and start TutorialTimeLineActivity with that step.
 */
package com.calraren.prosimity;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.content.SharedPreferences;

import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.views.TutorialTimeLineActivity;

/**
 * J4 Sign in with LinkedIn: Splash, LinkedinLoginActivity, token, profile, push registration,
 * WSRegistration, saved session, ImportActivity, which sends a member who has not finished the
 * tutorial to it.
 */
@RunWith(RobolectricTestRunner.class)
public class J04SignInTest {

	@Test
	public void signInSavesTheSessionAndOpensTheTutorial() throws Exception {
		JSONObject session = register("frank");
		post("set_tutorial_step", session.put("tutorial_step", "1"));

		Intent next = Host.signIn("frank");
		SharedPreferences prefs = Host.app().getSharedPreferences();
		// getString with a "" default turns a missing key into an empty string, so a key that was
		// never saved fails the same way as an empty one. The key itself is the failure message.
		for (String key : new String[] { "linkedin_access_token", "web_access_token", "prosimity_user_id",
				"prosimity_user_type", "user_jabber_id", "linkedin_user_profile" })
			assertFalse(key, prefs.getString(key, "").isEmpty());
		// The step is kept as a string in preferences, while the tutorial intent carries it as an
		// int.
		assertEquals("1", prefs.getString("tutorial_step", ""));
		assertEquals("frank", Host.app().getLoggedinUserProfile().getLinkedinId());

		ImportActivity main = Host.start(ImportActivity.class, next);
		assertTrue(main.isFinishing());
		Intent tutorial = Host.nextActivity(TutorialTimeLineActivity.class);
		// The -1 default makes a missing extra fail instead of matching.
		assertEquals(1, tutorial.getIntExtra("tutorial_step", -1));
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
