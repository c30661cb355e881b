/*
 * Tests the connection screen shown when two members accept each other. Server state is set up
 * through post calls to named services, made as one member or the other, before grace's or kai's
 * main screen opens. The screen is then reached in one of three ways: by delivering the newest
 * queued "connection" push through GCMIntentService, by accepting from a profile opened by a link,
 * or by setting ConnectionFragment straight into the container. Checks cover the screen text,
 * presence subscriptions sent over the chat connection, the local contacts table, LinkedIn mailbox
 * counts and the chat fragment opened. Several tests hold AsyncTask work with
 * ShadowPausedAsyncTask.overrideExecutor to decide when background results arrive relative to
 * screen changes.
 */
package com.calraren.prosimity;

import static com.calraren.prosimity.J09TimelineHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calraren.prosimity.fragments.ChatFragment;
import com.calraren.prosimity.fragments.ConnectionFragment;
import com.calraren.prosimity.fragments.DetailProfileFragment;
import com.calraren.prosimity.models.DBContactsModel;
import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.views.SplashActivity;

/**
 * J17 Connection screen: grace and frank become contacts; grace's app shows the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class J17ConnectionTest {

	/**
	 * frank says yes last, so grace's app gets the connection push while it is open: the screen shows
	 * both, grants frank her chat presence, keeps him as a contact, invites him to LinkedIn and opens
	 * the chat with him.
	 */
	@Test
	public void connectionPushShowsBothInviteAndSendMessage() throws Exception {
		// Both members are registered at the same coordinates.
		double lat = 57.79, lng = -152.41;
		JSONObject frank = member("frank", lat, lng);
		JSONObject grace = member("grace", lat, lng);
		// The contact removal is posted before either accept, so the accepts below start from no
		// contact between the two.
		post("remove_contact_service", as(grace, "target_userid", frank.getString("user_id")));
		// grace accepts first, so frank's accept below is the one that completes the pair and
		// triggers the push to grace.
		post("accept_or_next", as(grace, "action_name", "accept", "targetuser_id", frank.getString("user_id")));
		ImportActivity main = timeline("grace", lat, lng);
		ProsimityApplication app = Host.app();
		// The chat connection has to exist and be connected before a sending listener can be added
		// to it.
		Host.until("grace's chat connection", () -> app.getConnection() != null && app.getConnection().isConnected());
		List<Presence> granted = Collections.synchronizedList(new ArrayList<Presence>());
		// The listener records only outgoing presences of type subscribed; the list is
		// synchronized because the listener and the wait condition may run on different threads.
		app.getConnection().addPacketSendingListener(p -> {
			if (((Presence) p).getType() == Presence.Type.subscribed)
				granted.add((Presence) p);
		}, new PacketTypeFilter(Presence.class));
		// The process list is replaced with one foreground entry for the app package, so the push
		// is handled as it is while the app is open.
		ActivityManager.RunningAppProcessInfo open = new ActivityManager.RunningAppProcessInfo("com.calraren.prosimity", 1, null);
		open.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(open));

		post("accept_or_next", as(frank, "action_name", "accept", "targetuser_id", grace.getString("user_id")));
		// Takes the newest "connection" push queued for grace after frank's accept and turns it
		// into a RECEIVE intent.
		Intent push = lastPush(grace, "connection");
		deliver(push);
		Host.until("the connection screen", () -> connection(main) != null && connection(main).isVisible());
		assertTrue(push.getStringExtra("Name").startsWith("Frank"));
		// The expected text formats connection_string with "You" and the name the push carries.
		assertEquals(main.getString(R.string.connection_string, "You", push.getStringExtra("Name")),
				((TextView) main.findViewById(R.id.fragment_connection_tv)).getText().toString());
		// The JID compared with the presence recipient is the member's jabber_id plus
		// "@localhost".
		String frankJid = frank.getString("jabber_id") + "@localhost";
		Host.until("frank's chat subscription granted", () -> {
			// Iterating a synchronized list has to hold its lock; otherwise the listener could add
			// an entry during the loop.
			synchronized (granted) {
				for (Presence p : granted)
					if (frankJid.equals(p.getTo()))
						return true;
			}
			return false;
		});
		// frank has to be in the local contacts table once the push has been handled.
		assertTrue(contact(frank.getString("user_id")));

		View invite = main.findViewById(R.id.fragment_connection_tv_add_to_linkedin);
		Host.until("the LinkedIn invite", () -> invite.getVisibility() == View.VISIBLE && invite.isEnabled());
		// The baseline count is taken before the click, so the condition below needs exactly one
		// new invitation and a disabled link.
		int sent = invitations();
		invite.performClick();
		Host.until("the invitation", () -> invitations() == sent + 1 && !invite.isEnabled());

		main.findViewById(R.id.fragment_connection_tv_send_message).performClick();
		Host.until("the chat", () -> main.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getSimpleName()) != null);
		// The chat opened from the screen has to target frank's jabber id.
		assertEquals(frank.getString("jabber_id"), ((ChatFragment) main.getSupportFragmentManager()
				.findFragmentByTag(ChatFragment.class.getSimpleName())).getTargetUser().getJabberId());
	}

	/**
	 * After a mutual accept from the action bar of a profile opened by a link, the way back to the
	 * people timeline does not keep ending on the connection screen.
	 */
	@Test
	public void theConnectionScreenDoesNotComeBackForEver() throws Exception {
		double lat = 56.81, lng = -132.96;
		JSONObject frank = member("frank", lat, lng);
		JSONObject grace = member("grace", lat, lng);
		post("remove_contact_service", as(grace, "target_userid", frank.getString("user_id")));
		// frank accepts first here, so grace's accept from the profile's action bar completes the
		// pair.
		post("accept_or_next", as(frank, "action_name", "accept", "targetuser_id", grace.getString("user_id")));
		timeline("grace", lat, lng);

		Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("prosimity://open/users/" + frank.getString("user_id")))).setup();
		ImportActivity profile = Host.start(ImportActivity.class, Host.nextActivity(ImportActivity.class));
		// The detail fragment is looked up once by tag, so it has to exist as soon as the activity
		// has started.
		Fragment detail = profile.getSupportFragmentManager().findFragmentByTag(DetailProfileFragment.class.getSimpleName());
		Host.until("frank's profile", () -> detail.isVisible() && profile.findViewById(R.id.activity_base_iv_accept).isShown());
		profile.findViewById(R.id.activity_base_iv_accept).performClick();
		Host.until("the connection screen", () -> connection(profile) != null && connection(profile).isVisible());

		View peopleOrEvents = profile.findViewById(R.id.activity_base_iv_switch);
		// The people/events switch is clicked four times with a second of idle each, which walks
		// back and forth between the two timelines.
		for (int i = 0; i < 4; i++) {
			peopleOrEvents.performClick();
			Host.idle(1000);
		}
		Host.idle(1000);
		// After the switching, the connection screen must not be the fragment showing.
		assertFalse(connection(profile) != null && connection(profile).isVisible());
	}

	/** kai invites lou to LinkedIn and, before the answer, opens the chat with lou. */
	@Test
	public void leavingBeforeTheInvitationIsAnsweredIsSafe() throws Exception {
		JSONObject lou = member("lou", Host.LAT, Host.LNG);
		ImportActivity main = connectedTo(lou, "Lou");
		View invite = main.findViewById(R.id.fragment_connection_tv_add_to_linkedin);
		Host.until("the LinkedIn invite", () -> invite.getVisibility() == View.VISIBLE && invite.isEnabled());
		// background work waits until the chat has replaced the screen
		List<Runnable> held = new ArrayList<Runnable>();
		// From here on, AsyncTask work is held, so the invite's result cannot arrive before the
		// chat has replaced the screen.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		invite.performClick();
		main.findViewById(R.id.fragment_connection_tv_send_message).performClick();
		Host.until("the chat", () -> main.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getSimpleName()) != null);
		// Held tasks run from a copy, so work they queue meanwhile does not disturb the loop.
		for (Runnable r : new ArrayList<Runnable>(held))
			r.run();
		Host.idle(500);
	}

	/** zed is not on LinkedIn (no profile page to invite to): nothing is sent, and kai is told so. */
	@Test
	public void anInvitationThatCannotBeMadeIsNotReportedAsSent() throws Exception {
		// The nanoTime suffix gives a new member name on each run, for example "zed" followed by a
		// long number, so this member has no LinkedIn history.
		JSONObject zed = register("zed" + System.nanoTime(), "Zed", Host.LAT, Host.LNG);
		ImportActivity main = connectedTo(zed, "Zed");
		View invite = main.findViewById(R.id.fragment_connection_tv_add_to_linkedin);
		Host.until("the LinkedIn invite", () -> invite.getVisibility() == View.VISIBLE && invite.isEnabled());
		invite.performClick();
		// The answer is the first alert that is not a ProgressDialog, which means the progress
		// dialog has given way to the result.
		Host.until("the answer", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.try_after_sometime), shadowOf(answer).getMessage().toString());
		// The link stays enabled, so the invitation can be tried again.
		assertTrue(invite.isEnabled());
	}

	/** kai's invitation to lou loses its connection before LinkedIn answers: kai is told, and the link stays. */
	@Test
	public void anInvitationCutOffOnTheWayIsNotReportedAsSent() throws Exception {
		ImportActivity main = connectedTo(member("lou", Host.LAT, Host.LNG), "Lou");
		View invite = main.findViewById(R.id.fragment_connection_tv_add_to_linkedin);
		Host.until("the LinkedIn invite", () -> invite.getVisibility() == View.VISIBLE && invite.isEnabled());
		// The cut request is made for kai before the click, so the invitation's request is the one
		// that loses its connection.
		new URL("http://localhost:8765/linkedin/admin/cut?member=kai").openStream().close();
		invite.performClick();
		Host.until("the answer", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// The idle lets any later dialog show before the latest one is read.
		Host.idle(500);
		assertEquals(main.getString(R.string.try_after_sometime),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(invite.isEnabled());
	}

	/** kai leaves the screen for the profile while the two profiles still load. */
	@Test
	public void leavingWhileTheProfilesLoadClosesTheirDialog() throws Exception {
		JSONObject lou = member("lou", Host.LAT, Host.LNG);
		// null gives kai's main screen with no connection screen; the screen is set below, after
		// tasks are held.
		ImportActivity main = connectedTo(null, null);
		List<Runnable> held = new ArrayList<Runnable>();
		// Holding tasks before the screen is set keeps its profile loading from finishing, so its
		// loading dialog stays open.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		main.setContainerView(ConnectionFragment.fromNotification("Lou", lou.getString("user_id")));
		Host.idle(300);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		ListView menu = (ListView) main.findViewById(R.id.left_menu_list);
		// Row 1 opens Profile, which replaces the connection screen while its loading is still
		// held.
		menu.getAdapter().getView(1, null, menu).performClick();
		Host.idle(300);
		// Leaving the screen has to dismiss its loading dialog even though the held loading never
		// ran.
		assertFalse(loading.isShowing());
	}

	/** zed closes the account while kai's connection screen loads their profiles: the chat with zed still opens. */
	@Test
	public void aConnectionWhoseProfileIsGoneStillOpensTheChat() throws Exception {
		member("kai", Host.LAT, Host.LNG);
		JSONObject zed = register("zed" + System.nanoTime(), "Zed", Host.LAT, Host.LNG);
		Host.signIn("kai");
		post("accept_or_next", as(zed, "action_name", "accept", "targetuser_id", Host.app().getProsimityUserId()));
		Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("prosimity://open/users/" + zed.getString("user_id")))).setup();
		ImportActivity main = Host.start(ImportActivity.class, Host.nextActivity(ImportActivity.class));
		Fragment detail = main.getSupportFragmentManager().findFragmentByTag(DetailProfileFragment.class.getSimpleName());
		Host.until("zed's profile", () -> detail.isVisible() && main.findViewById(R.id.activity_base_iv_accept).isShown());
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		// Tasks are held before the accept, so the connection screen's own profile loading can be
		// kept back until the account is closed.
		main.findViewById(R.id.activity_base_iv_accept).performClick();
		Host.until("the connection screen", () -> {
			// Until the screen appears, each evaluation runs the held tasks one by one. Removing
			// before running means each runs only once, and work queued after the screen appears
			// stays held.
			if (connection(main) != null)
				return true;
			for (Runnable r : new ArrayList<Runnable>(held))
				if (held.remove(r))
					r.run();
			return false;
		});
		// zed's account is closed while the screen's profile loading is still held, so that
		// loading then finds the profile gone.
		post("close_account", as(zed));
		for (Runnable r : new ArrayList<Runnable>(held))
			r.run();
		Host.idle(500);
		main.findViewById(R.id.fragment_connection_tv_send_message).performClick();
		Host.until("the chat", () -> main.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getSimpleName()) != null);
		// Even with zed's profile gone, the chat has to open with zed's jabber id.
		assertEquals(zed.getString("jabber_id"), ((ChatFragment) main.getSupportFragmentManager()
				.findFragmentByTag(ChatFragment.class.getSimpleName())).getTargetUser().getJabberId());
	}

	/** kai signed in on the main screen, showing other's connection as a connection push does (none when other is null). */
	private static ImportActivity connectedTo(JSONObject other, String name) throws Exception {
		Intent next = Host.signIn("kai");
		// The goDirectToTimeline extra goes on the sign-in intent before the activity starts.
		next.putExtra("goDirectToTimeline", true);
		ImportActivity main = Host.start(ImportActivity.class, next);
		Host.idle(300);
		if (other != null)
			main.setContainerView(ConnectionFragment.fromNotification(name, other.getString("user_id")));
		Host.idle(300);
		return main;
	}

	private static Fragment connection(ImportActivity main) {
		// Returns the fragment tagged with ConnectionFragment's simple name, or null when none is
		// attached; callers also check isVisible.
		return main.getSupportFragmentManager().findFragmentByTag(ConnectionFragment.class.getSimpleName());
	}

	private static boolean contact(String userId) {
		ProsimityApplication app = Host.app();
		// Reads the contacts stored locally for the signed-in member's jabber id and user id and
		// matches on target user id.
		for (DBContactsModel contact : app.getDbHelper().getContacts(app.getJabberId(), app.getProsimityUserId()))
			if (contact.getTargetUserId().equals(userId))
				return true;
		return false;
	}

	/** The newest push of that type the stand-in queued for the user, as a RECEIVE intent. */
	private static Intent lastPush(JSONObject user, String type) throws Exception {
		JSONArray list = outbox(user);
		// Walking from the end finds the newest push of the type first; every data field is copied
		// as a string extra.
		for (int i = list.length() - 1; i >= 0; i--) {
			JSONObject data = list.getJSONObject(i).getJSONObject("data");
			if (data.getString("type").equals(type)) {
				Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
				for (Iterator<String> keys = data.keys(); keys.hasNext();) {
					String key = keys.next();
					intent.putExtra(key, data.getString(key));
				}
				return intent;
			}
		}
		// No push of that type fails the test with a message naming the type.
		throw new AssertionError("no " + type + " push");
	}

	private static void deliver(Intent push) {
		// The push is handled synchronously through the service's onHandleIntent, and the idle
		// lets the UI work it posts run.
		Robolectric.buildService(GCMIntentService.class, push).create().get().onHandleIntent(push);
		Host.idle(200);
	}

	/** How many LinkedIn invitations grace has sent to frank, as the LinkedIn stand-in's mailbox holds them. */
	private static int invitations() {
		try (InputStream in = new URL("http://localhost:8765/linkedin/mailbox").openStream()) {
			JSONArray messages = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("messages");
			int n = 0;
			for (int i = 0; i < messages.length(); i++) {
				JSONObject m = messages.getJSONObject(i);
				// Only invitations from grace whose recipients include "frank" are counted,
				// matched on the recipients' JSON text with the name in quotes.
				if (m.getString("from").equals("grace") && m.getJSONArray("to").toString().contains("\"frank\"") && m.getBoolean("invitation"))
					n++;
			}
			return n;
		} catch (Exception e) {
			// Every failure is rethrown unchecked, so the method declares no checked exception and
			// can be called inside the wait conditions above.
			throw new RuntimeException(e);
		}
	}
}
