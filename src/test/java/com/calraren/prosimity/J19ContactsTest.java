/*
 * Drives the contacts list in the main screen's right menu end to end under Robolectric, using the
 * J18ChatHost helpers to register members, link contacts and call server services. Each test signs
 * a member in, makes contacts, then starts ImportActivity with goDirectToTimeline set and waits on
 * Host.until until the local contact store matches the server. It then acts through the views: the
 * chat icon opens the menu, the search field filters the list, a tap opens ChatFragment and a drag
 * exposes the delete button. Results are checked in the list, the local store and the server's
 * friend list.
 */
package com.calraren.prosimity;

import static com.calraren.prosimity.J18ChatHost.*;
import static org.junit.Assert.*;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calraren.prosimity.fragments.ChatFragment;
import com.calraren.prosimity.views.ImportActivity;

/**
 * J19 Contacts in the right menu: synced from the server (contacts the server dropped leave), search
 * by name, open a chat, add contacts, swipe to delete.
 */
@RunWith(RobolectricTestRunner.class)
public class J19ContactsTest {

	/**
	 * A second member's chat session, opened only by the deletion test and null in the others;
	 * tearDown closes it.
	 */
	private XMPPConnection other;

	@After
	public void tearDown() {
		// The app's connection may never have been made, hence the null check; closing both
		// sessions keeps one test's chat traffic out of the next.
		if (Host.app().getConnection() != null)
			Host.app().getConnection().disconnect();
		if (other != null)
			other.disconnect();
	}

	@Test
	public void contactsSyncSearchChatAndAdd() throws Exception {
		ProsimityApplication app = Host.app();
		// signIn returns the intent the app would open next; the tests add goDirectToTimeline so
		// the main screen starts as the tutorial's end starts it.
		Intent next = Host.signIn("sven");
		JSONObject zed = register("Zed"), yan = register("Yan");
		// Both contacts are made before the main screen starts, so its first sync already sees
		// them.
		contact(app, zed);
		contact(app, yan);
		next.putExtra("goDirectToTimeline", true);
		Host.start(ImportActivity.class, next);
		String zedName = zed.getString("name"), yanName = yan.getString("name");
		// Names are read into locals first so the lambdas can capture them.
		Host.until("both contacts synced", () -> synced(app, zedName) && synced(app, yanName));

		// Yan drops the contact; at the next start of the main screen the list follows the server
		call(yan, "remove_contact_service", new JSONObject().put("target_userid", app.getProsimityUserId()));
		// Starting the main screen again with the same intent is what runs the second sync that
		// prunes the dropped contact.
		ImportActivity main = Host.start(ImportActivity.class, next);
		Host.until("Yan gone from the local contacts", () -> !synced(app, yanName));
		// The pruning must remove only the member the server no longer lists.
		assertTrue(synced(app, zedName));

		main.findViewById(R.id.actionbar_iv_chat).performClick();
		ListView contacts = (ListView) main.findViewById(R.id.fragment_right_menu_lv_contacts);
		EditText search = (EditText) main.findViewById(R.id.fragment_right_menu_et_search);
		// Waits for this contact's row rather than any row, so the search below filters a loaded
		// list.
		Host.until("the list", () -> row(contacts, R.id.row_right_menu_tv_name, zedName) >= 0);
		search.setText(zedName);
		Host.idle(200);
		// With the search set to one name, exactly one row should remain.
		assertEquals(1, contacts.getAdapter().getCount());
		tap(contacts, 0);
		Host.idle(300);
		ChatFragment chat = (ChatFragment) main.getSupportFragmentManager().findFragmentByTag("ChatFragment");
		// The chat opened by the tap is found by its fragment tag, and its target must be the
		// tapped contact.
		assertEquals(zed.getString("jabber_id"), chat.getTargetUser().getJabberId());

		main.findViewById(R.id.actionbar_iv_chat).performClick();
		main.findViewById(R.id.fragment_right_menu_tv_add_contact).performClick();
		Host.idle(300);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("ImportContactFragment"));
	}

	@Test
	public void aDeletedContactLeavesTheServerTheListAndItsMessages() throws Exception {
		ProsimityApplication app = Host.app();
		Intent next = Host.signIn("sven");
		JSONObject zed = register("Zed");
		contact(app, zed);
		// The contact logs in separately so it can send a message that the app stores as unread.
		other = login(zed.getString("jabber_id"));
		next.putExtra("goDirectToTimeline", true);
		ImportActivity main = Host.start(ImportActivity.class, next);
		String name = zed.getString("name");
		// Also waits for the app's own connection, because the message can only arrive over it.
		Host.until("the contact synced", () -> synced(app, name) && app.getConnection() != null);
		say(other, app.getJabberId(), "Unread");
		Host.until("an unread message", () -> app.getDbHelper().getTotalCount(app.getJabberId()) == 1);

		main.findViewById(R.id.actionbar_iv_chat).performClick();
		ListView contacts = (ListView) main.findViewById(R.id.fragment_right_menu_lv_contacts);
		EditText search = (EditText) main.findViewById(R.id.fragment_right_menu_et_search);
		Host.until("the list", () -> contacts.getAdapter().getCount() > 0);
		search.setText(name);
		Host.idle(200);
		// A drag across the first row reveals its inner delete button.
		drag(contacts, 0, 300, 100);
		Host.idle(200);
		child(contacts, 0).findViewById(R.id.row_right_menu_rel_right_inner_btn_delete).performClick();
		String zedId = zed.getString("user_id");
		// The friend list is JSON text, so the id is wrapped in quotes to match one whole element:
		// "42" does not match inside "142".
		Host.until("the contact removed on the server", () -> !friends(app).contains("\"" + zedId + "\""));
		Host.idle(300);

		// With the search still set, the filtered list must be empty; the search is then cleared
		// to check the full list as well.
		assertEquals(0, contacts.getAdapter().getCount());
		search.setText("");
		Host.idle(200);
		assertEquals(-1, row(contacts, R.id.row_right_menu_tv_name, name));
		assertFalse(synced(app, name));
		// Deleting the contact must also remove the unread message counted earlier.
		assertEquals(0, app.getDbHelper().getTotalCount(app.getJabberId()));
	}

	/** A contact the server dropped still leaves when the sync ends after the main screen has gone. */
	@Test
	public void aDroppedContactLeavesAfterTheScreenLeft() throws Exception {
		ProsimityApplication app = Host.app();
		Intent next = Host.signIn("sven");
		// Xia stays a contact: a sync prunes only when the server still lists someone
		JSONObject yan = register("Yan"), xia = register("Xia");
		contact(app, xia);
		contact(app, yan);
		next.putExtra("goDirectToTimeline", true);
		Host.start(ImportActivity.class, next);
		String yanName = yan.getString("name");
		Host.until("the contact synced", () -> synced(app, yanName));

		call(yan, "remove_contact_service", new JSONObject().put("target_userid", app.getProsimityUserId()));
		// the main screen starts again and is left (Back) before the server's list has been handled
		org.robolectric.android.controller.ActivityController<ImportActivity> controller = Robolectric
				.buildActivity(ImportActivity.class, next).create().start().postCreate(null).resume();
		// Sleeps the test thread, which is also the main looper's thread, so the sync's answer
		// cannot be handled until after the screen is destroyed.
		Thread.sleep(3000);
		controller.get().finish();
		controller.pause().stop().destroy();
		// The pruning must still happen with no screen left to receive the result.
		Host.until("Yan gone from the local contacts", () -> !synced(app, yanName));
	}

	/**
	 * Asks the server for the signed-in member's friends and returns the array as JSON text;
	 * checked exceptions are wrapped so it can be called inside a Host.until lambda.
	 */
	private static String friends(ProsimityApplication app) {
		try {
			return call(me(app), "get_contact_users", new JSONObject()).getJSONArray("_listOfFriends").toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
