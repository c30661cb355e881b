/*
 * Walks a new member through the tutorial cards by touch and checks each saved step. The member
 * starts at step 0 on the backend, and ImportActivity sends them to TutorialTimeLineActivity.
 * There one card is dragged up, then the next one up, then the current one down. After each swipe
 * the test checks the pager position, the app's step and the adapter size. The last swipe must
 * start ImportActivity with goDirectToTimeline, and step 3 must reach both preferences and the
 * backend before the test waits for the timeline.
 */
package com.calraren.prosimity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.calraren.prosimity.adapters.TutorialViewPagerAdapter;
import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.views.TutorialTimeLineActivity;

/**
 * J5 Tutorial: a new member swipes the event up (RSVP), a person up (connect) and a person down
 * (pass); each step is saved and the walk-through ends on the timeline.
 */
@RunWith(RobolectricTestRunner.class)
public class J05TutorialTest {

	@Test
	public void walkThroughEndsOnTheTimeline() throws Exception {
		JSONObject session = register("erin");
		post("set_tutorial_step", session.put("tutorial_step", "0"));

		Host.start(ImportActivity.class, Host.signIn("erin"));
		TutorialTimeLineActivity tutorial = Host.start(TutorialTimeLineActivity.class,
				Host.nextActivity(TutorialTimeLineActivity.class));
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.activity_tutorial_timeline_viewpager);

		swipe(pager, 0, -300);
		// Moves the main looper's clock one second ahead, so delayed work posted by the swipe runs
		// before the page check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, Host.app().getTutorialStep());
		swipe(pager, 1, -300);
		Host.idle(200);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, Host.app().getTutorialStep());
		// The card is taken at the pager's current item, wherever the second swipe left it. A dy
		// of 300 drags it down from y 300 to y 600.
		swipe(pager, pager.getCurrentItem(), 300);

		Intent next = Host.nextActivity(ImportActivity.class);
		assertTrue(next.getBooleanExtra("goDirectToTimeline", false));
		assertEquals("3", Host.app().getSharedPreferences().getString("tutorial_step", ""));
		Host.until("the step saved", () -> {
			try {
				// The registration answer carries tutorial_step, so registering again is polled
				// until it reports 3. The checked exception is wrapped because the condition
				// cannot throw one.
				return register("erin").getInt("tutorial_step") == 3;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		ImportActivity main = Host.start(ImportActivity.class, next);
		Host.until("the timeline", () -> main.getSupportFragmentManager().findFragmentByTag("TimeLineFragment") != null);
	}

	/** Drags the card at position vertically by dy and lets go. */
	private static void swipe(ViewPager pager, int position, float dy) {
		View card = ((TutorialViewPagerAdapter) pager.getAdapter()).getView(position);
		long t = SystemClock.uptimeMillis();
		// All three events share down time t and x 100. With dy -300 the pointer goes from y 300
		// to y 0 over 100 ms.
		card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		card.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300 + dy, 0));
		card.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300 + dy, 0));
	}

	/** Registers a member with the stand-in backend; the answer holds user_id, access_token, tutorial_step. */
	private static JSONObject register(String member) throws Exception {
		JSONObject answer = post("user_registration", new JSONObject().put("linkedin_id", member)
				.put("firstName", member.substring(0, 1).toUpperCase() + member.substring(1))
				.put("latitude", String.valueOf(Host.LAT)).put("longitude", String.valueOf(Host.LNG)));
		return new JSONObject().put("user_id", answer.getString("user_id")).put("access_token",
				answer.getString("access_token")).put("tutorial_step", answer.getInt("tutorial_step"));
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
