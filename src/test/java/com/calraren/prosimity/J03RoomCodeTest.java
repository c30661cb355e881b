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
import org.robolectric.shadows.ShadowAlertDialog;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.calraren.prosimity.fragments.TimeLineFragment;
import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.views.SplashActivity;

/**
 * J3's branches: an invalid code shows the error and no room; a room stored by an earlier run
 * shows its exit button on Splash; a code entered from the left menu while its Home row is still
 * loading the timeline shows the welcome, and the timeline comes up.
 */
@RunWith(RobolectricTestRunner.class)
public class J03RoomCodeTest {

	@Test
	public void invalidCodeShowsTheError() {
		SplashActivity splash = Host.splash();
		enter(splash.getWindow().getDecorView(), "NOPE");
		assertEquals("NOPE is invalid." + System.lineSeparator() + "Please try again.", lastMessage());
		assertNotEquals(View.VISIBLE, splash.findViewById(R.id.btn_exit_room).getVisibility());
		assertEquals("", Host.app().getSharedPreferences().getString("room_name", ""));
	}

	@Test
	public void roomStoredByAnEarlierRunShowsItsExitButton() {
		// what an earlier run left after entering the room
		Host.app().getSharedPreferences().edit().putString("room_id", "2").putString("room_name", "Startup Lounge")
				.putString("room_access_code", "STARTUP").commit();
		SplashActivity splash = Host.splash();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_exit_room).getVisibility());
		assertEquals("Exit Startup Lounge", ((Button) splash.findViewById(R.id.btn_exit_room)).getText().toString());
		assertNotEquals(View.VISIBLE, splash.findViewById(R.id.btn_access_code).getVisibility());
	}

	@Test
	public void codeFromTheMenuWhileHomeLoads() throws Exception {
		JSONObject session = J03RoomTest.register("dave");
		J03RoomTest.post("set_tutorial_step", session.put("tutorial_step", "3"));
		ImportActivity main = Host.start(ImportActivity.class, Host.signIn("dave"));
		Host.until("the timeline", () -> main.getSupportFragmentManager().findFragmentByTag("TimeLineFragment") != null);

		View menu = main.getSupportFragmentManager().findFragmentById(R.id.left_menu_frame).getView();
		ListView rows = (ListView) menu.findViewById(R.id.left_menu_list);
		rows.getAdapter().getView(1, null, rows).performClick();
		Host.idle(200);
		// Home, and the code right away, while the loading screen holds the timeline's place
		rows.getAdapter().getView(0, null, rows).performClick();
		enter(menu, "TECH2024");
		assertEquals("Welcome to Tech Meetup Hall", lastMessage());
		assertEquals("Join Other Groups", ((Button) menu.findViewById(R.id.btn_exit_room)).getText().toString());
		Host.until("the timeline", () -> main.getSupportFragmentManager().findFragmentByTag("TimeLineFragment") instanceof TimeLineFragment);
	}

	/** A code whose answer comes after the main screen has gone leaves the app standing. */
	@Test
	public void codeAnsweredAfterTheScreenLeft() throws Exception {
		JSONObject session = J03RoomTest.register("dave");
		J03RoomTest.post("set_tutorial_step", session.put("tutorial_step", "3"));
		org.robolectric.android.controller.ActivityController<ImportActivity> controller = Robolectric
				.buildActivity(ImportActivity.class, Host.signIn("dave")).setup();
		View menu = controller.get().getSupportFragmentManager().findFragmentById(R.id.left_menu_frame).getView();
		menu.findViewById(R.id.btn_access_code).performClick();
		((EditText) menu.findViewById(R.id.txt_access_code)).setText("TECH2024");
		menu.findViewById(R.id.btn_send_access_code).performClick();
		controller.pause().stop().destroy();
		Host.idle(2000);
		assertEquals("Tech Meetup Hall", Host.app().getRoomName());
	}

	/** Opens the access code form, types the code and sends it. */
	private static void enter(View root, String code) {
		ShadowAlertDialog.reset();
		root.findViewById(R.id.btn_access_code).performClick();
		((EditText) root.findViewById(R.id.txt_access_code)).setText(code);
		root.findViewById(R.id.btn_send_access_code).performClick();
		// the request's progress window shows first
		Host.until("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
	}

	private static String lastMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
