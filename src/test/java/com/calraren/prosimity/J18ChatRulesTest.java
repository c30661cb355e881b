/*
 * Drives the app under Robolectric against local chat and web services to check chat rules: a
 * message typed before the chat connects, unread counts while the app is in the background, a
 * refused chat login, a dropped connection, the links of system messages, and the time shown for
 * an old message. Each test signs in through Host, registers a second user with J18ChatHost, makes
 * the two of them contacts, and most open the chat from the right menu through openChat.
 * Connections a test opens are kept in fields so tearDown can close them, and the locked account's
 * password is set back after each run.
 */
package com.calraren.prosimity;

import static com.calraren.prosimity.J18ChatHost.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calraren.prosimity.fragments.ChatFragment;
import com.calraren.prosimity.fragments.DetailProfileFragment;
import com.calraren.prosimity.fragments.EventDetailFragment;
import com.calraren.prosimity.models.DBChatHistoryModel;
import com.calraren.prosimity.models.DBContactsModel;
import com.calraren.prosimity.views.ImportActivity;

/**
 * J18 Chat: sending while the chat still connects, a hidden chat while the app is away, a failed
 * connection, and the links of system messages.
 */
@RunWith(RobolectricTestRunner.class)
public class J18ChatRulesTest {

	/**
	 * other is the second user's plain Smack client; locked is a session of the app user's own
	 * chat account, used only to change its password. Each stays null in tests that do not open
	 * it.
	 */
	private XMPPConnection other, locked;
	/**
	 * Kept so tearDown can restore the password to the jabber id, which login uses as both
	 * username and password.
	 */
	private String lockedJabberId;

	@After
	public void tearDown() throws Exception {
		// The app's own chat connection is closed too, so it is not left open once the test ends.
		if (Host.app().getConnection() != null)
			Host.app().getConnection().disconnect();
		if (other != null)
			other.disconnect();
		if (locked != null) {
			// Must run before disconnect, since the password change needs the logged-in session;
			// without it the account keeps the password "changed" and any later login with the
			// jabber id as password is refused.
			locked.getAccountManager().changePassword(lockedJabberId);
			locked.disconnect();
		}
	}

	@Test
	public void aMessageTypedWhileTheChatConnectsIsSent() throws Exception {
		ProsimityApplication app = Host.app();
		Intent next = Host.signIn("rosa");
		JSONObject zed = register("Zed");
		contact(app, zed);
		other = login(zed.getString("jabber_id"));
		// The collector is made before anything is sent, since it only gathers packets that arrive
		// after it exists.
		PacketCollector inbox = other.createPacketCollector(new PacketTypeFilter(Message.class));

		// background work waits until the test runs it, in the order it is given here
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Every AsyncTask the app starts lands in tasks instead of running, so nothing connects or
		// sends until the test runs a task itself.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		next.putExtra("goDirectToTimeline", true);
		ImportActivity main = Host.start(ImportActivity.class, next);
		// a chat opened before the app has connected (as from a chat notification)
		DBContactsModel target = new DBContactsModel();
		target.setTargetUserId(zed.getString("user_id"));
		target.setJabberId(zed.getString("jabber_id"));
		target.setName(zed.getString("name"));
		main.setContainerView(ChatFragment.newInstance(target, true));
		Host.idle(100);
		// Pressed while no queued task has run, so the message waits on a chat that has not
		// connected yet.
		J18ChatTest.send(main, "Typed early");

		// the chat's own connection is up before the send task looks
		task(tasks, "ChatFragment$ConnetionTask").run();
		Host.idle(100);
		// Runs second; next then waits up to 10 seconds for each packet, returning null if the
		// text never comes.
		task(tasks, "ChatFragment$SendMessageTask").run();
		Host.idle(300);
		assertEquals("Typed early", next(inbox, "Typed early"));
	}

	@Test
	public void aChatHiddenUnderAProfileLeavesMessagesUnreadWhileTheAppIsAway() throws Exception {
		ProsimityApplication app = Host.app();
		Intent next = Host.signIn("rosa");
		JSONObject zed = register("Zed");
		contact(app, zed);
		other = login(zed.getString("jabber_id"));
		next.putExtra("goDirectToTimeline", true);
		ActivityController<ImportActivity> controller = Robolectric.buildActivity(ImportActivity.class, next).setup();
		ImportActivity main = controller.get();
		openChat(main, zed.getString("name"));

		// the contact's profile over the chat, then the app goes to the background
		main.findViewById(R.id.fragment_chat_tv_target_name).performClick();
		Host.idle(300);
		// Pause then stop sends the app to the background with the profile still on top of the
		// chat.
		controller.pause().stop();
		say(other, app.getJabberId(), "While you were away");
		// The total is of the app user's unread messages, so 1 means the message was stored
		// unread.
		Host.until("the message stored unread", () -> app.getDbHelper().getTotalCount(app.getJabberId()) == 1);
		// Checks again after a wait, so a hidden chat that marked the message read a little later
		// would drop the count to 0 here.
		Host.idle(500);
		assertEquals(1, app.getDbHelper().getTotalCount(app.getJabberId()));
	}

	@Test
	public void aFailedChatConnectionIsLogged() throws Exception {
		ProsimityApplication app = Host.app();
		Intent next = Host.signIn("uma");
		JSONObject zed = register("Zed");
		contact(app, zed);
		// the chat server no longer takes the user's password
		lockedJabberId = app.getJabberId();
		// Logs in with the old password, the jabber id, before changing it; the app's own login
		// with the jabber id is then refused.
		locked = login(lockedJabberId);
		locked.getAccountManager().changePassword("changed");
		next.putExtra("goDirectToTimeline", true);
		ImportActivity main = Host.start(ImportActivity.class, next);
		openChat(main, zed.getString("name"));

		J18ChatTest.send(main, "Anyone there?");
		String id = app.getProsimityUserId();
		String to = zed.getString("jabber_id") + "@localhost";
		// The failure is found as a log entry holding the recipient's full address, jabber id plus
		// @localhost; the last entry must then mention authentication.
		Host.until("the failure in the activity log", () -> activityLog(id).toString().contains(to));
		JSONArray log = activityLog(id);
		assertTrue(log.getJSONObject(log.length() - 1).getString("activity_desc").contains("authentication"));
		// A message that could not go out is not added to the chat list.
		assertFalse(shows((ListView) main.findViewById(R.id.fragment_chat_lv_messages), "Anyone there?"));
	}

	@Test
	public void aMessageThatCannotGoOutStaysInTheField() throws Exception {
		ProsimityApplication app = Host.app();
		Intent next = Host.signIn("rosa");
		JSONObject zed = register("Zed");
		contact(app, zed);
		next.putExtra("goDirectToTimeline", true);
		ImportActivity main = Host.start(ImportActivity.class, next);
		// Waits for a live connection so the disconnect below drops an open link instead of racing
		// the connect.
		Host.until("the chat connection", () -> app.getConnection() != null && app.getConnection().isConnected());
		openChat(main, zed.getString("name"));

		// the connection drops
		app.getConnection().disconnect();
		J18ChatTest.send(main, "Still there?");
		assertFalse(shows((ListView) main.findViewById(R.id.fragment_chat_lv_messages), "Still there?"));
		// The typed text is kept in the field rather than cleared.
		assertEquals("Still there?", ((EditText) main.findViewById(R.id.fragment_chat_et_message)).getText().toString());
	}

	@Test
	public void theLinksOfSystemMessagesDoTheirWork() throws Exception {
		ProsimityApplication app = Host.app();
		Intent next = Host.signIn("rosa");
		JSONObject team = register("Team");
		contact(app, team);
		other = login(team.getString("jabber_id"));
		next.putExtra("goDirectToTimeline", true);
		ImportActivity main = Host.start(ImportActivity.class, next);
		String name = team.getString("name");
		Host.until("the contacts synced", () -> synced(app, name));
		main.findViewById(R.id.actionbar_iv_chat).performClick();
		ListView contacts = (ListView) main.findViewById(R.id.fragment_right_menu_lv_contacts);
		Host.until("the team in the contacts", () -> row(contacts, R.id.row_right_menu_tv_name, name) >= 0);
		String me = app.getJabberId(), teamId = team.getString("user_id"), teamJabberId = team.getString("jabber_id");
		// Each link entry in no_of_links names the text of a clickable span; uid points at a user,
		// event_id at an event.
		say(other, me, system("Someone new nearby. See Profile", new JSONObject().put("link", "See Profile").put("uid", teamId)));
		say(other, me, system("An event tonight. See details", new JSONObject().put("link", "See details").put("event_id", "1")));
		say(other, me, system("Going tonight? Yes / No", new JSONObject().put("link", "Yes").put("event_id", "1"),
				new JSONObject().put("link", "No").put("event_id", "1")));
		// Three unread messages from the team user means all three arrived before the chat opens;
		// the rows 0, 1 and 2 below assume they show in the order sent.
		Host.until("three system messages", () -> app.getDbHelper().getIndividualCount(me, teamJabberId) == 3);
		tap(contacts, row(contacts, R.id.row_right_menu_tv_name, name));
		Host.idle(300);
		ListView messages = (ListView) main.findViewById(R.id.fragment_chat_lv_messages);

		link(messages, 0, "See Profile");
		assertTrue(shown(main) instanceof DetailProfileFragment);
		// Popping the detail fragment brings the chat list back before the next link is tapped.
		main.getSupportFragmentManager().popBackStackImmediate();
		link(messages, 1, "See details");
		assertTrue(shown(main) instanceof EventDetailFragment);
		// The event link stores the event id in the shared preferences under eventId.
		assertEquals("1", app.getSharedPreferences().getString("eventId", ""));
		main.getSupportFragmentManager().popBackStackImmediate();
		// Yes and No are two links in the same row; the server's ischeckin for event 1 shows the
		// RSVP made and then withdrawn.
		link(messages, 2, "Yes");
		Host.until("the RSVP", () -> checkedIn(app));
		link(messages, 2, "No");
		Host.until("the RSVP withdrawn", () -> !checkedIn(app));
	}

	/** A kept message of the day before, at this hour and minute, shows its time and not "now". */
	@Test
	public void aMessageOfYesterdayIsNotNow() throws Exception {
		ProsimityApplication app = Host.app();
		Intent next = Host.signIn("rosa");
		JSONObject zed = register("Zed");
		contact(app, zed);
		DBChatHistoryModel old = new DBChatHistoryModel();
		old.setSender(zed.getString("jabber_id"));
		old.setReceiver(app.getJabberId());
		old.setBody("Good night");
		old.setStatus("R");
		// Exactly 24 hours back, so hour and minute match the present and only the day differs.
		long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
		// Day, month and year joined by colons, the same layout the DB helper test stores.
		old.setMessageDate(new SimpleDateFormat("dd:MM:yyyy HH:mm:ss.SSS", Locale.US).format(new Date(yesterday)));
		old.setTimeStamp(yesterday);
		app.getDbHelper().insertIntoChatHistory(old, true);
		next.putExtra("goDirectToTimeline", true);
		ImportActivity main = Host.start(ImportActivity.class, next);
		openChat(main, zed.getString("name"));

		ListView messages = (ListView) main.findViewById(R.id.fragment_chat_lv_messages);
		// The only message comes from the contact, so row 0 lays out with the left-side time view.
		TextView time = (TextView) messages.getAdapter().getView(0, null, messages).findViewById(R.id.row_chat_left_tv_time);
		assertNotEquals(main.getString(R.string._now), time.getText().toString());
	}

	/** The queued task whose AsyncTask class name ends with name (the task behind the FutureTask). */
	private static Runnable task(List<Runnable> tasks, String name) throws Exception {
		for (Runnable r : tasks) {
			// this$0 is the synthetic field an inner class keeps for its enclosing instance, here
			// the AsyncTask; getDeclaredField throws NoSuchFieldException for a queued Runnable
			// without one.
			Field outer = r.getClass().getDeclaredField("this$0");
			outer.setAccessible(true);
			// The first match in queue order is returned, so with two tasks of one class the
			// earlier one runs.
			if (outer.get(r).getClass().getName().endsWith(name))
				return r;
		}
		// Reached when no queued task matches, for instance when the app never started it.
		throw new AssertionError("no queued " + name);
	}

	/** A message of a system sender: the whole JSON, with its links, not to be notified. */
	private static JSONObject system(String text, JSONObject... links) throws Exception {
		// should_notify is the string "false", not a boolean; new JSONArray(links) turns the
		// varargs into the list of links, empty when none are given.
		return new JSONObject().put("main_text", text).put("no_of_links", new JSONArray(links)).put("should_notify", "false");
	}

	/** Taps the link with that text in a row of the chat. */
	private static void link(ListView messages, int position, String text) {
		// System messages are incoming, so only the left message view is read; its text must be a
		// Spanned or the cast fails.
		TextView body = (TextView) messages.getAdapter().getView(position, null, messages).findViewById(R.id.row_chat_left_tv_message);
		Spanned spanned = (Spanned) body.getText();
		for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class))
			if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text)) {
				// The span's text is compared whole, so Yes and No in one row are told apart
				// before the click.
				span.onClick(body);
				Host.idle(300);
				return;
			}
		fail("no link " + text);
	}

	private static Fragment shown(ImportActivity main) {
		List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
		// Walks from the end, so the most recently added visible fragment wins; null entries are
		// skipped.
		for (int i = fragments.size() - 1; i >= 0; i--)
			if (fragments.get(i) != null && fragments.get(i).isVisible())
				return fragments.get(i);
		return null;
	}

	private static boolean checkedIn(ProsimityApplication app) {
		try {
			// Asks the server as the app user; ischeckin true means checked in to event 1. Checked
			// exceptions are wrapped as unchecked so callers need not declare them.
			return call(me(app), "get_event_detail", new JSONObject().put("event_id", "1")).getBoolean("ischeckin");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Opens the chat with the contact from the right menu. */
	static void openChat(ImportActivity main, String name) {
		// The contact must be in the local store before the right menu can list it.
		Host.until("the contacts synced", () -> synced(Host.app(), name));
		main.findViewById(R.id.actionbar_iv_chat).performClick();
		ListView contacts = (ListView) main.findViewById(R.id.fragment_right_menu_lv_contacts);
		Host.until(name + " in the contacts", () -> row(contacts, R.id.row_right_menu_tv_name, name) >= 0);
		// The row is looked up once more at tap time, as the list may change while waiting.
		tap(contacts, row(contacts, R.id.row_right_menu_tv_name, name));
		Host.idle(300);
	}
}
