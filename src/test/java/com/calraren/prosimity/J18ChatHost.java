package com.calraren.prosimity;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calraren.prosimity.models.DBContactsModel;

/**
 * The host's part for the chat, contacts and push jobs (J18, J19, J23): a second user who signs up
 * and accepts as that user's app would, that user's side of the chat as a plain Smack client, the
 * stand-in's outbox and activity log, and a finger on the app's lists.
 */
final class J18ChatHost {

	private J18ChatHost() {
	}

	/**
	 * A second user signs up as that user's app would: a new LinkedIn id and last name each run, so
	 * "name" (first and last name) tells this run's user from earlier ones.
	 */
	static JSONObject register(String firstName) throws Exception {
		String id = "i11-" + System.nanoTime();
		String lastName = String.format("T%06d", System.nanoTime() % 1000000);
		return post("user_registration", new JSONObject().put("linkedin_id", id).put("firstName", firstName)
				.put("lastName", lastName).put("email_address", id + "@example.com")
				.put("latitude", String.valueOf(Host.LAT)).put("longitude", String.valueOf(Host.LNG))
				.put("device_token", "token-" + id).put("device_type", "android")).put("name", firstName + " " + lastName);
	}

	/** The user's app sends a web service call with the user's session. */
	static JSONObject call(JSONObject user, String service, JSONObject body) throws Exception {
		return post(service, body.put("user_id", user.getString("user_id")).put("access_token", user.getString("access_token")));
	}

	/** The signed-in app user's session, in the form register answers. */
	static JSONObject me(ProsimityApplication app) throws Exception {
		return new JSONObject().put("user_id", app.getProsimityUserId()).put("access_token", app.getWEB_ACCESS_TOKEN())
				.put("jabber_id", app.getJabberId());
	}

	/** Both accept each other, as each one's app sends it: they become contacts. */
	static void contact(ProsimityApplication app, JSONObject user) throws Exception {
		call(user, "accept_or_next", new JSONObject().put("action_name", "accept").put("targetuser_id", app.getProsimityUserId()));
		call(me(app), "accept_or_next", new JSONObject().put("action_name", "accept")
				.put("targetuser_id", user.getString("user_id")));
	}

	/** The user's chat client logs in (username = password = jabber id). */
	static XMPPConnection login(String jabberId) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		connection.login(jabberId, jabberId);
		return connection;
	}

	/** The client sends a message in the app's format (a JSON body). */
	static void say(XMPPConnection from, String toJabberId, JSONObject body) throws Exception {
		Message message = new Message(toJabberId + "@localhost", Message.Type.chat);
		message.setBody(body.put("date", "2026-01-01 10:00:00.0").put("fromUser", "Zed Tester")
				.put("messageId", String.valueOf(System.nanoTime())).toString());
		from.sendPacket(message);
	}

	static void say(XMPPConnection from, String toJabberId, String text) throws Exception {
		say(from, toJabberId, new JSONObject().put("main_text", text));
	}

	/** Waits for a message with that main_text; returns it, or null. */
	static String next(PacketCollector inbox, String text) throws Exception {
		for (Message m; (m = (Message) inbox.nextResult(10000)) != null;)
			if (new JSONObject(m.getBody()).getString("main_text").equals(text))
				return text;
		return null;
	}

	static JSONArray outbox(String userId) {
		return get("outbox", userId);
	}

	static JSONArray activityLog(String userId) {
		return get("activity_log", userId);
	}

	private static JSONArray get(String list, String userId) {
		try {
			return new JSONObject(read(new URL("http://localhost:8765/" + list + "?user_id=" + userId).openStream()))
					.getJSONArray(list);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static JSONObject post(String service, JSONObject body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/ws/" + service).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("content-type", "application/json");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		JSONObject reply = new JSONObject(read(connection.getInputStream()));
		assertEquals(reply.toString(), "200", reply.getString("status"));
		return reply;
	}

	private static String read(InputStream in) throws Exception {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Whether the local contacts hold one with that name (synced from the server). */
	static boolean synced(ProsimityApplication app, String name) {
		for (DBContactsModel contact : app.getDbHelper().getContacts(app.getJabberId(), app.getProsimityUserId()))
			if (contact.getName().equals(name))
				return true;
		return false;
	}

	/** The position of the first row whose text view id shows text starting with start, or -1. */
	static int row(ListView list, int id, String start) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (((TextView) v.findViewById(id)).getText().toString().startsWith(start))
				return i;
		}
		return -1;
	}

	/** Whether a row of the chat list (incoming or outgoing) shows the text. */
	static boolean shows(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView body = (TextView) v.findViewById(R.id.row_chat_left_tv_message);
			if (body == null)
				body = (TextView) v.findViewById(R.id.row_chat_right_tv_message);
			if (body.getText().toString().equals(text))
				return true;
		}
		return false;
	}

	/** The texts the activity shows, one per line. */
	static String screen(Activity activity) {
		StringBuilder texts = new StringBuilder();
		texts(activity.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	private static void texts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			texts.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), texts);
	}

	/** The row's view as the list lays it out on a 480x800 screen, scrolled to show the row. */
	static View child(ListView list, int position) {
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A finger down at fromX and up at toX on a row of the list (the same x: a tap). */
	static void drag(ListView list, int position, float fromX, float toX) {
		View row = child(list, position);
		float y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, y, 0));
	}

	static void tap(ListView list, int position) {
		drag(list, position, 100, 100);
	}
}
