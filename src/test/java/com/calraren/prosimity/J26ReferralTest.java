package com.calraren.prosimity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calraren.prosimity.fragments.ReferralFragment;
import com.calraren.prosimity.fragments.TimeLineFragment;
import com.calraren.prosimity.views.ImportActivity;

/**
 * J26: the referral screen, opened from the left menu, loads the member's contacts; two are
 * dragged into the slots and an introduction is sent: the member of the app is recommended, the
 * contact who is only on LinkedIn gets the typed message in the mailbox.
 */
@RunWith(RobolectricTestRunner.class)
public class J26ReferralTest {

	@Test
	public void twoContactsAreIntroduced() throws Exception {
		ImportActivity main = referralScreen("vic");
		ReferralFragment referral = (ReferralFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		GridView grid = (GridView) main.findViewById(R.id.fragment_referral_gv_contacts);
		// Friend Vic1 is only on LinkedIn; Carol, a member of the app, comes last
		drag(grid.getChildAt(0), referral, null, main.findViewById(R.id.fragment_referral_ll_left));
		drag(grid.getChildAt(2), referral, null, main.findViewById(R.id.fragment_referral_ll_right));
		String names = ((TextView) main.findViewById(R.id.fragment_referral_tv_names)).getText().toString();
		assertEquals("Friend Vic1 and Carol Chen Introduction", names);

		((EditText) main.findViewById(R.id.fragment_referral_et_message)).setText("Meet each other");
		int sent = introductions().size();
		main.findViewById(R.id.fragment_referral_iv_refer_round).performClick();
		Host.until("the introduction sent", () -> introductions().size() > sent);
		JSONArray users = introductions().get(sent).getJSONArray("users_list");
		assertEquals(1, users.length());
		assertEquals("carol", users.getJSONObject(0).getString("Linkedin_Id"));
		assertFalse(users.getJSONObject(0).getString("User_Id").isEmpty());
		Host.until("the message in Vic1's mailbox", () -> inMailbox("vic1", "Meet each other"));
	}

	/** A contact dragged out of one slot onto the other takes its own name along. */
	@Test
	public void aContactMovesFromSlotToSlot() throws Exception {
		ImportActivity main = referralScreen("vic");
		ReferralFragment referral = (ReferralFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		GridView grid = (GridView) main.findViewById(R.id.fragment_referral_gv_contacts);
		View left = main.findViewById(R.id.fragment_referral_ll_left);
		View right = main.findViewById(R.id.fragment_referral_ll_right);

		drag(grid.getChildAt(0), referral, null, left);
		drag(grid.getChildAt(1), referral, null, right);
		drag(main.findViewById(R.id.fragment_referral_iv_drop_left), referral, left, right);
		String names = ((TextView) main.findViewById(R.id.fragment_referral_tv_names)).getText().toString();
		assertEquals("First contact and Friend Vic1 Introduction", names);
	}

	/** A drag released over a view that takes no drop, such as the toolbar, leaves the screen shown. */
	@Test
	public void aDragReleasedOffTheSlotsLeavesTheScreenShown() throws Exception {
		ImportActivity main = referralScreen("vic");
		ReferralFragment referral = (ReferralFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		GridView grid = (GridView) main.findViewById(R.id.fragment_referral_gv_contacts);
		View image = grid.getChildAt(0).findViewById(R.id.cell_rounded_image);
		DragEvent ended = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setLocalState(image).setResult(false).build();
		View left = main.findViewById(R.id.fragment_referral_ll_left);
		referral.onDrag(referral.getView(), ended);
		referral.onDrag(left, ended);
		assertEquals(View.VISIBLE, referral.getView().getVisibility());
		assertEquals(View.VISIBLE, left.getVisibility());
	}

	/** Refer pressed with no network can be pressed again once the network is back. */
	@Test
	public void referWithoutNetworkCanBePressedAgain() throws Exception {
		ImportActivity main = referralScreen("vic");
		ReferralFragment referral = (ReferralFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		GridView grid = (GridView) main.findViewById(R.id.fragment_referral_gv_contacts);
		drag(grid.getChildAt(0), referral, null, main.findViewById(R.id.fragment_referral_ll_left));
		drag(grid.getChildAt(1), referral, null, main.findViewById(R.id.fragment_referral_ll_right));
		((EditText) main.findViewById(R.id.fragment_referral_et_message)).setText("Meet each other");
		ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		View refer = main.findViewById(R.id.fragment_referral_iv_refer_round);
		refer.performClick();
		Host.idle(1000);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		assertTrue(refer.isEnabled() && refer.isClickable());
	}

	/** An introduction the message service refuses keeps both contacts and the message. */
	@Test
	public void aRefusedIntroductionKeepsTheSlots() throws Exception {
		// pia may send no LinkedIn message today (mailbox_daily_limit 0); her contacts are only on LinkedIn
		ImportActivity main = referralScreen("pia");
		ReferralFragment referral = (ReferralFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		GridView grid = (GridView) main.findViewById(R.id.fragment_referral_gv_contacts);
		drag(grid.getChildAt(0), referral, null, main.findViewById(R.id.fragment_referral_ll_left));
		drag(grid.getChildAt(1), referral, null, main.findViewById(R.id.fragment_referral_ll_right));
		TextView names = (TextView) main.findViewById(R.id.fragment_referral_tv_names);
		String before = names.getText().toString();
		EditText message = (EditText) main.findViewById(R.id.fragment_referral_et_message);
		message.setText("Meet each other");
		ShadowAlertDialog.reset();
		main.findViewById(R.id.fragment_referral_iv_refer_round).performClick();
		Host.until("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		Host.idle(2000);
		assertEquals(before, names.getText().toString());
		assertEquals("Meet each other", message.getText().toString());
		assertEquals("Throttle limit for calls to this resource is reached.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** vic's introduction loses its connection before LinkedIn answers: vic is told, and the slots stay. */
	@Test
	public void anIntroductionCutOffOnTheWayKeepsTheSlots() throws Exception {
		ImportActivity main = referralScreen("vic");
		ReferralFragment referral = (ReferralFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		GridView grid = (GridView) main.findViewById(R.id.fragment_referral_gv_contacts);
		// Friend Vic1 is only on LinkedIn
		drag(grid.getChildAt(0), referral, null, main.findViewById(R.id.fragment_referral_ll_left));
		drag(grid.getChildAt(1), referral, null, main.findViewById(R.id.fragment_referral_ll_right));
		TextView names = (TextView) main.findViewById(R.id.fragment_referral_tv_names);
		String before = names.getText().toString();
		((EditText) main.findViewById(R.id.fragment_referral_et_message)).setText("Meet each other");
		new URL("http://localhost:8765/linkedin/admin/cut?member=vic").openStream().close();
		ShadowAlertDialog.reset();
		main.findViewById(R.id.fragment_referral_iv_refer_round).performClick();
		Host.until("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		Host.idle(2000);
		assertEquals(before, names.getText().toString());
		assertEquals(main.getString(R.string.try_after_sometime),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * The member signs in, the connections reach the server, and the left menu's Introductions row opens
	 * the referral screen with the contacts loaded.
	 */
	private static ImportActivity referralScreen(String member) {
		Intent next = Host.signIn(member);
		next.putExtra("goDirectToTimeline", true);
		ImportActivity main = Host.start(ImportActivity.class, next);
		Host.until("the connections synced", () -> Host.app().getLoggedinUserProfile().getLastModifiedTimeStamp()
				.equals(Host.app().getSharedPreferences().getString("ws_last_modified_timestamp", "")));
		Host.until("the timeline", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TimeLineFragment);
		ListView menu = (ListView) main.findViewById(R.id.left_menu_list);
		menu.getAdapter().getView(5, null, menu).performClick();
		Host.idle(300);
		GridView grid = (GridView) main.findViewById(R.id.fragment_referral_gv_contacts);
		Host.until("the contacts loaded", () -> grid.getChildCount() > 2);
		return main;
	}

	/**
	 * The drag framework's part: the finger goes down on the view (a grid cell or a slot image),
	 * leaves the slot it started in, if any, and the drop lands on the target slot.
	 */
	private static void drag(View from, ReferralFragment referral, View source, View target) {
		View image = from.findViewById(R.id.cell_rounded_image) != null ? from.findViewById(R.id.cell_rounded_image) : from;
		long now = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		if (source != null)
			referral.onDrag(source, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_EXITED).setLocalState(image).build());
		referral.onDrag(target, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(image).build());
		Host.idle(100);
	}

	/** Whether the stand-in LinkedIn's mailbox holds a message from vic to that contact alone. */
	private static boolean inMailbox(String to, String body) {
		try (InputStream in = new URL("http://localhost:8765/linkedin/mailbox").openStream()) {
			JSONArray all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("messages");
			for (int i = 0; i < all.length(); i++) {
				JSONObject m = all.getJSONObject(i);
				if (m.getString("from").equals("vic") && m.getJSONArray("to").toString().equals("[\"" + to + "\"]")
						&& m.getString("body").equals(body))
					return true;
			}
			return false;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The introductions the server holds from the signed-in user. */
	private static List<JSONObject> introductions() {
		try (InputStream in = new URL("http://localhost:8765/admin/recommendations").openStream()) {
			JSONArray all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("recommendations");
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (int i = 0; i < all.length(); i++)
				if (all.getJSONObject(i).getString("from_user_id")
						.equals(Host.app().getSharedPreferences().getString("prosimity_user_id", "")))
					mine.add(all.getJSONObject(i));
			return mine;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
