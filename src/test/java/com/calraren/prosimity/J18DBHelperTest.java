/*
 * Checks the DBHelper behind the chat and contacts list directly, through the application's shared
 * helper, with fixed jabber ids and user ids. The message helper stores one chat line with a fixed
 * date and the current time as its timestamp; contact builds a contact named by its jabber id with
 * an email derived from it. Tests read back counts, history and contacts to pin down the matching
 * rules, such as letter case and which user owns a contact.
 */
package com.calraren.prosimity;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calraren.prosimity.database.DBHelper;
import com.calraren.prosimity.models.DBChatHistoryModel;
import com.calraren.prosimity.models.DBContactsModel;

/**
 * The local store the chat (J18) and the contacts list (J19) rest on: a conversation's history, the
 * unread counts, and the user's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class J18DBHelperTest {

	/**
	 * ME stands for user id 5, ZED for 7 and YAN for 8, matching the ids the tests give to
	 * contact.
	 */
	private static final String ME = "quinn_5", ZED = "zed_7", YAN = "yan_8";

	private DBHelper db;

	@Before
	public void setUp() {
		db = Host.app().getDbHelper();
	}

	@Test
	public void historyHoldsBothDirectionsOfOneConversationAndReadingItClearsItsCount() {
		message(ME, ZED, "hi zed", "R");
		// Zed_7 differs from ZED only in case, yet it counts as the same conversation below.
		message("Zed_7", ME, "hi quinn", "U");
		message(YAN, ME, "hi from yan", "U");
		assertEquals(2, db.getTotalCount(ME));

		// Asked as Quinn_5, the history still holds both directions with ZED, oldest first;
		// reading it marks ZED's line read, so the total drops from 2 to 1 and only YAN's unread
		// line remains.
		ArrayList<DBChatHistoryModel> history = db.getChatHistory("Quinn_5", ZED, 0, 10L);
		assertEquals(2, history.size());
		assertEquals("hi zed", history.get(0).getBody());
		assertEquals("hi quinn", history.get(1).getBody());
		assertEquals(0, db.getIndividualCount(ME, ZED));
		assertEquals(1, db.getIndividualCount(ME, YAN));
		assertEquals(1, db.getTotalCount(ME));
	}

	@Test
	public void contactsAreTheUsersOwnAndDeletingOneDropsItsHistory() {
		db.insertIntoContacts(contact(ZED, "7"), "5");
		db.insertIntoContacts(contact(YAN, "8"), "5");
		// The row for ME itself and ZED's row under user 9 are not counted as ME's contacts under
		// user 5, which leaves 2.
		db.insertIntoContacts(contact(ME, "5"), "5");
		db.insertIntoContacts(contact(ZED, "7"), "9");
		DBContactsModel yan = contact(YAN, "8");
		yan.setStatus(true);
		db.updateContact("5", yan);
		ArrayList<DBContactsModel> contacts = db.getContacts(ME, "5");
		assertEquals(2, contacts.size());
		assertTrue(contacts.get(1).getStatus());

		message(ZED, ME, "unread from zed", "U");
		message(ME, ZED, "to zed", "R");
		message(YAN, ME, "unread from yan", "U");
		// Deleting contact 7 of user 5 also drops both directions of its history and its unread
		// line, so only YAN's unread message is left in the total.
		db.deleteContactRows("5", "7");
		assertEquals(1, db.getContacts(ME, "5").size());
		assertTrue(db.getChatHistory(ME, ZED, 0, 10L).isEmpty());
		assertEquals(1, db.getTotalCount(ME));
	}

	/** A contact without an email is not stored, and the store stays usable from another thread. */
	@Test
	public void aContactWithoutEmailLeavesNoTransactionOpen() throws Exception {
		DBContactsModel noEmail = contact(ZED, "7");
		noEmail.setEmailAddress(null);
		// With a null email ZED is not stored, yet YAN stored next must still appear, giving a
		// count of 1.
		db.insertIntoContacts(noEmail, "5");
		db.insertIntoContacts(contact(YAN, "8"), "5");
		// The read runs on its own daemon thread with a 20 second limit, so a transaction left
		// open by the failed insert shows as a timeout instead of a hung test.
		FutureTask<Integer> read = new FutureTask<Integer>(() -> db.getContacts(ME, "5").size());
		Thread reader = new Thread(read);
		reader.setDaemon(true);
		reader.start();
		assertEquals(1, (int) read.get(20, TimeUnit.SECONDS));
	}

	private void message(String from, String to, String body, String status) {
		DBChatHistoryModel message = new DBChatHistoryModel();
		message.setSender(from);
		message.setReceiver(to);
		message.setBody(body);
		message.setMessageDate("01:02:2026 10:00:00.000");
		message.setStatus(status);
		message.setTimeStamp(System.currentTimeMillis());
		db.insertIntoChatHistory(message, false);
	}

	private static DBContactsModel contact(String jabberId, String userId) {
		DBContactsModel contact = new DBContactsModel();
		contact.setJabberId(jabberId);
		contact.setTargetUserId(userId);
		contact.setName(jabberId);
		contact.setPictureUrl("");
		contact.setEmailAddress(jabberId + "@example.com");
		return contact;
	}
}
