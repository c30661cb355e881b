package com.calraren.prosimity;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.AsyncTask;

import com.calraren.prosimity.views.ImportActivity;

/**
 * J7: after the member changed the LinkedIn profile, the main screen sends its picture, the
 * profile and every page of connections to the server and saves the profile's timestamp.
 */
@RunWith(RobolectricTestRunner.class)
public class J07LinkedinSyncTest {

	@Test
	public void changedProfileReachesTheServer() throws Exception {
		String changed = profileChanged("nora");
		Intent next = Host.signIn("nora");
		Host.start(ImportActivity.class, next);
		Host.until("the timestamp saved", () -> changed.equals(
				Host.app().getSharedPreferences().getString("ws_last_modified_timestamp", "")));

		String me = Host.app().getSharedPreferences().getString("prosimity_user_id", "");
		assertTrue(ws("get_detail_profile", new JSONObject().put("targetuser_id", me))
				.getString("profile_pic").endsWith("/nora-original.jpg"));
		assertEquals(200, connectionsOnServer());
	}

	/** Oscar has 501 connections: a page of 500 and a page of 1. */
	@Test
	public void everyPageOfConnectionsReachesTheServer() throws Exception {
		String changed = profileChanged("oscar");
		Host.start(ImportActivity.class, Host.signIn("oscar"));
		Host.until("the timestamp saved", () -> changed.equals(
				Host.app().getSharedPreferences().getString("ws_last_modified_timestamp", "")));

		assertEquals(501, connectionsOnServer());
	}

	/**
	 * The member's LinkedIn token expires just as the connections are fetched: the screen says not
	 * all contacts are loaded and keeps the sync to do for the next start.
	 */
	@Test
	public void failedConnectionsAreNotMarkedSynced() throws Exception {
		String changed = profileChanged("oscar");
		Intent next = Host.signIn("oscar");
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			if (Arrays.stream(new Throwable().getStackTrace()).anyMatch(e -> e.getMethodName().equals("getConnections")))
				try {
					http("POST", "http://localhost:8765/linkedin/admin/revoke?member=oscar", "");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
		});
		try {
			Host.start(ImportActivity.class, next);
			Host.until("the warning", () -> "All contacts are not loaded yet.".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		assertNotEquals(changed, Host.app().getSharedPreferences().getString("ws_last_modified_timestamp", ""));
	}

	/** The connections the server holds: the ones not invited plus the ones invited. */
	private static int connectionsOnServer() throws Exception {
		return ws("get_filtered_linkedin_contact", new JSONObject().put("start", 0).put("count", 1)).getInt("Total")
				+ ws("get_imported_contact", new JSONObject()).getJSONArray("contact_list").length();
	}

	/** The member edits the profile on LinkedIn; returns its new lastModifiedTimestamp. */
	private static String profileChanged(String member) throws Exception {
		Host.app();
		return new JSONObject(http("POST", "http://localhost:8765/linkedin/admin/profile_changed?member=" + member, ""))
				.getString("lastModifiedTimestamp");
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
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
