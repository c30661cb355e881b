package com.calraren.prosimity;

import static com.calraren.prosimity.J09TimelineHost.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.calraren.prosimity.fragments.ConnectionFragment;
import com.calraren.prosimity.fragments.DetailProfileFragment;
import com.calraren.prosimity.fragments.TimeLineFragment;
import com.calraren.prosimity.models.DBContactsModel;
import com.calraren.prosimity.views.ImportActivity;

/**
 * J10 Accept / reject a person: grace on her people timeline, the others as their apps would
 * answer at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class J10AcceptRejectTest {

	@Test
	public void mutualAcceptOpensTheConnectionScreenAndMakesContacts() throws Exception {
		double lat = 58.30, lng = -134.42;
		JSONObject frank = member("frank", lat, lng);
		JSONObject grace = member("grace", lat, lng);
		post("remove_contact_service", as(grace, "target_userid", frank.getString("user_id")));
		post("accept_or_next", as(frank, "action_name", "accept", "targetuser_id", grace.getString("user_id")));
		ImportActivity main = timeline("grace", lat, lng);
		TimeLineFragment t = main.timeLineFragment;
		t.getViewPager().setCurrentItem(indexOf(t, "Frank"));
		Host.idle(300);

		main.findViewById(R.id.fragment_timeline_iv_accept).performClick();
		advance(1000);
		Host.until("the connection screen", () -> connection(main) != null && connection(main).isVisible());
		assertEquals(main.getString(R.string.connection_string, "You", "Frank"),
				((TextView) main.findViewById(R.id.fragment_connection_tv)).getText().toString());
		assertTrue(post("get_contact_users", as(frank)).toString().contains("\"target_userid\":\"" + grace.getString("user_id") + "\""));
		Host.until("frank among grace's contacts", () -> {
			for (DBContactsModel contact : Host.app().getDbHelper().getContacts(Host.app().getJabberId(), Host.app().getProsimityUserId()))
				if (contact.getTargetUserId().equals(frank.optString("user_id")))
					return true;
			return false;
		});
	}

	/**
	 * From the action bar of a profile, by swipe and by button, each vote goes to the person whose
	 * card or profile is shown and takes exactly that card away. The accept also asks the person
	 * for a chat subscription, at the jabber id whose first name has no spaces.
	 */
	@Test
	public void eachVoteActsOnTheCardShown() throws Exception {
		double lat = 57.05, lng = -135.33;
		JSONObject mary = register("i8-j10-mary", "Mary Ann", lat, lng);
		JSONObject[] others = new JSONObject[3];
		for (int i = 0; i < others.length; i++)
			others[i] = register("i8-j10-" + i, "Ten" + i, lat, lng);
		JSONObject grace = member("grace", lat, lng);
		XMPPConnection maryChat = chat(mary, grace);
		List<Presence> asked = Collections.synchronizedList(new ArrayList<Presence>());
		maryChat.addPacketListener(p -> {
			if (((Presence) p).getType() == Presence.Type.subscribe)
				asked.add((Presence) p);
		}, new PacketTypeFilter(Presence.class));
		try {
			ImportActivity main = timeline("grace", lat, lng);
			TimeLineFragment t = main.timeLineFragment;

			// the action bar of Mary Ann's profile
			int size = t.usersAroundList.size();
			t.getViewPager().setCurrentItem(indexOf(t, "Mary Ann"));
			Host.idle(300);
			tapCard(t);
			Host.until("Mary Ann's profile", () -> detail(main) != null && detail(main).isVisible()
					&& main.findViewById(R.id.activity_base_iv_accept).isShown());
			main.findViewById(R.id.activity_base_iv_accept).performClick();
			Host.until("the vote for Mary Ann", () -> accepted(grace, mary));
			assertFalse(accepted(grace, others[0]) || accepted(grace, others[1]) || accepted(grace, others[2]));
			assertEquals(size - 1, t.usersAroundList.size());
			assertEquals(-1, indexOf(t, "Mary Ann"));
			Host.until("grace asking Mary Ann to chat", () -> !asked.isEmpty());

			// a swipe down and the reject button
			for (int i = 0; i < 2; i++) {
				int before = t.usersAroundList.size();
				t.getViewPager().setCurrentItem(indexOf(t, "Ten" + i));
				Host.idle(300);
				if (i == 0)
					drag(card(t, t.getViewPager().getCurrentItem()), 300);
				else
					main.findViewById(R.id.fragment_timeline_iv_reject).performClick();
				advance(1000);
				JSONObject rejected = others[i];
				Host.until("Ten" + i + " rejected", () -> !onTimeline(grace, rejected));
				Host.idle(500);
				assertEquals(before - 1, t.usersAroundList.size());
				assertEquals(-1, indexOf(t, "Ten" + i));
			}
			assertTrue(onTimeline(grace, others[2]));
		} finally {
			maryChat.disconnect();
		}
	}

	/**
	 * Button votes follow the card shown: after the accept of the card at index 1 the reject goes
	 * to the card then shown, and an accept followed at once by a move to the next card still
	 * accepts and takes away the accepted card, not the next one.
	 */
	@Test
	public void buttonVotesFollowTheCardShown() throws Exception {
		double lat = 55.34, lng = -131.64;
		for (int i = 0; i < 7; i++)
			register("i23-j10-" + i, "Vote" + i, lat, lng);
		JSONObject kim = member("kim", lat, lng);
		ImportActivity main = timeline("kim", lat, lng);
		TimeLineFragment t = main.timeLineFragment;

		t.getViewPager().setCurrentItem(1);
		Host.idle(300);
		JSONObject first = user(t, 1), then = user(t, 0);
		main.findViewById(R.id.fragment_timeline_iv_accept).performClick();
		advance(1000);
		Host.until("the accept", () -> accepted(kim, first) && shown(t).equals(then.optString("user_id")));
		settle(main);
		main.findViewById(R.id.fragment_timeline_iv_reject).performClick();
		advance(1000);
		Host.until("the reject", () -> rejected(kim, then) || !accepted(kim, first));
		assertTrue(accepted(kim, first));
		Host.until("the rejected card away", () -> !shown(t).equals(then.optString("user_id")));
		settle(main);

		t.getViewPager().setCurrentItem(2);
		Host.idle(300);
		JSONObject accepted = user(t, 2);
		String next = t.usersAroundList.get(3).getUserId();
		int size = t.usersAroundList.size();
		main.findViewById(R.id.fragment_timeline_iv_accept).performClick();
		advance(600);
		t.getViewPager().setCurrentItem(3);
		Host.until("the accepted card away", () -> accepted(kim, accepted) && t.usersAroundList.size() < size);
		assertEquals(next, t.usersAroundList.get(2).getUserId());
	}

	private static JSONObject user(TimeLineFragment t, int position) throws Exception {
		return new JSONObject().put("user_id", t.usersAroundList.get(position).getUserId());
	}

	private static String shown(TimeLineFragment t) {
		return t.usersAroundList.get(t.getViewPager().getCurrentItem()).getUserId();
	}

	/** Waits while the timeline loads a page (its progress bar shows). */
	private static void settle(ImportActivity main) {
		Host.idle(500);
		Host.until("the timeline", () -> main.findViewById(R.id.fragment_timeline_pb).getVisibility() != View.VISIBLE);
	}

	/** True when target is on no page of voter's people timeline. */
	private static boolean rejected(JSONObject voter, JSONObject target) {
		for (int start = 0;; start += 10) {
			JSONArray users = post("getpeopleService", as(voter, "should_update", "false", "start", String.valueOf(start)))
					.optJSONArray("users");
			if (users.length() == 0)
				return true;
			if (users.toString().contains("\"user_id\":\"" + target.optString("user_id") + "\""))
				return false;
		}
	}

	private static Fragment connection(ImportActivity main) {
		return main.getSupportFragmentManager().findFragmentByTag(ConnectionFragment.class.getSimpleName());
	}

	private static Fragment detail(ImportActivity main) {
		return main.getSupportFragmentManager().findFragmentByTag(DetailProfileFragment.class.getSimpleName());
	}
}
