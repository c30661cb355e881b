/*
 * Robolectric tests that drive dave's events timeline in ImportActivity and check each outcome
 * against the server, reached through the post and as helpers of J09TimelineHost. Every test gets
 * its fragment from events(), which first clears any earlier answer to events 1 to 3, then opens
 * the people timeline, flips the action-bar switch and waits for a pager with at least two cards.
 * The tests then act on cards with drag, swipe or the reject button. They read the result back
 * through get_event_detail or geteventsService rather than from the views alone.
 */
package com.calraren.prosimity;

import static com.calraren.prosimity.J09TimelineHost.*;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calraren.prosimity.fragments.EventDetailFragment;
import com.calraren.prosimity.fragments.EventsTimelineFragment;
import com.calraren.prosimity.fragments.MainEventTimelineFragment;
import com.calraren.prosimity.fragments.SettingsFragment;
import com.calraren.prosimity.fragments.TimeLineFragment;
import com.calraren.prosimity.views.ImportActivity;

/**
 * J12 Events timeline: dave in San Francisco switches to the events around him and answers them;
 * frank, elsewhere, is going to the Startup Pitch Night.
 */
@RunWith(RobolectricTestRunner.class)
public class J12EventsTimelineTest {

	@Test
	public void rsvpUndoAndSeeWhoIsGoing() throws Exception {
		JSONObject dave = member("dave", Host.LAT, Host.LNG);
		JSONObject frank = member("frank", 47.61, -122.33);
		EventsTimelineFragment events = events(dave);
		ImportActivity main = (ImportActivity) events.getActivity();
		int pitch = indexOfEvent(events, "Startup Pitch Night");
		String eventId = events.usersAroundList.get(pitch).getEventId();
		// Frank RSVPs on the server before the attendees' timeline is opened, so indexOf on that
		// timeline can later find "Frank".
		post("checkin_event", as(frank, "event_id", eventId));
		events.getViewPager().setCurrentItem(pitch);
		Host.idle(300);
		View card = card(events, pitch);
		assertEquals("Startup Pitch Night", text(card, R.id.item_view_txt_event_name));

		// RSVP by a swipe up, undo it by the button
		drag(card, -300);
		// The server is checked before the badge, so the badge wait only runs once the RSVP has
		// been stored.
		Host.until("dave's RSVP", () -> checkedIn(dave, eventId));
		Host.until("the RSVP badge", () -> card(events, events.getViewPager().getCurrentItem())
				.findViewById(R.id.item_view_imgview_connection_badge).getVisibility() == View.VISIBLE);
		Host.idle(500);
		main.findViewById(R.id.fragment_timeline_iv_reject).performClick();
		advance(1000);
		// The undo is judged by the server's ischeckin flag, not by the card.
		Host.until("dave's RSVP undone", () -> !checkedIn(dave, eventId));

		// see who's going: the attendees' timeline
		Host.idle(1000);
		// The index is looked up again rather than reusing pitch, because the list may have been
		// reloaded since the undo.
		events.getViewPager().setCurrentItem(indexOfEvent(events, "Startup Pitch Night"));
		Host.idle(300);
		card(events, events.getViewPager().getCurrentItem()).findViewById(R.id.item_view_txt_see_who_is_going).performClick();
		Host.until("the attendees' timeline", () -> going(main) != null && going(main).isVisible()
				&& going(main).usersAroundList != null && indexOf(going(main), "Frank") >= 0);
	}

	/**
	 * The card shows the event's place on three lines; undoing an RSVP by the button and then
	 * declining another event by a swipe down takes away just the declined card.
	 */
	@Test
	public void eventCardAndDeclineAfterUndo() throws Exception {
		JSONObject dave = member("dave", Host.LAT, Host.LNG);
		String pitchId = "";
		// Each of ids 1 to 3 is asked for its details, and the id titled "Startup Pitch Night" is
		// kept.
		for (int id = 1; id <= 3; id++)
			if (post("get_event_detail", as(dave, "event_id", String.valueOf(id))).optString("event_title").equals("Startup Pitch Night"))
				pitchId = String.valueOf(id);
		post("checkin_event", as(dave, "event_id", pitchId));
		EventsTimelineFragment events = events(dave);
		ImportActivity main = (ImportActivity) events.getActivity();
		int pitch = indexOfEvent(events, "Startup Pitch Night");
		events.getViewPager().setCurrentItem(pitch);
		Host.idle(300);
		View card = card(events, pitch);
		// The place is split across three text views: the venue, then street with city, then state
		// with postcode.
		assertEquals("Startup Garage", text(card, R.id.item_view_txt_event_addressline1));
		assertEquals("100 Market St, San Francisco", text(card, R.id.item_view_txt_event_addressline2));
		assertEquals("CA 94105", text(card, R.id.item_view_txt_event_addressline3));

		main.findViewById(R.id.fragment_timeline_iv_reject).performClick();
		advance(1000);
		// A copy is needed because the lambda below may only capture effectively final locals, and
		// pitchId is reassigned in the loop.
		String undone = pitchId;
		Host.until("dave's RSVP undone", () -> !checkedIn(dave, undone));
		Host.idle(1000);
		int size = events.usersAroundList.size();
		// Picks any card that is not the pitch: card 0, or card 1 when the pitch is card 0. For
		// example, pitch 2 gives 0, and pitch 0 gives 1. This is always in range because events()
		// waits for more than one card.
		int other = pitch == 0 ? 1 : 0;
		String declined = events.usersAroundList.get(other).getEventId();
		events.getViewPager().setCurrentItem(other);
		Host.idle(300);
		// A positive drag is a swipe down, which declines the event.
		drag(card(events, other), 300);
		// The wait ends once the event id no longer appears anywhere in the text of the events
		// service's answer.
		Host.until("the decline", () -> !post("geteventsService", as(dave)).toString().contains("\"event_id\":\"" + declined + "\""));
		Host.idle(1000);
		// Only the declined card may go; the pitch card, just un-RSVPed, must stay.
		assertEquals(size - 1, events.usersAroundList.size());
		assertTrue(indexOfEvent(events, "Startup Pitch Night") >= 0);
	}

	/** Leaving for the settings before the call of an RSVP swipe has run keeps the app up. */
	@Test
	public void rsvpSwipeThenAwayBeforeTheCallRuns() throws Exception {
		EventsTimelineFragment events = events(member("dave", Host.LAT, Host.LNG));
		ImportActivity main = (ImportActivity) events.getActivity();
		int pitch = indexOfEvent(events, "Startup Pitch Night");
		events.getViewPager().setCurrentItem(pitch);
		Host.idle(300);
		// background work waits until the test runs it
		PausedExecutorService background = new PausedExecutorService();
		// From here on, AsyncTask work queues on the paused executor, so the RSVP call started by
		// the swipe does not run until runAll.
		ShadowPausedAsyncTask.overrideExecutor(background);
		drag(card(events, pitch), -300);
		ListView rows = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.left_menu_frame).getView()
				.findViewById(R.id.left_menu_list);
		// The left menu row at position 3 is clicked; the wait below expects it to put
		// SettingsFragment in the content frame.
		rows.getAdapter().getView(3, null, rows).performClick();
		Host.until("the settings", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
		// The held RSVP call finishes only after its timeline has left the screen; the assert
		// checks that settings are still shown afterwards.
		background.runAll();
		Host.idle(500);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
	}

	/** A second event RSVPed by a swipe while the first card still flies off: both events are RSVPed. */
	@Test
	public void secondRsvpSwipeDuringTheFirstCardsExit() throws Exception {
		JSONObject dave = member("dave", Host.LAT, Host.LNG);
		EventsTimelineFragment events = events(dave);
		// Both ids are read before any swipe, because the swipes change the list.
		String first = events.usersAroundList.get(0).getEventId(), second = events.usersAroundList.get(1).getEventId();
		events.getViewPager().setCurrentItem(0);
		Host.idle(300);
		swipe(card(events, 0), -300);
		// There is no idle between the two swipes, so the second one lands while the first card is
		// still on its way out.
		events.getViewPager().setCurrentItem(1);
		swipe(card(events, 1), -300);
		advance(1000);
		Host.until("both RSVPs", () -> checkedIn(dave, first) && checkedIn(dave, second));
	}

	/**
	 * Dave's events timeline after the switch in the action bar, with every event he declined or
	 * RSVPed earlier open again.
	 */
	private static EventsTimelineFragment events(JSONObject dave) throws Exception {
		for (int id = 1; id <= 3; id++) {
			post("checkin_event", as(dave, "event_id", String.valueOf(id)));
			post("un_checkin_event", as(dave, "event_id", String.valueOf(id)));
		}
		ImportActivity main = timeline("dave", Host.LAT, Host.LNG);
		main.findViewById(R.id.activity_base_iv_switch).performClick();
		// Requiring more than one card is what lets the tests use indices 0 and 1.
		Host.until("the events timeline", () -> main.eventsTimelineFragment != null && main.eventsTimelineFragment.isVisible()
				&& main.eventsTimelineFragment.usersAroundList.size() > 1
				&& main.eventsTimelineFragment.getViewPager().getVisibility() == View.VISIBLE);
		Host.idle(500);
		return main.eventsTimelineFragment;
	}

	/**
	 * Returns the first card with that title, or -1 if there is none.
	 */
	private static int indexOfEvent(TimeLineFragment t, String title) {
		for (int i = 0; i < t.usersAroundList.size(); i++)
			if (title.equals(t.usersAroundList.get(i).getEventTitle()))
				return i;
		return -1;
	}

	private static boolean checkedIn(JSONObject user, String eventId) {
		// optBoolean gives false when the answer has no ischeckin key.
		return post("get_event_detail", as(user, "event_id", eventId)).optBoolean("ischeckin");
	}

	private static MainEventTimelineFragment going(ImportActivity main) {
		// Looked up by the tag named after EventDetailFragment; this is null until such a fragment
		// is added, and that null is what the wait in the test handles.
		return (MainEventTimelineFragment) main.getSupportFragmentManager().findFragmentByTag(EventDetailFragment.class.getSimpleName());
	}

	private static String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}
}
