package com.calraren.prosimity;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.calraren.prosimity.fragments.ImportContactFragment;
import com.calraren.prosimity.fragments.LocationLimitFragment;
import com.calraren.prosimity.views.NewImportActivity;

/**
 * J28: NewImportActivity, which the app starts after a sign-in where it is not active yet, shows the
 * location-limit screen, from which the import screen opens and returns; meanwhile it sends the
 * changed LinkedIn profile and connections to the server and saves the timestamp.
 */
@RunWith(RobolectricTestRunner.class)
public class J28NewImportActivityTest {

	/** Austin, TX: a region where the app is not active. */
	private static final double LAT = 30.2672, LNG = -97.7431;

	@Test
	public void startedItShowsTheLocationLimitAndSyncs() throws Exception {
		Host.app();
		String changed = new JSONObject(http("http://localhost:8765/linkedin/admin/profile_changed?member=pia"))
				.getString("lastModifiedTimestamp");
		Intent next = Host.signIn("pia", LAT, LNG, NewImportActivity.class);
		assertFalse(Host.app().getSharedPreferences().getBoolean("is_location_active", true));

		NewImportActivity main = Host.start(NewImportActivity.class, next);
		Host.until("the timestamp saved", () -> changed.equals(
				Host.app().getSharedPreferences().getString("ws_last_modified_timestamp", "")));
		assertTrue(screen(main) instanceof LocationLimitFragment);

		main.findViewById(R.id.fragment_location_limit_btn_import).performClick();
		Host.idle(500);
		assertTrue(screen(main) instanceof ImportContactFragment);
		main.findViewById(R.id.fragment_import_contact_btn_done).performClick();
		Host.idle(500);
		assertTrue(screen(main) instanceof LocationLimitFragment);
		assertFalse(screen(main).isHidden());
	}

	/** A chat notification that names no jabber id opens the screen without a chat. */
	@Test
	public void chatNotificationWithoutJabberId() {
		Host.signIn("pia");
		NewImportActivity main = Host.start(NewImportActivity.class, new Intent(Host.app(), NewImportActivity.class)
				.putExtra("notiType", 2).putExtra("noti_user_name", "Pia Park"));
		Host.idle(1000);
		assertFalse(main.isFinishing());
		assertNull(screen(main));
	}

	private static Fragment screen(NewImportActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static String http(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(new byte[0]);
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
