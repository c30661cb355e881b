package com.calraren.prosimity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.widget.TextView;

import com.calraren.prosimity.fragments.SponsorEventFragment;
import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.webservices.WSSetTutorialStep;

/**
 * J27 Sponsor event: when the main screen comes up near a sponsored event, the app asks
 * WSSponsorEvent and shows SponsorEventFragment with the event's title and the sponsor's picture,
 * which opens when tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class J27SponsorEventTest {

	@Test
	public void theMainScreenShowsTheSponsoredEventNearby() {
		// Near the Javits Center, where Nimbus Inc sponsors the Cloud Summit.
		Intent next = Host.signIn("mel", 40.7580, -74.0020, ImportActivity.class);
		// mel did the tutorial before (step 3, as TutorialTimeLineActivity saves it)
		Host.app().setTutorialStep(3);
		new WSSetTutorialStep(Host.app()).executeService(3);
		ImportActivity main = Host.start(ImportActivity.class, next);
		String tag = SponsorEventFragment.class.getSimpleName();
		Host.until("the sponsor screen", () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		SponsorEventFragment sponsor = (SponsorEventFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
		assertEquals("Cloud Summit", ((TextView) sponsor.getView()
				.findViewById(R.id.activity_sponsor_event_txt_event_name)).getText().toString());
		shadowOf(Host.app()).clearNextStartedActivities();
		sponsor.getView().findViewById(R.id.activity_sponsor_event_imgview_sponsor_image).performClick();
		assertEquals("http://localhost:8765/media/nimbus.png", shadowOf(Host.app()).getNextStartedActivity().getDataString());
	}

	/** The sponsor screen left for the home screen and come back to still ends by itself. */
	@Test
	public void theSponsorScreenEndsAfterTheAppComesBack() {
		Intent next = Host.signIn("mel", 40.7580, -74.0020, ImportActivity.class);
		Host.app().setTutorialStep(3);
		new WSSetTutorialStep(Host.app()).executeService(3);
		ActivityController<ImportActivity> controller = Robolectric.buildActivity(ImportActivity.class, next).setup();
		String tag = SponsorEventFragment.class.getSimpleName();
		Host.until("the sponsor screen", () -> controller.get().getSupportFragmentManager().findFragmentByTag(tag) != null
				&& controller.get().getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		controller.pause().stop();
		controller.restart().start().resume();
		Host.until("the sponsor screen to end", () -> controller.get().getSupportFragmentManager().findFragmentByTag(tag) == null);
	}
}
