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

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calraren.prosimity.fragments.TimeLineFragment;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.views.SplashActivity;

/**
 * J3 Room access code: on Splash a valid code shows the welcome and the exit button and exiting
 * clears the room; a member who signs in inside the room sees only its people, and exiting from the
 * left menu reloads the timeline without it.
 */
@RunWith(RobolectricTestRunner.class)
public class J03RoomTest {

	@Test
	public void enterAndExitTheRoom() throws Exception {
		// frank is near grace but not in the room (registered again below, to be the latest she met)
		register("frank");
		JSONObject session = register("grace");
		post("set_tutorial_step", session.put("tutorial_step", "3"));
		post("reset_votes_service", session);

		SplashActivity splash = Host.splash();
		enter(splash.getWindow().getDecorView(), "STARTUP");
		assertEquals("Welcome to Startup Lounge" + System.lineSeparator() + "Please sign in with LinkedIn.", lastMessage());
		Button exit = (Button) splash.findViewById(R.id.btn_exit_room);
		assertEquals(View.VISIBLE, exit.getVisibility());
		assertEquals("Exit Startup Lounge", exit.getText().toString());
		exit.performClick();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_access_code).getVisibility());
		assertFalse(Host.app().getSharedPreferences().contains("room_id"));
		enter(splash.getWindow().getDecorView(), "STARTUP");

		ImportActivity main = Host.start(ImportActivity.class, Host.signIn("grace"));
		Host.until("the timeline", () -> main.timeLineFragment != null && main.timeLineFragment.isAdded());
		assertFalse(names(main.timeLineFragment).contains("Frank"));

		register("frank");
		View menu = main.getSupportFragmentManager().findFragmentById(R.id.left_menu_frame).getView();
		menu.findViewById(R.id.btn_exit_room).performClick();
		assertTrue(lastMessage().startsWith("You have left Startup Lounge."));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_access_code).getVisibility());
		Host.until("the timeline without the room", () -> names(main.timeLineFragment).contains("Frank"));
	}

	/** Opens the access code form of a screen, types the code and sends it. */
	private static void enter(View root, String code) {
		ShadowAlertDialog.reset();
		root.findViewById(R.id.btn_access_code).performClick();
		((EditText) root.findViewById(R.id.txt_access_code)).setText(code);
		root.findViewById(R.id.btn_send_access_code).performClick();
		Host.until("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	private static String lastMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String names(TimeLineFragment timeline) {
		StringBuilder names = new StringBuilder();
		for (UsersAroundLocationModel user : timeline.usersAroundList)
			names.append(user.getFirstName()).append(' ');
		return names.toString();
	}

	/** Registers a member with the stand-in backend at the host's place; returns {user_id, access_token}. */
	static JSONObject register(String member) throws Exception {
		JSONObject answer = post("user_registration", new JSONObject().put("linkedin_id", member)
				.put("firstName", member.substring(0, 1).toUpperCase() + member.substring(1))
				.put("latitude", String.valueOf(Host.LAT)).put("longitude", String.valueOf(Host.LNG)));
		return new JSONObject().put("user_id", answer.getString("user_id")).put("access_token",
				answer.getString("access_token"));
	}

	static JSONObject post(String service, JSONObject body) throws Exception {
		Host.app();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/ws/" + service).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
