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

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.calraren.prosimity.fragments.EventListingFragment;
import com.calraren.prosimity.fragments.ImportContactFragment;
import com.calraren.prosimity.fragments.ProfileFragment;
import com.calraren.prosimity.fragments.ReferralFragment;
import com.calraren.prosimity.fragments.SettingsFragment;
import com.calraren.prosimity.fragments.TimeLineFragment;
import com.calraren.prosimity.views.ImportActivity;

/**
 * J25 Left menu: from the timeline, Profile, Import contacts, Settings, Events, Introductions and
 * Home each open their screen.
 */
@RunWith(RobolectricTestRunner.class)
public class J25LeftMenuTest {

	@Test
	public void rowsOpenTheirScreens() throws Exception {
		// The returned object holds only user_id and access_token, and put adds tutorial_step to
		// that same object, so the next request carries all three.
		JSONObject session = register("carol");
		post("set_tutorial_step", session.put("tutorial_step", "3"));
		ImportActivity main = Host.start(ImportActivity.class, Host.signIn("carol"));
		Host.until("the timeline", () -> shown(main) instanceof TimeLineFragment);

		ListView rows = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.left_menu_frame).getView()
				.findViewById(R.id.left_menu_list);
		// Six rows, one per entry of screens, which is indexed by row position.
		assertEquals(6, rows.getAdapter().getCount());
		Class<?>[] screens = { TimeLineFragment.class, ProfileFragment.class, ImportContactFragment.class,
				SettingsFragment.class, EventListingFragment.class, ReferralFragment.class };
		// Row 0, the timeline, comes last because the timeline is already shown at the start, so
		// waiting on it first would pass without any click having an effect.
		for (int row : new int[] { 1, 2, 3, 4, 5, 0 }) {
			rows.getAdapter().getView(row, null, rows).performClick();
			Host.until(screens[row].getSimpleName(), () -> screens[row].isInstance(shown(main)));
		}
	}

	/** The screen in the content frame. */
	private static Fragment shown(ImportActivity main) {
		// Null while no fragment sits in the frame, so the instanceof and isInstance checks in the
		// waits are simply false then.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Registers a member with the stand-in backend at the host's place; returns {user_id, access_token}. */
	private static JSONObject register(String member) throws Exception {
		// firstName upper-cases the first letter, so "carol" becomes "Carol".
		JSONObject answer = post("user_registration", new JSONObject().put("linkedin_id", member)
				.put("firstName", member.substring(0, 1).toUpperCase() + member.substring(1))
				.put("latitude", String.valueOf(Host.LAT)).put("longitude", String.valueOf(Host.LNG)));
		return new JSONObject().put("user_id", answer.getString("user_id")).put("access_token",
				answer.getString("access_token"));
	}

	private static JSONObject post(String service, JSONObject body) throws Exception {
		Host.app();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/ws/" + service).openConnection();
		// With output enabled, writing a body turns the request into a POST.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream waits for the reply and throws on an error status, which fails the test.
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
