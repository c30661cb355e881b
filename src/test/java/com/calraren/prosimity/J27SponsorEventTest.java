package com.calraren.prosimity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.calraren.prosimity.fragments.SponsorEventFragment;
import com.calraren.prosimity.models.SponsorEventModel;
import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.views.SponsorEventActivity;
import com.calraren.prosimity.webservices.WSSetTutorialStep;
import com.calraren.prosimity.webservices.WSSponsorEvent;

/**
 * J27 Sponsor event: nothing in the app starts SponsorEventFragment or SponsorEventActivity, so
 * this test starts them, as a caller would, with WSSponsorEvent's nearby sponsored event; each
 * shows the event and opens the sponsor's link when its picture is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class J27SponsorEventTest {

	@Test
	public void sponsorScreensShowTheEventAndOpenTheSponsorsLink() {
		ImportActivity main = Host.start(ImportActivity.class, signIn("mel"));
		// Near the Javits Center, where Nimbus Inc sponsors the Cloud Summit.
		Host.fix(40.7580, -74.0020);
		SponsorEventModel sponsor = new WSSponsorEvent(main).executeService("1.0");
		assertEquals("Cloud Summit", sponsor.getEventTitle());
		Bundle args = new Bundle();
		args.putString(main.getString(R.string.param_event_title), sponsor.getEventTitle());
		args.putString(main.getString(R.string.param_sponsor_url), sponsor.getSponsorImageUrl());

		SponsorEventFragment fragment = new SponsorEventFragment();
		fragment.setArguments(args);
		fragment.show(main.getSupportFragmentManager(), "sponsor");
		Host.idle(200);
		assertEquals(sponsor.getEventTitle(), ((TextView) fragment.getView()
				.findViewById(R.id.activity_sponsor_event_txt_event_name)).getText().toString());
		shadowOf(Host.app()).clearNextStartedActivities();
		fragment.getView().findViewById(R.id.activity_sponsor_event_imgview_sponsor_image).performClick();
		assertEquals("http://localhost:8765/sponsors/nimbus", shadowOf(Host.app()).getNextStartedActivity().getDataString());

		SponsorEventActivity activity = Host.start(SponsorEventActivity.class,
				new Intent(Host.app(), SponsorEventActivity.class).putExtras(args));
		assertEquals(sponsor.getEventTitle(), ((TextView) activity
				.findViewById(R.id.activity_sponsor_event_txt_event_name)).getText().toString());
		activity.findViewById(R.id.activity_sponsor_event_imgview_sponsor_image).performClick();
		assertEquals("http://localhost:8765/sponsors/nimbus", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/** Host.signIn for a member who did the tutorial before (step 3, as TutorialTimeLineActivity saves it). */
	private static Intent signIn(String member) {
		Intent main = Host.signIn(member);
		Host.app().setTutorialStep(3);
		new WSSetTutorialStep(Host.app()).executeService(3);
		return main;
	}
}
