package com.calraren.prosimity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import com.calraren.prosimity.services.PendingLinkedinImportsService;
import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.views.SplashActivity;

/**
 * J8: the main screen fetches the pending LinkedIn invitations (GetPendingImportsTask), and
 * PendingLinkedinImportsService sends each through the LinkedIn mailbox and reports it sent
 * (WSSendLinkedinImportStatus). A refusal (403) makes the next fetch wait a day; an expired
 * LinkedIn token (401) logs the user out.
 */
@RunWith(RobolectricTestRunner.class)
public class J08PendingImportsTest {

	@Test
	public void pendingInvitationsGoThroughTheMailbox() throws Exception {
		Intent next = Host.signIn("nora");
		JSONArray invited = importConnections(next, 2);
		assertEquals(2, invited.length());

		runService(startMainScreen(next));
		String first = invited.getJSONObject(0).getString("id"), second = invited.getJSONObject(1).getString("id");
		Host.until("both invitations sent", () -> !pendingIds().contains(first) && !pendingIds().contains(second));
		String mailbox = http("GET", "http://localhost:8765/linkedin/mailbox", null);
		assertTrue(mailbox.contains("\"to\":[\"" + first + "\"]"));
		assertTrue(mailbox.contains("\"to\":[\"" + second + "\"]"));
	}

	/** Pia's mailbox is refused (403): the refusal is remembered and the fetch waits a day. */
	@Test
	public void refusedInvitationsWaitADay() throws Exception {
		Intent next = Host.signIn("pia");
		importConnections(next, 1);
		runService(startMainScreen(next));
		Host.until("the refusal remembered", () -> !lastImport().isEmpty());
		assertTrue(System.currentTimeMillis() - Long.parseLong(lastImport()) < 60000);
		assertFalse(pendingIds().isEmpty());

		shadowOf(Host.app()).clearStartedServices();
		Host.start(ImportActivity.class, next);
		Host.idle(3000);
		Intent service;
		while ((service = shadowOf(Host.app()).getNextStartedService()) != null)
			assertNotEquals(PendingLinkedinImportsService.class.getName(), service.getComponent().getClassName());

		// A day later
		Host.app().savePreferences("last_import_linkedin_timestamp",
				"" + (Long.parseLong(lastImport()) - 25 * 60 * 60 * 1000L));
		assertNotNull(startMainScreen(next));
	}

	/** Nora's mailbox call loses its connection before LinkedIn answers: that invitation stays pending. */
	@Test
	public void anInvitationCutOffOnTheWayStaysPending() throws Exception {
		Intent next = Host.signIn("nora");
		importConnections(next, 1);
		Intent service = startMainScreen(next);
		http("POST", "http://localhost:8765/linkedin/admin/cut?member=nora", "");
		runService(service);
		Host.idle(3000);
		assertNotEquals("[]", pendingIds());
	}

	@Test
	public void expiredLinkedinTokenLogsOut() throws Exception {
		Intent next = Host.signIn("pia");
		importConnections(next, 1);
		Intent service = startMainScreen(next);
		http("POST", "http://localhost:8765/linkedin/admin/revoke?member=pia", "");
		shadowOf(Host.app()).clearNextStartedActivities();
		runService(service);
		Host.nextActivity(SplashActivity.class);
		assertEquals("", Host.app().getSharedPreferences().getString("web_access_token", ""));
	}

	/** Starts the main screen and returns the PendingLinkedinImportsService start it leads to. */
	private static Intent startMainScreen(Intent next) {
		shadowOf(Host.app()).clearStartedServices();
		Host.start(ImportActivity.class, next);
		return Host.nextService(PendingLinkedinImportsService.class);
	}

	private static void runService(Intent intent) {
		Robolectric.buildService(PendingLinkedinImportsService.class, intent).create().startCommand(0, 1);
	}

	private static String lastImport() {
		return Host.app().getSharedPreferences().getString("last_import_linkedin_timestamp", "");
	}

	/**
	 * Once the main screen has sent the member's connections to the server, the member chooses n
	 * not invited yet on the import screen (WSImportLinkedinContact's request, sent here); returns
	 * them.
	 */
	private static JSONArray importConnections(Intent next, int n) throws Exception {
		Host.start(ImportActivity.class, next);
		Host.until("the connections synced", () -> Host.app().getLoggedinUserProfile().getLastModifiedTimeStamp()
				.equals(Host.app().getSharedPreferences().getString("ws_last_modified_timestamp", "")));
		JSONArray chosen = ws("get_filtered_linkedin_contact", new JSONObject().put("start", 0).put("count", n))
				.getJSONArray("contact_list");
		JSONArray values = new JSONArray();
		for (int i = 0; i < chosen.length(); i++)
			values.put(new JSONObject().put("linkedinId", chosen.getJSONObject(i).getString("id"))
					.put("firstName", chosen.getJSONObject(i).getString("firstName"))
					.put("lastName", chosen.getJSONObject(i).getString("lastName")));
		ws("import_linkedin_contact", new JSONObject().put("connections", new JSONObject().put("values", values))
				.put("import_message", "Join me on PROsimity").put("import_subject", "Invitation"));
		return chosen;
	}

	private static String pendingIds() {
		try {
			return ws("get_pending_linkedin_contact", new JSONObject()).getJSONArray("connections").toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A backend call with the signed-in user's session. */
	private static JSONObject ws(String service, JSONObject body) throws Exception {
		body.put("user_id", Host.app().getSharedPreferences().getString("prosimity_user_id", ""));
		body.put("access_token", Host.app().getSharedPreferences().getString("web_access_token", ""));
		return new JSONObject(http("POST", "http://localhost:8765/ws/" + service, body.toString()));
	}

	private static String http(String method, String url, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
