package com.calraren.prosimity;

import static org.junit.Assert.*;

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

import android.content.Intent;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.calraren.prosimity.fragments.ReferralFragment;
import com.calraren.prosimity.fragments.TimeLineFragment;
import com.calraren.prosimity.views.ImportActivity;

/**
 * J26: the referral screen, shown in the main screen, loads the member's contacts; two are
 * dragged into the slots and an introduction is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class J26ReferralTest {

	@Test
	public void twoContactsAreIntroduced() throws Exception {
		Intent next = Host.signIn("nora");
		next.putExtra("goDirectToTimeline", true);
		ImportActivity main = Host.start(ImportActivity.class, next);
		Host.until("the timeline", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TimeLineFragment);
		ReferralFragment referral = new ReferralFragment();
		main.setContainerView(referral);
		Host.idle(300);
		GridView grid = (GridView) main.findViewById(R.id.fragment_referral_gv_contacts);
		Host.until("the contacts loaded", () -> grid.getChildCount() > 1);

		drag(grid.getChildAt(0), referral, null, main.findViewById(R.id.fragment_referral_ll_left));
		drag(grid.getChildAt(1), referral, null, main.findViewById(R.id.fragment_referral_ll_right));
		String names = ((TextView) main.findViewById(R.id.fragment_referral_tv_names)).getText().toString();
		assertEquals("Friend Nora1 and Friend Nora2 Introduction", names);

		((EditText) main.findViewById(R.id.fragment_referral_et_message)).setText("Meet each other");
		int sent = introductions().size();
		main.findViewById(R.id.fragment_referral_iv_refer_round).performClick();
		Host.until("the introduction sent", () -> introductions().size() > sent);
		JSONArray users = introductions().get(sent).getJSONArray("users_list");
		assertEquals("nora1", users.getJSONObject(0).getString("Linkedin_Id"));
		assertEquals("nora2", users.getJSONObject(1).getString("Linkedin_Id"));
	}

	/** A contact dragged out of one slot onto the other takes its own name along. */
	@Test
	public void aContactMovesFromSlotToSlot() throws Exception {
		Intent next = Host.signIn("nora");
		next.putExtra("goDirectToTimeline", true);
		ImportActivity main = Host.start(ImportActivity.class, next);
		Host.until("the timeline", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TimeLineFragment);
		ReferralFragment referral = new ReferralFragment();
		main.setContainerView(referral);
		Host.idle(300);
		GridView grid = (GridView) main.findViewById(R.id.fragment_referral_gv_contacts);
		Host.until("the contacts loaded", () -> grid.getChildCount() > 1);
		View left = main.findViewById(R.id.fragment_referral_ll_left);
		View right = main.findViewById(R.id.fragment_referral_ll_right);

		drag(grid.getChildAt(0), referral, null, left);
		drag(grid.getChildAt(1), referral, null, right);
		drag(main.findViewById(R.id.fragment_referral_iv_drop_left), referral, left, right);
		String names = ((TextView) main.findViewById(R.id.fragment_referral_tv_names)).getText().toString();
		assertEquals("First contact and Friend Nora1 Introduction", names);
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
