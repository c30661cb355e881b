package com.calraren.prosimity;

import static com.calraren.prosimity.J18ChatHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.Iterator;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.calraren.prosimity.fragments.ChatFragment;
import com.calraren.prosimity.views.DialogActivity;
import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.views.SplashActivity;
import com.calraren.prosimity.views.TutorialTimeLineActivity;

/**
 * J23 Push handling: the stand-in's pushes handed to GCMIntentService as RECEIVE intents; a
 * notification whose tap goes through Splash to the screen of its type, a broadcast when the app is
 * in front, DialogActivity for an event.
 */
@RunWith(RobolectricTestRunner.class)
public class J23PushTest {

	private XMPPConnection other;

	@After
	public void tearDown() {
		if (Host.app().getConnection() != null)
			Host.app().getConnection().disconnect();
		if (other != null)
			other.disconnect();
	}

	@Test
	public void aChatPushOpensTheChatThroughSplash() throws Exception {
		ProsimityApplication app = Host.app();
		Intent next = Host.signIn("tess");
		JSONObject zed = register("Zed"), yan = register("Yan");
		contact(app, zed);
		contact(app, yan);
		// Zed's app sends a chat message while Tess is offline and asks the server to push it
		other = login(zed.getString("jabber_id"));
		say(other, app.getJabberId(), "Free now?");
		call(zed, "send_push_mesaage_for_chat", new JSONObject().put("target_userid", app.getProsimityUserId()).put("message", "Free now?"));
		deliver(push(app.getProsimityUserId(), "chat"));
		ImportActivity main = Host.start(ImportActivity.class, tap(notification("Zed: Free now?")));
		Host.until("the chat with Zed", () -> main.getSupportFragmentManager().findFragmentByTag("ChatFragment") != null);
		ChatFragment chat = (ChatFragment) main.getSupportFragmentManager().findFragmentByTag("ChatFragment");
		assertEquals(zed.getString("jabber_id"), chat.getTargetUser().getJabberId());
		Host.until("Zed's message in the chat", () -> shows((ListView) main.findViewById(R.id.fragment_chat_lv_messages), "Free now?"));
		other.disconnect();

		// opened from a chat notification, the app raises no notification of its own for chats
		Host.until("connected", () -> app.getConnection() != null && app.getConnection().isConnected());
		other = login(yan.getString("jabber_id"));
		say(other, app.getJabberId(), "Hi Tess");
		say(other, app.getJabberId(), "Hello?");
		String yanJabberId = yan.getString("jabber_id");
		Host.until("Yan's messages", () -> app.getDbHelper().getIndividualCount(app.getJabberId(), yanJabberId) == 2);
		Host.idle(300);
		assertNull(notification("yan : Hello?"));
	}

	@Test
	public void eachNotificationOpensItsScreenThroughSplash() throws Exception {
		ProsimityApplication app = Host.app();
		Host.signIn("tess");
		String me = app.getProsimityUserId();
		JSONObject zed = register("Zed"), yan = register("Yan");
		// pushes that come while the app is away
		ActivityManager.RunningAppProcessInfo away = new ActivityManager.RunningAppProcessInfo("com.calraren.prosimity", 1, null);
		away.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(away));

		// connection (notiType 1): both accepted, Zed last
		call(me(app), "accept_or_next", new JSONObject().put("action_name", "accept").put("targetuser_id", zed.getString("user_id")));
		call(zed, "accept_or_next", new JSONObject().put("action_name", "accept").put("targetuser_id", me));
		deliver(push(me, "connection"));
		ImportActivity main = Host.start(ImportActivity.class, tap(notification("You are now connected with " + zed.getString("name") + ".")));
		Host.until("the connection screen", () -> main.getSupportFragmentManager().findFragmentByTag("ConnectionFragment") != null);

		// acceptance (notiType 3): Yan said yes; the tap opens Yan's profile
		call(yan, "accept_or_next", new JSONObject().put("action_name", "accept").put("targetuser_id", me));
		deliver(push(me, "acceptance"));
		ImportActivity profile = Host.start(ImportActivity.class, tap(notification("Yan said yes to you.")));
		Host.until("Yan's profile", () -> screen(profile).contains(yan.optString("name").split(" ")[1]));

		// event reminder (notiType 6): the event's detail
		deliver(receive(new JSONObject().put("type", "event_reminder").put("event_id", "1").put("data.payload", "Starts soon")));
		ImportActivity event = Host.start(ImportActivity.class, tap(notification("Starts soon")));
		Host.until("the event", () -> event.getSupportFragmentManager().findFragmentByTag("EventDetailFragment") != null);

		// activation: the tutorial, where the app starts for an activated region
		app.savePreferences("is_location_active", false);
		deliver(receive(new JSONObject().put("type", "activation").put("data.payload", "Prosimity is live here")));
		Intent tutorial = shadowOf(notification("Prosimity is live here").contentIntent).getSavedIntent();
		assertEquals(TutorialTimeLineActivity.class.getName(), tutorial.getComponent().getClassName());
	}

	@Test
	public void inFrontAConnectionShowsAtOnceAndAnEventOpensItsDialog() throws Exception {
		ProsimityApplication app = Host.app();
		Intent next = Host.signIn("tess");
		String me = app.getProsimityUserId();
		JSONObject zed = register("Zed");
		next.putExtra("goDirectToTimeline", true);
		ImportActivity main = Host.start(ImportActivity.class, next);

		call(me(app), "accept_or_next", new JSONObject().put("action_name", "accept").put("targetuser_id", zed.getString("user_id")));
		call(zed, "accept_or_next", new JSONObject().put("action_name", "accept").put("targetuser_id", me));
		deliver(push(me, "connection"));
		Host.until("the connection screen", () -> main.getSupportFragmentManager().findFragmentByTag("ConnectionFragment") != null);

		// Zed, now a contact, is going to an event
		call(zed, "checkin_event", new JSONObject().put("event_id", "1"));
		shadowOf(app).clearNextStartedActivities();
		deliver(push(me, "event"));
		DialogActivity dialog = Host.start(DialogActivity.class, Host.nextActivity(DialogActivity.class));
		assertTrue(screen(dialog).contains("Zed is going to"));
		dialog.findViewById(R.id.activity_dialog_btn_view_event).performClick();
		ImportActivity event = Host.start(ImportActivity.class, Host.nextActivity(ImportActivity.class));
		Host.until("the event", () -> event.getSupportFragmentManager().findFragmentByTag("EventDetailFragment") != null);
		assertEquals("1", app.getSharedPreferences().getString("eventId", ""));
	}

	/** The latest push of that type the stand-in queued for the user. */
	private static Intent push(String userId, String type) throws Exception {
		JSONArray outbox = outbox(userId);
		for (int i = outbox.length() - 1; i >= 0; i--)
			if (outbox.getJSONObject(i).getJSONObject("data").getString("type").equals(type))
				return receive(outbox.getJSONObject(i).getJSONObject("data"));
		throw new AssertionError("no " + type + " push for " + userId);
	}

	/** A push as GCM hands it to the app: a RECEIVE intent with the push's data as extras. */
	private static Intent receive(JSONObject data) throws Exception {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (Iterator<String> keys = data.keys(); keys.hasNext();) {
			String key = keys.next();
			intent.putExtra(key, data.getString(key));
		}
		return intent;
	}

	private static void deliver(Intent push) {
		Robolectric.buildService(GCMIntentService.class, push).create().get().onHandleIntent(push);
		Host.idle(200);
	}

	/** The posted notification with that text, or null. */
	private static Notification notification(String text) {
		NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications())
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
				return n;
		return null;
	}

	/** Taps the notification: Splash starts with its intent; returns the intent of the screen Splash opens. */
	private static Intent tap(Notification n) {
		assertNotNull(n);
		shadowOf(Host.app()).clearNextStartedActivities();
		Intent splash = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		Host.start(SplashActivity.class, splash);
		return Host.nextActivity(ImportActivity.class);
	}
}
