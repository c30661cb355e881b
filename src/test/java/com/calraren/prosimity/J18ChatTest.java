package com.calraren.prosimity;

import static com.calraren.prosimity.J18ChatHost.*;
import static org.junit.Assert.*;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calraren.prosimity.views.ImportActivity;

/**
 * J18 Chat over XMPP between the app's user and a contact whose side is a plain Smack client:
 * send (pushed while the contact is offline), receive, unread counts, history.
 */
@RunWith(RobolectricTestRunner.class)
public class J18ChatTest {

	private XMPPConnection other;

	@After
	public void tearDown() {
		if (Host.app().getConnection() != null)
			Host.app().getConnection().disconnect();
		if (other != null)
			other.disconnect();
	}

	@Test
	public void chatBetweenTwoUsers() throws Exception {
		ProsimityApplication app = Host.app();
		Intent next = Host.signIn("quinn");
		JSONObject zed = register("Zed");
		contact(app, zed);
		next.putExtra("goDirectToTimeline", true);
		ImportActivity main = Host.start(ImportActivity.class, next);

		// the contact from the right menu; the contact is offline, so the server is asked to push
		String name = zed.getString("name");
		Host.until("the contacts synced", () -> synced(app, name));
		main.findViewById(R.id.actionbar_iv_chat).performClick();
		ListView contacts = (ListView) main.findViewById(R.id.fragment_right_menu_lv_contacts);
		Host.until("Zed in the contacts", () -> row(contacts, R.id.row_right_menu_tv_name, name) >= 0);
		tap(contacts, row(contacts, R.id.row_right_menu_tv_name, name));
		Host.idle(300);
		send(main, "Hello Zed");
		String zedId = zed.getString("user_id");
		Host.until("a chat push for Zed", () -> outbox(zedId).toString().contains("Hello Zed"));

		// online, the contact receives the next message and answers into the open chat
		other = login(zed.getString("jabber_id"));
		PacketCollector inbox = other.createPacketCollector(new PacketTypeFilter(Message.class));
		send(main, "Are you there?");
		assertEquals("Are you there?", next(inbox, "Are you there?"));
		say(other, app.getJabberId(), "Yes, here");
		ListView messages = (ListView) main.findViewById(R.id.fragment_chat_lv_messages);
		Host.until("the answer in the open chat", () -> shows(messages, "Yes, here"));

		// with the chat closed a new message raises the badge and the contact's count
		main.onBackPressed();
		Host.idle(300);
		say(other, app.getJabberId(), "Still there?");
		TextView badge = (TextView) main.findViewById(R.id.actionbar_tv_chatcount);
		Host.until("the badge", () -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
		main.findViewById(R.id.actionbar_iv_chat).performClick();
		Host.idle(300);
		View row = contacts.getAdapter().getView(row(contacts, R.id.row_right_menu_tv_name, name), null, contacts);
		assertEquals("1", ((TextView) row.findViewById(R.id.row_right_menu_tv_chatCount)).getText().toString());

		// reopened, the history is all there and reading it clears the count
		tap(contacts, row(contacts, R.id.row_right_menu_tv_name, name));
		Host.idle(300);
		ListView reopened = (ListView) main.findViewById(R.id.fragment_chat_lv_messages);
		assertEquals(4, reopened.getAdapter().getCount());
		assertTrue(shows(reopened, "Hello Zed") && shows(reopened, "Still there?"));
		assertEquals(View.GONE, badge.getVisibility());
	}

	static void send(ImportActivity main, String text) {
		((EditText) main.findViewById(R.id.fragment_chat_et_message)).setText(text);
		main.findViewById(R.id.fragment_chat_bv_send).performClick();
		Host.idle(300);
	}
}
