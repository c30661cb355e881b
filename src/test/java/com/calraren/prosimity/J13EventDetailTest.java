/*
 * Robolectric tests for the event detail screen. The screen is reached either by a deep link
 * passed through SplashActivity or by a click on a card in the events timeline. Each test signs in
 * through signIn, which records tutorial step 3 both in the app and on the server. detail() then
 * waits until the screen has loaded, and the test presses the share, accept, reject or calendar
 * controls. Outcomes are checked by calling the web-service classes directly and by reading what
 * Robolectric recorded, such as started intents, dialogs and content-resolver inserts.
 */
package com.calraren.prosimity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calraren.prosimity.fragments.EventDetailFragment;
import com.calraren.prosimity.fragments.EventsTimelineFragment;
import com.calraren.prosimity.fragments.LoadingFragment;
import com.calraren.prosimity.models.EventDetailModel;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.views.SplashActivity;
import com.calraren.prosimity.webservices.WSEventCheckIn;
import com.calraren.prosimity.webservices.WSEventDetail;
import com.calraren.prosimity.webservices.WSEventUnCheckIn;
import com.calraren.prosimity.webservices.WSGetAllUsersAround;
import com.calraren.prosimity.webservices.WSSetTutorialStep;

/**
 * J13 Event detail: a deep link, or a tap on an event card, opens EventDetailFragment
 * (WSEventDetail); the action bar RSVPs (WSEventCheckIn) or says "not going" (WSEventReject).
 * Also the place lines and the dates: shown in the event's zone, and the calendar entry at the
 * same instant.
 */
@RunWith(RobolectricTestRunner.class)
public class J13EventDetailTest {

	@Test
	public void deepLinkShowsTheEventAndRsvpsFromTheActionBar() {
		signIn("ian");
		// Event 1 is un-RSVPed first, so the later accept is a real change that WSEventDetail can
		// observe.
		new WSEventUnCheckIn(Host.app()).executeService("1");
		ImportActivity main = link("1");
		EventDetailFragment detail = detail(main);
		assertEquals("Acme Corp", text(detail, R.id.fragment_event_detail_tv_sponsor_name));
		assertEquals("Moscone Center", text(detail, R.id.fragment_event_detail_tv_address1));
		assertTrue(text(detail, R.id.fragment_event_detail_tv_date_time).contains("(PST)"));
		// Share hands on the event's picture, once loaded, and its link
		Host.until("the event's picture", () -> Host.app().getImageLoader().getDiscCache().get("http://localhost:8765/media/event1.png") != null);
		// Started activities are cleared first, so the next started activity is the one the share
		// button launches.
		shadowOf(Host.app()).clearNextStartedActivities();
		detail.getView().findViewById(R.id.fragment_event_detail_tv_share).performClick();
		// The started intent carries the real share intent under EXTRA_INTENT, as a chooser intent
		// does.
		Intent share = shadowOf(Host.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://localhost:8765/events/1"));

		main.findViewById(R.id.activity_base_iv_accept).performClick();
		// After the accept, either a LoadingFragment is shown or the detail fragment is removed;
		// either one ends the wait.
		Host.until("the screen to close", () -> shown(main, LoadingFragment.class) || !detail.isAdded());
		assertTrue(new WSEventDetail(main).executeService("1").isCheckedIn());
	}

	@Test
	public void notGoingFromAnEventCardLeavesTheEventOutOfTheTimeline() {
		ImportActivity main = Host.start(ImportActivity.class, signIn("joy"));
		// RSVP and un-RSVP once, so the event is neither rejected nor checked in.
		new WSEventCheckIn(main).executeService("2");
		new WSEventUnCheckIn(main).executeService("2");
		Host.idle(500);
		((ToggleButton) main.findViewById(R.id.activity_base_iv_switch)).setChecked(false);
		EventsTimelineFragment events = find(main, EventsTimelineFragment.class);
		Host.until("the event cards", () -> events.usersAroundList != null && position(events.usersAroundList, "2") >= 0);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) events.getView()
				.findViewById(R.id.fragment_timeline_viewpager);
		// false moves the pager without a smooth scroll.
		pager.setCurrentItem(position(events.usersAroundList, "2"), false);
		Host.idle(300);
		((com.calraren.prosimity.adapters.ViewPagerAdapter) pager.getAdapter()).getView(
				position(events.usersAroundList, "2")).performClick();
		EventDetailFragment detail = detail(main);

		main.findViewById(R.id.activity_base_iv_reject).performClick();
		Host.until("the screen to close", () -> !detail.isAdded());
		// After the reject, event 2 must be missing from the events service's answer.
		assertEquals(-1, position(new WSGetAllUsersAround(main, "geteventsService").executeService(0, 10, "true"), "2"));
	}

	@Test
	public void placeLinesAndDatesInTheEventsZone() throws Exception {
		signIn("kai");
		ImportActivity main = link("3");
		EventDetailFragment detail = detail(main);
		// "Javits Center, 429 11th Ave, New York, NY 10001"
		assertEquals("Javits Center", text(detail, R.id.fragment_event_detail_tv_address1));
		assertEquals("429 11th Ave, New York", text(detail, R.id.fragment_event_detail_tv_address2));
		assertEquals("NY 10001", text(detail, R.id.fragment_event_detail_tv_address3));

		EventDetailModel event = new WSEventDetail(main).executeService("3");
		// The server's start date is read as UTC text, so start is an absolute instant.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		long start = utc.parse(event.getStartDate()).getTime();
		// The expected text is that instant shown in New York time. For example, 15:00 UTC in
		// winter is UTC-5 there, so it shows as 10:00 AM (EST).
		SimpleDateFormat newYork = new SimpleDateFormat("EEE, MMM dd, yyyy hh:mm a '('zzz')'");
		newYork.setTimeZone(TimeZone.getTimeZone("America/New_York"));
		// Only the start part, up to " to", is compared.
		assertTrue(text(detail, R.id.fragment_event_detail_tv_date_time).startsWith(newYork.format(start) + " to"));

		detail.getView().findViewById(R.id.fragment_event_detail_tv_date_time_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(100);
		ContentValues entry = shadowOf(main.getContentResolver()).getInsertStatements().get(0).getContentValues();
		// The calendar must get the same instant as the server, with no shift to a local time.
		assertEquals(start, (long) entry.getAsLong(CalendarContract.Events.DTSTART));
		String zone = entry.getAsString(CalendarContract.Events.EVENT_TIMEZONE);
		// TimeZone.getTimeZone falls back to GMT for an id it does not know, so this equality
		// fails unless the stored zone is a real id or GMT itself.
		assertEquals(zone, TimeZone.getTimeZone(zone).getID());
	}

	/** Host.signIn for a member who did the tutorial before (step 3, as TutorialTimeLineActivity saves it). */
	private static Intent signIn(String member) {
		Intent main = Host.signIn(member);
		// The step is stored both locally and on the server, so neither side sends the member back
		// into the tutorial.
		Host.app().setTutorialStep(3);
		new WSSetTutorialStep(Host.app()).executeService(3);
		return main;
	}

	/** Opens https://.../events/<id> from Splash as a browser would, for the signed-in user. */
	private static ImportActivity link(String eventId) {
		// Cleared so that Host.nextActivity finds the ImportActivity that the splash starts.
		shadowOf(Host.app()).clearNextStartedActivities();
		Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://prosimity.com/events/" + eventId))).setup();
		return Host.start(ImportActivity.class, Host.nextActivity(ImportActivity.class));
	}

	/** The detail screen, once its details have loaded. */
	private static EventDetailFragment detail(ImportActivity main) {
		EventDetailFragment detail = find(main, EventDetailFragment.class);
		// The wait ends only when the first-name text is filled in and the animated layout is
		// visible.
		Host.until("the event's details", () -> !text(detail, R.id.fragment_event_detail_tv_firstname).isEmpty()
				&& detail.getView().findViewById(R.id.fragment_event_detail_ll_anim).getVisibility() == View.VISIBLE);
		return detail;
	}

	private static int position(java.util.List<UsersAroundLocationModel> list, String eventId) {
		// A null list is treated as empty and gives -1.
		for (int i = 0; list != null && i < list.size(); i++)
			if (eventId.equals(list.get(i).getEventId()))
				return i;
		return -1;
	}

	private static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	private static boolean shown(ImportActivity main, Class<? extends Fragment> cls) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (cls.isInstance(f) && f.isResumed() && f.isVisible())
				return true;
		return false;
	}

	private static <T extends Fragment> T find(ImportActivity main, Class<T> cls) {
		// A one-element array lets the lambda store its result. If more than one fragment matches,
		// the last one in the manager's list is kept.
		Object[] found = new Object[1];
		Host.until(cls.getSimpleName(), () -> {
			for (Fragment f : main.getSupportFragmentManager().getFragments())
				if (cls.isInstance(f) && f.isResumed() && f.isVisible())
					found[0] = f;
			return found[0] != null;
		});
		return cls.cast(found[0]);
	}
}
