package com.calraren.prosimity;

import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Iterator;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONArray;
import org.json.JSONObject;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calraren.prosimity.adapters.ViewPagerAdapter;
import com.calraren.prosimity.fragments.TimeLineFragment;
import com.calraren.prosimity.views.ImportActivity;

/**
 * Host steps shared by the timeline tests (J09-J12, J17): the other users' side as plain HTTP
 * POSTs to the stand-in (what their apps would send), sign-in at a chosen place, the user's
 * touches on the cards and the clock, and a chat client of the other side.
 */
final class J09TimelineHost {

	private J09TimelineHost() {
	}

	static JSONObject post(String service, JSONObject body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8765/ws/" + service).openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Registers a user (a LinkedIn member or any new id) at a place; answers user_id, access_token, jabber_id. */
	static JSONObject register(String linkedinId, String firstName, double lat, double lng) throws Exception {
		return post("user_registration", new JSONObject().put("linkedin_id", linkedinId).put("firstName", firstName)
				.put("latitude", lat).put("longitude", lng));
	}

	/** A request of a registered user: the user's session keys and the given keys and values. */
	static JSONObject as(JSONObject user, String... pairs) {
		try {
			JSONObject request = new JSONObject().put("user_id", user.getString("user_id"))
					.put("access_token", user.getString("access_token"));
			for (int i = 0; i < pairs.length; i += 2)
				request.put(pairs[i], pairs[i + 1]);
			return request;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** What voter's last vote on target was, as the stand-in tells voter: accepted or not. */
	static boolean accepted(JSONObject voter, JSONObject target) {
		return post("get_detail_profile", as(voter, "targetuser_id", target.optString("user_id")))
				.optBoolean("Already Accepted");
	}

	/** True when target is still on voter's people timeline (a rejected person is not). */
	static boolean onTimeline(JSONObject voter, JSONObject target) {
		return post("getpeopleService", as(voter, "should_update", "true")).optJSONArray("users").toString()
				.contains("\"user_id\":\"" + target.optString("user_id") + "\"");
	}

	/** The pushes the stand-in queued for a user. */
	static JSONArray outbox(JSONObject user) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8765/outbox?user_id=" + user.getString("user_id"))
				.openConnection();
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("outbox");
		}
	}

	/**
	 * A member who signed in earlier (LinkedIn profile uploaded), did the tutorial and has cast no
	 * votes yet, registered at lat, lng as the member's other device would; answers the member's
	 * session (the same user the app signs in).
	 */
	static JSONObject member(String member, double lat, double lng) throws Exception {
		Host.app();
		JSONObject profile = linkedinProfile(member);
		JSONObject me = register(member, profile.getString("firstName"), lat, lng);
		JSONObject upload = as(me);
		for (Iterator<String> keys = profile.keys(); keys.hasNext();) {
			String key = keys.next();
			upload.put(key, profile.get(key));
		}
		post("update_profile", upload);
		post("set_tutorial_step", as(me, "tutorial_step", "3"));
		post("reset_votes_service", as(me));
		return me;
	}

	/** The member's LinkedIn profile as the member's app gets it at sign-in: authorize, token, profile. */
	static JSONObject linkedinProfile(String member) throws Exception {
		String redirect = Host.authorize("http://localhost:8765/linkedin/oauth/authorize?response_type=code&state=s"
				+ "&redirect_uri=http://localhost/done&member=" + member);
		String code = redirect.replaceAll(".*[?&]code=([^&]*).*", "$1");
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8765/linkedin/oauth/accessToken"
				+ "?grant_type=authorization_code&redirect_uri=http://localhost/done&code=" + code).openConnection();
		c.setRequestMethod("POST");
		String token;
		try (InputStream in = c.getInputStream()) {
			token = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("access_token");
		}
		try (InputStream in = new URL("http://localhost:8765/linkedin/v1/people/~?format=json&oauth2_access_token=" + token)
				.openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Signs the member in at lat, lng and returns the main screen once the people timeline shows. */
	static ImportActivity timeline(String member, double lat, double lng) throws Exception {
		ImportActivity main = Host.start(ImportActivity.class, Host.signIn(member, lat, lng, ImportActivity.class));
		Host.until("the people timeline", () -> main.timeLineFragment != null && main.timeLineFragment.isVisible()
				&& main.timeLineFragment.usersAroundList != null && main.timeLineFragment.getViewPager().getAdapter() != null);
		Host.idle(300);
		return main;
	}

	static int indexOf(TimeLineFragment t, String firstName) {
		for (int i = 0; i < t.usersAroundList.size(); i++)
			if (firstName.equals(t.usersAroundList.get(i).getFirstName()))
				return i;
		return -1;
	}

	/** The card the pager shows at position (null when it is not made). */
	static View card(TimeLineFragment t, int position) {
		return ((ViewPagerAdapter) t.getViewPager().getAdapter()).getView(position);
	}

	/** The name on the card the pager shows now. */
	static String shownName(TimeLineFragment t) {
		View card = card(t, t.getViewPager().getCurrentItem());
		return ((TextView) card.findViewById(R.id.item_view_tv_profile_name)).getText().toString();
	}

	/** Runs the main looper's clock forward (the app's delayed posts and animations). */
	static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger drag on a card: down, a move of dy pixels, up; then the card's animation runs out. */
	static void drag(View v, float dy) {
		swipe(v, dy);
		advance(1000);
	}

	/** The finger's part of a drag alone: the card's animation has only begun. */
	static void swipe(View v, float dy) {
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
		touch(v, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 500 + dy, 0));
		touch(v, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 500 + dy, 0));
	}

	private static void touch(View v, MotionEvent event) {
		shadowOf(v).getOnTouchListener().onTouch(v, event);
	}

	/** A tap on the card the pager shows. */
	static void tapCard(TimeLineFragment t) {
		View v = card(t, t.getViewPager().getCurrentItem());
		long time = SystemClock.uptimeMillis();
		touch(v, MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 500, 0));
		touch(v, MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 100, 500, 0));
		Host.idle(300);
	}

	/** One tap (down and up) on a view, then the double-tap time runs out. */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		advance(500);
	}

	static void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 5, 5, 0));
		advance(500);
	}

	/**
	 * The other user's chat client, logged in by the chat password rule (password = jabber id). It
	 * first takes back any subscription to its presence that me got in an earlier run, so that a new
	 * request of me's reaches it.
	 */
	static XMPPConnection chat(JSONObject user, JSONObject me) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		connection.login(user.getString("jabber_id"), user.getString("jabber_id"));
		Presence unsubscribed = new Presence(Presence.Type.unsubscribed);
		unsubscribed.setTo(me.getString("jabber_id") + "@localhost");
		connection.sendPacket(unsubscribed);
		Host.idle(500);
		return connection;
	}
}
