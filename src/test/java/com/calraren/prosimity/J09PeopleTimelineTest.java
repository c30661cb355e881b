package com.calraren.prosimity;

import static com.calraren.prosimity.J09TimelineHost.*;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.KeyEvent;
import android.widget.TextView;

import com.calraren.prosimity.common.MySeekBar;
import com.calraren.prosimity.fragments.TimeLineFragment;
import com.calraren.prosimity.views.ImportActivity;

/**
 * J9 People timeline, erin with other users of the stand-in near her (each test at a place of its
 * own, far from the others).
 */
@RunWith(RobolectricTestRunner.class)
public class J09PeopleTimelineTest {

	@Test
	public void cardsOfThePeopleAroundBrowseAndRefresh() throws Exception {
		double lat = 64.84, lng = -147.72;
		for (int i = 1; i <= 3; i++)
			register("i8-j9-" + i, "Nine" + i, lat, lng);
		JSONObject erin = member("erin", lat, lng);
		ImportActivity main = timeline("erin", lat, lng);
		TimeLineFragment t = main.timeLineFragment;
		int now = t.getViewPager().getCurrentItem();
		assertTrue(indexOf(t, "Nine1") >= 0 && indexOf(t, "Nine3") >= 0);
		assertEquals(t.usersAroundList.get(now).getFirstName(), shownName(t));

		// the seek bar moves the cards; a tap on the clock goes back to now
		MySeekBar seekBar = (MySeekBar) main.findViewById(R.id.fragment_timeline_skBarTime);
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		Host.idle(300);
		assertEquals(now - 1, t.getViewPager().getCurrentItem());
		tap(main.findViewById(R.id.fragment_timeline_clock));
		Host.until("back to now", () -> t.getViewPager().getCurrentItem() == now);

		// the refresh five minutes on (the tap on the clock restarted the polling) uploads where
		// erin is now and shows who came meanwhile
		register("i8-j9-late", "Late", lat, lng);
		double there = -40 - Math.random() * 20, thereLng = Math.random() * 100;
		Host.fix(there, thereLng);
		advance(5 * 60 * 1000);
		Host.until("the newcomer's card", () -> indexOf(t, "Late") >= 0);
		JSONObject witness = register("i8-j9-witness", "Witness", there, thereLng);
		Host.until("erin's new place at the stand-in", () -> onTimeline(witness, erin));
	}

	/**
	 * Ten people met are shown first with the ten people going to erin's upcoming event after them;
	 * the first card asks for older people and the last for more of the upcoming ones, and the card
	 * on screen stays the same while the list grows at either end.
	 */
	@Test
	public void olderAndNewerPagesAtTheEnds() throws Exception {
		double lat = 61.22, lng = -149.90;
		for (int i = 1; i <= 12; i++)
			register(String.format("i8-j9p-%02d", i), String.format("Past%02d", i), lat, lng);
		JSONObject erin = member("erin", lat, lng);
		JSONObject event = post("geteventsService", as(erin, "event_radius", "55")).getJSONArray("future_intersection")
				.getJSONObject(0);
		String eventId = event.getString("event_id");
		JSONObject[] going = new JSONObject[12];
		going[0] = erin;
		for (int i = 1; i < going.length; i++)
			going[i] = register(String.format("i8-j9f-%02d", i), String.format("Future%02d", i), -75, 0);
		try {
			for (JSONObject user : going)
				post("checkin_event", as(user, "event_id", eventId));
			ImportActivity main = timeline("erin", lat, lng);
			TimeLineFragment t = main.timeLineFragment;
			assertEquals(9, t.getViewPager().getCurrentItem());
			assertTrue(t.usersAroundList.get(10).isFuture());

			int size = t.usersAroundList.size();
			String first = t.usersAroundList.get(0).getFirstName();
			t.getViewPager().setCurrentItem(0);
			Host.until("the older page", () -> t.usersAroundList.size() > size);
			Host.idle(300);
			int added = t.usersAroundList.size() - size;
			assertEquals(added, t.getViewPager().getCurrentItem());
			assertEquals(first, shownName(t));

			int grown = t.usersAroundList.size();
			String last = t.usersAroundList.get(grown - 1).getFirstName();
			t.getViewPager().setCurrentItem(grown - 1);
			Host.until("the newer page", () -> t.usersAroundList.size() > grown);
			Host.idle(300);
			assertEquals(grown - 1, t.getViewPager().getCurrentItem());
			assertEquals(last, shownName(t));
			TextView eventLine = (TextView) card(t, grown - 1).findViewById(R.id.item_view_tv_event_name);
			assertEquals("Going to\n" + event.getString("event_title"), eventLine.getText().toString());
		} finally {
			for (JSONObject user : going)
				post("un_checkin_event", as(user, "event_id", eventId));
		}
	}
}
