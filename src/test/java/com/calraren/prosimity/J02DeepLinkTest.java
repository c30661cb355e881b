/*
 * Opens two deep links as a signed-in member and checks where each one lands. A second member is
 * registered with the backend first, so the profile link can carry a real user id. Each link goes
 * to a fresh SplashActivity as an ACTION_VIEW intent. The ImportActivity intent that Splash starts
 * is then started and watched until the expected fragment shows the expected name. Afterwards
 * every queued started activity is drained to check that none of them opens DialogActivity.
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.calraren.prosimity.fragments.DetailProfileFragment;
import com.calraren.prosimity.fragments.EventDetailFragment;
import com.calraren.prosimity.views.DialogActivity;
import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.views.SplashActivity;

/**
 * J2 Deep links: a signed-in member opens /events/<id> and /users/<id>; each ends on that event's
 * detail or that user's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class J02DeepLinkTest {

	@Test
	public void linksOpenTheEventAndTheProfile() throws Exception {
		// dave's id is the one the backend assigns, so the profile link below cannot use a fixed
		// number.
		String daveId = post("user_registration", new JSONObject().put("linkedin_id", "dave").put("firstName", "Dave")
				.put("latitude", String.valueOf(Host.LAT)).put("longitude", String.valueOf(Host.LNG))).getString("user_id");
		Host.signIn("bob");

		ImportActivity main = open("prosimity://open/events/1");
		Host.until("the event", () -> main.getSupportFragmentManager().findFragmentByTag("EventDetailFragment") != null
				&& "Android Developers Meetup".contentEquals(((TextView) main.findViewById(R.id.fragment_event_detail_tv_firstname)).getText()));

		ImportActivity profile = open("prosimity://open/users/" + daveId);
		// The first name is registered as Dave, but the check expects it in capitals, as the
		// profile view shows it.
		Host.until("the profile", () -> profile.getSupportFragmentManager().findFragmentByTag("DetailProfileFragment") != null
				&& "DAVE".contentEquals(((TextView) profile.findViewById(R.id.fragment_detail_profile_tv_firstname)).getText()));
		// the event of the first link does not come back as an event dialog over the profile
		for (Intent i; (i = shadowOf(Host.app()).getNextStartedActivity()) != null;)
			assertNotEquals(DialogActivity.class.getName(), i.getComponent().getClassName());
	}

	/** Opens a link with SplashActivity, as the browser does, and starts the screen it forwards to. */
	private static ImportActivity open(String link) {
		// setup() takes Splash through create, start and resume, which is where it reads the link
		// and starts the next screen.
		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
		return Host.start(ImportActivity.class, Host.nextActivity(ImportActivity.class));
	}

	private static JSONObject post(String service, JSONObject body) throws Exception {
		Host.app();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/ws/" + service).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream sends the written body and reads the whole reply. An HTTP error status
		// makes it throw IOException, and a reply that is not a JSON object makes the constructor
		// throw.
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
