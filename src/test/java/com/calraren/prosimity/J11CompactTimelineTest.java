package com.calraren.prosimity;

import static com.calraren.prosimity.J09TimelineHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calraren.prosimity.fragments.ChatFragment;
import com.calraren.prosimity.fragments.TimeLineFragment;
import com.calraren.prosimity.fragments.TimeLineSmallFragment;
import com.calraren.prosimity.views.ImportActivity;

/**
 * J11 Compact timeline: carol opens it with a double tap on the clock, pages it, accepts and
 * rejects by swipes, goes back to the full timeline and opens a chat from it.
 */
@RunWith(RobolectricTestRunner.class)
public class J11CompactTimelineTest {

	@Test
	public void browseVoteChatAndBackToTheFullTimeline() throws Exception {
		double lat = 21.31, lng = -157.86;
		JSONObject[] eleven = new JSONObject[4];
		for (int i = 0; i < eleven.length; i++)
			eleven[i] = register("i8-j11-" + i, "Eleven" + i, lat, lng);
		JSONObject carol = member("carol", lat, lng);
		ImportActivity main = timeline("carol", lat, lng);
		TimeLineFragment t = main.timeLineFragment;
		Host.until("carol's chat connection", () -> Host.app().getConnection() != null && Host.app().getConnection().isConnected());
		t.getViewPager().setCurrentItem(indexOf(t, "Eleven1"));
		Host.idle(300);
		int start = t.getViewPager().getCurrentItem();

		View clock = main.findViewById(R.id.fragment_timeline_clock);
		doubleTap(clock);
		TimeLineSmallFragment s = small(main);
		assertTrue(s.isVisible() && t.isHidden());
		assertEquals(start, s.getViewPager().getCurrentItem());

		// paging tells the server next / previous, about the card now shown
		ShadowLog.clear();
		s.getViewPager().setCurrentItem(start + 1);
		s.getViewPager().setCurrentItem(start);
		Host.idle(500);
		assertEquals(1, sent("next " + t.usersAroundList.get(start + 1).getUserId()));
		assertEquals(1, sent("previous " + t.usersAroundList.get(start).getUserId()));

		// a swipe up accepts the centred card and asks the person for a chat subscription
		XMPPConnection elevenChat = chat(eleven[1], carol);
		List<Presence> asked = Collections.synchronizedList(new ArrayList<Presence>());
		elevenChat.addPacketListener(p -> {
			if (((Presence) p).getType() == Presence.Type.subscribe)
				asked.add((Presence) p);
		}, new PacketTypeFilter(Presence.class));
		try {
			drag(centred(s), -300);
			Host.until("the accept of Eleven1", () -> accepted(carol, eleven[1]));
			Host.until("carol asking Eleven1 to chat", () -> !asked.isEmpty());
		} finally {
			elevenChat.disconnect();
		}
		assertEquals(-1, indexOf(t, "Eleven1"));

		// the refresh a minute on sends no vote again
		advance(60 * 1000);
		Host.idle(3000);
		assertEquals(1, sent("accept "));
		assertTrue(s.isVisible());
		JSONObject rejected = new JSONObject().put("user_id", t.usersAroundList.get(s.getViewPager().getCurrentItem()).getUserId());
		drag(centred(s), 300);
		Host.until("the reject", () -> !onTimeline(carol, rejected));

		// a tap on the card: the full timeline at the same card
		String shown = t.usersAroundList.get(s.getViewPager().getCurrentItem()).getFirstName();
		tapCentred(s);
		assertTrue(t.isVisible());
		assertEquals(shown, shownName(t));

		// a short drag on the centred card opens the chat with that person
		doubleTap(clock);
		TimeLineSmallFragment again = small(main);
		String person = t.usersAroundList.get(again.getViewPager().getCurrentItem()).getUserId();
		drag(centred(again), -100);
		Host.until("the chat", () -> main.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getSimpleName()) != null);
		assertEquals(person, ((ChatFragment) main.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getSimpleName()))
				.getTargetUser().getTargetUserId());
	}

	/** A drag on the card of someone already accepted leaves the pager free, and a tap on the next card votes nothing. */
	@Test
	public void dragOnAnAcceptedCardThenATapOnTheNext() throws Exception {
		double lat = 21.31, lng = -157.86;
		JSONObject[] eleven = new JSONObject[2];
		for (int i = 0; i < eleven.length; i++)
			eleven[i] = register("i8-j11-" + i, "Eleven" + i, lat, lng);
		JSONObject carol = member("carol", lat, lng);
		post("accept_or_next", as(carol, "action_name", "accept", "targetuser_id", eleven[0].getString("user_id")));
		ImportActivity main = timeline("carol", lat, lng);
		TimeLineFragment t = main.timeLineFragment;
		t.getViewPager().setCurrentItem(indexOf(t, "Eleven0"));
		Host.idle(300);
		doubleTap(main.findViewById(R.id.fragment_timeline_clock));
		TimeLineSmallFragment s = small(main);

		drag(centred(s), -300);
		long time = SystemClock.uptimeMillis();
		assertTrue(s.getViewPager().onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 500, 0)));
		s.getViewPager().setCurrentItem(indexOf(t, "Eleven1"));
		Host.idle(300);
		tapCentred(s);
		Host.idle(2000);
		assertFalse(accepted(carol, eleven[1]));
	}

	/**
	 * The first card asks for older people and the card shown stays; a refresh whose list no
	 * longer holds the card shown (max rejected that person on his other device) shows the last.
	 */
	@Test
	public void olderPageKeepsTheCardAndARefreshWithoutItShowsTheLast() throws Exception {
		double lat = 19.72, lng = -155.08;
		for (int i = 1; i <= 13; i++)
			register(String.format("i23-j11-%02d", i), String.format("Small%02d", i), lat, lng);
		JSONObject max = member("max", lat, lng);
		ImportActivity main = timeline("max", lat, lng);
		TimeLineFragment t = main.timeLineFragment;
		doubleTap(main.findViewById(R.id.fragment_timeline_clock));
		TimeLineSmallFragment s = small(main);

		int size = t.usersAroundList.size();
		String first = t.usersAroundList.get(0).getUserId();
		s.getViewPager().setCurrentItem(0);
		Host.until("the older page", () -> t.usersAroundList.size() > size);
		Host.idle(500);
		assertEquals(first, t.usersAroundList.get(s.getViewPager().getCurrentItem()).getUserId());

		int last = t.usersAroundList.size() - 1;
		s.getViewPager().setCurrentItem(last);
		Host.idle(500);
		post("accept_or_next", as(max, "action_name", "reject", "targetuser_id", t.usersAroundList.get(last).getUserId()));
		advance(60 * 1000);
		Host.idle(3000);
		assertEquals(t.usersAroundList.size() - 1, s.getViewPager().getCurrentItem());
	}

	/** The compact timeline goes on refreshing after the app was in the background. */
	@Test
	public void refreshGoesOnAfterTheBackground() throws Exception {
		double lat = 20.89, lng = -156.47;
		register("i23-j11b-1", "Back1", lat, lng);
		member("max", lat, lng);
		ActivityController<ImportActivity> app = Robolectric.buildActivity(ImportActivity.class,
				Host.signIn("max", lat, lng, ImportActivity.class)).setup();
		ImportActivity main = app.get();
		Host.until("the people timeline", () -> main.timeLineFragment != null && main.timeLineFragment.isVisible()
				&& main.timeLineFragment.usersAroundList != null && main.timeLineFragment.getViewPager().getAdapter() != null);
		Host.idle(300);
		TimeLineFragment t = main.timeLineFragment;
		doubleTap(main.findViewById(R.id.fragment_timeline_clock));
		app.pause().stop();
		Host.idle(300);
		app.restart().resume();
		String late = "Late" + System.currentTimeMillis();
		register("i23-j11b-" + late, late, lat, lng);
		advance(60 * 1000);
		Host.until("the newcomer's card", () -> indexOf(t, late) >= 0);
	}

	private static TimeLineSmallFragment small(ImportActivity main) {
		return (TimeLineSmallFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The card in the middle of the compact pager. */
	private static View centred(TimeLineSmallFragment s) {
		ViewGroup pager = s.getViewPager();
		for (int i = 0; i < pager.getChildCount(); i++)
			if (Integer.valueOf(s.getViewPager().getCurrentItem()).equals(pager.getChildAt(i).getTag()))
				return pager.getChildAt(i);
		throw new AssertionError("no centred card");
	}

	private static void tapCentred(TimeLineSmallFragment s) {
		View card = centred(s);
		long time = SystemClock.uptimeMillis();
		shadowOf(card).getOnTouchListener().onTouch(card, MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 500, 0));
		shadowOf(card).getOnTouchListener().onTouch(card, MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 100, 500, 0));
		Host.idle(300);
	}

	/** How many WSTimelineService requests the app logged with this action and target id ("accept ": any target). */
	private static int sent(String actionAndTarget) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG"))
			if (item.msg.equals("Request TimelineService : " + actionAndTarget)
					|| actionAndTarget.endsWith(" ") && item.msg.startsWith("Request TimelineService : " + actionAndTarget))
				n++;
		return n;
	}
}
