/*
 * Runs the member's event screens in a Robolectric activity. A member who has done the tutorial
 * signs in, and the tests wait for the sponsor splash to appear and then leave before opening the
 * Events row of the left menu. The first test takes a baseline count straight from
 * WSGetEventListing, creates events with the create button, then checks the map screen's event_id
 * argument, the list count after Back and the stored eventId after Next. The second test drives
 * the activity controller through background and foreground and checks the map fragment. The
 * helpers capture a one-element array in a lambda so that a wait condition can hand back what it
 * found.
 */
package com.calraren.prosimity;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.calraren.prosimity.fragments.CreateEventMapFragment;
import com.calraren.prosimity.fragments.EventDetailFragment;
import com.calraren.prosimity.fragments.EventListingFragment;
import com.calraren.prosimity.models.EventModel;
import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.webservices.WSGetEventListing;
import com.calraren.prosimity.webservices.WSSetTutorialStep;

/**
 * J14 My events: left menu → Events lists the user's events (WSGetEventListing); the create
 * button makes an event (WSCreateEvent) and opens the map screen for its id; Back returns to the
 * list, which then holds the new event; Next opens the new event.
 */
@RunWith(RobolectricTestRunner.class)
public class J14MyEventsTest {

	@Test
	public void createdEventOpensItsMapAndJoinsTheList() {
		ImportActivity main = Host.start(ImportActivity.class, signIn("lou"));
		// the splash of the sponsored event nearby passes first
		Host.until("the sponsor splash", () -> main.getSupportFragmentManager().findFragmentByTag("SponsorEventFragment") != null);
		// A wait only for the tag to be absent could pass before the splash is added at all; the
		// earlier wait for its presence makes this one mean the splash has gone.
		Host.until("the sponsor splash to pass", () -> main.getSupportFragmentManager().findFragmentByTag("SponsorEventFragment") == null);
		ArrayList<EventModel> mine = new WSGetEventListing(main).executeService();
		// A null answer counts as zero events, so the before + 1 check below still holds for a
		// member with no events. For example, 2 listed events give before = 2, and the list must
		// later reach 3.
		int before = mine == null ? 0 : mine.size();
		ListView list = openEvents(main);
		// The listing fragment must show exactly what the service returned before anything is
		// created.
		Host.until("my events", () -> list.getCount() == before);

		main.findViewById(R.id.fragment_event_listing_imgbtn_create).performClick();
		CreateEventMapFragment map = find(main, CreateEventMapFragment.class);
		// Bundle.getInt returns 0 for a missing key, so the positive check also proves the map
		// screen was given an event id.
		int eventId = map.getArguments().getInt("event_id");
		assertTrue(eventId > 0);
		assertTrue(map.getView().isShown());

		map.getView().findViewById(R.id.fragment_create_event_li_back).performClick();
		// The list is looked up again rather than reusing the earlier reference, so the count
		// comes from the listing view that shows after Back.
		ListView listAgain = list(main);
		Host.until("the new event in the list", () -> listAgain.getCount() == before + 1);

		main.findViewById(R.id.fragment_event_listing_imgbtn_create).performClick();
		map = find(main, CreateEventMapFragment.class);
		map.getView().findViewById(R.id.fragment_create_event_li_next).performClick();
		EventDetailFragment detail = find(main, EventDetailFragment.class);
		// The stored preference is a string, so the int argument is compared as text, for example
		// 57 becomes "57". The "" default makes a missing key fail the check.
		assertEquals(String.valueOf(map.getArguments().getInt("event_id")),
				Host.app().getSharedPreferences().getString("eventId", ""));
		assertNotNull(detail.getView());
	}

	/** The map screen sent to the background (home button) and brought back still holds its map. */
	@Test
	public void mapScreenKeepsItsMapAfterTheBackground() {
		// The controller is built here rather than through Host.start so that the lifecycle can be
		// stepped by hand below.
		ActivityController<ImportActivity> controller = Robolectric.buildActivity(ImportActivity.class, signIn("lou")).setup();
		ImportActivity main = controller.get();
		Host.until("the sponsor splash", () -> main.getSupportFragmentManager().findFragmentByTag("SponsorEventFragment") != null);
		Host.until("the sponsor splash to pass", () -> main.getSupportFragmentManager().findFragmentByTag("SponsorEventFragment") == null);
		openEvents(main);
		main.findViewById(R.id.fragment_event_listing_imgbtn_create).performClick();
		find(main, CreateEventMapFragment.class);

		// pause/stop followed by restart/start/resume is the lifecycle sequence for leaving with
		// the home button and coming back.
		controller.pause().stop();
		controller.restart().start().resume();
		Host.idle(300);
		// The map is found by its container id rather than by class, so a map fragment still
		// attached to that container is what gets checked.
		Fragment map = main.getSupportFragmentManager().findFragmentById(R.id.map);
		assertTrue(map != null && map.isAdded() && map.getView().isShown());
	}

	/** Host.signIn for a member who did the tutorial before (step 3, as TutorialTimeLineActivity saves it). */
	private static Intent signIn(String member) {
		Intent main = Host.signIn(member);
		// Step 3 is set both in the app object and on the server, before the returned intent
		// starts any activity.
		Host.app().setTutorialStep(3);
		new WSSetTutorialStep(Host.app()).executeService(3);
		return main;
	}

	/** Left menu row 4 (Events). */
	private static ListView openEvents(ImportActivity main) {
		ListView menu = (ListView) main.findViewById(R.id.left_menu_list);
		// Builds the adapter's view for menu position 4 and clicks it, which needs no laid-out
		// menu row.
		menu.getAdapter().getView(4, null, menu).performClick();
		return list(main);
	}

	private static ListView list(ImportActivity main) {
		find(main, EventListingFragment.class);
		// find only proves the fragment is resumed and visible; the short idle lets its view
		// settle before the list is searched.
		Host.idle(300);
		ListView[] list = new ListView[1];
		// The condition reads the fragment again each time it is evaluated and is true only once
		// its view exists and the events ListView is shown; list[0] then holds that view.
		Host.until("the event list", () -> {
			Fragment f = main.getSupportFragmentManager().findFragmentByTag("EventListingFragment");
			if (f == null || f.getView() == null)
				return false;
			list[0] = (ListView) f.getView().findViewById(R.id.fragment_event_listing_lv_events);
			return list[0].isShown();
		});
		return list[0];
	}

	private static <T extends Fragment> T find(ImportActivity main, Class<T> cls) {
		Object[] found = new Object[1];
		Host.until(cls.getSimpleName(), () -> {
			// Each evaluation scans every managed fragment and keeps the last one that is of the
			// class, resumed and visible, so if several match, the later one in getFragments wins.
			for (Fragment f : main.getSupportFragmentManager().getFragments())
				if (cls.isInstance(f) && f.isResumed() && f.isVisible())
					found[0] = f;
			return found[0] != null;
		});
		return cls.cast(found[0]);
	}
}
