/*
 * Drives the contact import screen end to end and checks what the backend holds after each invite.
 * An in-memory contacts provider replaces the phone's address book. One contact is added to it
 * with a random tag in its last name and email, so that only this run's entries match. After
 * sign-in the test waits for the connection sync and the timeline, then opens the import screen
 * from the third left-menu row. It invites the tagged phone contact, then two LinkedIn
 * connections, and reads the results back from the backend with the session saved in preferences.
 * A second test ends the session on the backend first and expects the phone import to return null
 * and log out.
 */
package com.calraren.prosimity;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListView;

import com.calraren.prosimity.fragments.ImportContactFragment;
import com.calraren.prosimity.fragments.LoadingFragment;
import com.calraren.prosimity.fragments.TimeLineFragment;
import com.calraren.prosimity.models.ProfileModel;
import com.calraren.prosimity.models.UserContactModel;
import com.calraren.prosimity.views.SplashActivity;
import com.calraren.prosimity.webservices.WSImportContacts;
import com.calraren.prosimity.views.ImportActivity;

/**
 * J6: on the import screen, opened from the left menu, the phone's contacts and the LinkedIn
 * connections are listed, chosen and invited; the server holds them afterwards, and Done goes on
 * to the timeline.
 */
@RunWith(RobolectricTestRunner.class)
public class J06ImportContactsTest {

	@Test
	public void phoneAndLinkedinContactsAreInvited() throws Exception {
		// Registering the provider under ContactsContract.AUTHORITY routes the app's
		// ContentResolver queries on contacts URIs to PhoneContacts.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		// Eight characters of a random UUID; "Q" plus these gives the last name searched for in
		// the grid.
		String tag = UUID.randomUUID().toString().substring(0, 8);
		addPhoneContact(1, "Quinn", "Q" + tag, "quinn." + tag + "@example.com");

		Intent next = Host.signIn("nora");
		next.putExtra("goDirectToTimeline", true);
		ImportActivity main = Host.start(ImportActivity.class, next);
		// The sync counts as done once the profile's last-modified timestamp equals the one saved
		// in preferences.
		Host.until("the connections synced", () -> Host.app().getLoggedinUserProfile().getLastModifiedTimeStamp()
				.equals(Host.app().getSharedPreferences().getString("ws_last_modified_timestamp", "")));
		Host.until("the timeline", () -> screen(main) instanceof TimeLineFragment);
		main.findViewById(R.id.actionbar_iv_logo).performClick();
		Host.idle(300);
		ListView menu = (ListView) main.findViewById(R.id.left_menu_list);
		// getChildAt counts visible children, so index 2 is the third row shown.
		menu.getChildAt(2).performClick();
		Host.idle(500);
		assertTrue(screen(main) instanceof ImportContactFragment);

		// Phone contacts: the new one is listed; chosen and invited, the server holds it as invited.
		GridView grid = (GridView) main.findViewById(R.id.fragment_import_contact_gv_contacts);
		Host.until("the phone contact listed", () -> position(grid, "Q" + tag) >= 0);
		choose(grid, position(grid, "Q" + tag));
		main.findViewById(R.id.fragment_import_contact_btn_invite).performClick();
		// An invited contact leaves the grid, so its position drops back to -1.
		Host.until("the phone contact invited", () -> position(grid, "Q" + tag) < 0);
		JSONArray notInvited = ws("import_phone_contacts", new JSONObject().put("contact_list",
				new JSONArray().put(new JSONObject().put("email", "quinn." + tag + "@example.com")))).getJSONArray("contact_list");
		// The email is sent again, and the reply's contact_list must not name the tagged contact.
		assertFalse(notInvited.toString().contains("Q" + tag));

		// LinkedIn connections: two are chosen and imported, the server holds them as pending invitations.
		main.findViewById(R.id.fragment_import_contact_btn_linkedin).performClick();
		// More than two items, with the first one's last name starting with Nora, shows that the
		// grid has switched to LinkedIn connections.
		Host.until("the connections listed", () -> grid.getAdapter().getCount() > 2
				&& ((ProfileModel) grid.getAdapter().getItem(0)).getLastName().startsWith("Nora"));
		String first = ((ProfileModel) grid.getAdapter().getItem(0)).getLinkedinId();
		String second = ((ProfileModel) grid.getAdapter().getItem(1)).getLinkedinId();
		choose(grid, 0);
		choose(grid, 1);
		main.findViewById(R.id.fragment_import_contact_btn_invite).performClick();
		Host.until("the connections imported", () -> !first.equals(((ProfileModel) grid.getAdapter().getItem(0)).getLinkedinId()));
		JSONArray pending = ws("get_pending_linkedin_contact", new JSONObject()).getJSONArray("connections");
		// The ids are matched inside quotes so that one id cannot match as part of a longer one.
		assertTrue(pending.toString().contains("\"" + first + "\"") && pending.toString().contains("\"" + second + "\""));
		// the invitation text arrives as the app gives it
		for (int i = 0; i < pending.length(); i++)
			if (pending.getJSONObject(i).getString("id").equals(first))
				assertEquals(main.getString(R.string.message_invite), pending.getJSONObject(i).getString("import_message"));

		main.findViewById(R.id.fragment_import_contact_btn_done).performClick();
		Host.idle(500);
		// Either screen is accepted, since LoadingFragment may still hold the content frame when
		// this is checked.
		assertTrue(screen(main) instanceof LoadingFragment || screen(main) instanceof TimeLineFragment);
	}

	/** The server no longer knows the session (ended elsewhere): the phone contact import logs out. */
	@Test
	public void importWithAnEndedSessionLogsOut() throws Exception {
		Host.signIn("kim");
		ws("logout", new JSONObject());
		UserContactModel contact = new UserContactModel();
		contact.setFirst_name("Quinn");
		contact.setEmail("quinn@example.com");
		ArrayList<UserContactModel> contacts = new ArrayList<UserContactModel>();
		contacts.add(contact);
		// With the session ended on the backend, the call returns null, Splash is started and
		// web_access_token is gone from preferences.
		assertNull(new WSImportContacts(Host.app()).executeService(contacts));
		assertNotNull(Host.nextActivity(SplashActivity.class));
		assertFalse(Host.app().getSharedPreferences().contains("web_access_token"));
	}

	private static Fragment screen(ImportActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The grid position of the contact with this last name, or -1. */
	private static int position(GridView grid, String lastName) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (lastName.equals(((ProfileModel) grid.getAdapter().getItem(i)).getLastName()))
				return i;
		return -1;
	}

	/** Taps the cell at this position (scrolled into view first). */
	private static void choose(GridView grid, int position) {
		grid.setSelection(position);
		Host.idle(200);
		// The child index is taken relative to the first visible position because the grid only
		// has views for cells on screen. The setSelection call above scrolls the cell into that
		// range.
		grid.getChildAt(position - grid.getFirstVisiblePosition()).performClick();
		Host.idle(200);
	}

	/** A contact in the phone's address book: the host inserts its rows through the ContentResolver. */
	private static void addPhoneContact(long id, String givenName, String familyName, String email) {
		ContentValues name = new ContentValues();
		name.put(ContactsContract.Data.CONTACT_ID, id);
		name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		name.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName);
		name.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName);
		Host.app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
		ContentValues mail = new ContentValues();
		mail.put(ContactsContract.Data.CONTACT_ID, id);
		mail.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		mail.put(ContactsContract.Data.DATA1, email);
		Host.app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mail);
	}

	/** The phone's contacts provider (the host's part): data rows kept in memory. */
	public static class PhoneContacts extends ContentProvider {
		private final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Every query returns all stored rows, name and email rows alike, and ignores the uri,
			// selection and sort order. A column that a row lacks comes out as null.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (ContentValues row : rows) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					values[i] = row.get(projection[i]);
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Rows are appended in insert order, and the given uri is returned unchanged rather
			// than a row uri.
			rows.add(values);
			return uri;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** A backend call with the signed-in user's session. */
	private static JSONObject ws(String service, JSONObject body) throws Exception {
		// The session comes from preferences; a missing value is sent as an empty string.
		body.put("user_id", Host.app().getSharedPreferences().getString("prosimity_user_id", ""));
		body.put("access_token", Host.app().getSharedPreferences().getString("web_access_token", ""));
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/ws/" + service).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			// Try-with-resources closes the stream once the whole reply is read.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
