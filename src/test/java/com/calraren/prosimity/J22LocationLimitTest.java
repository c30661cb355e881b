package com.calraren.prosimity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.view.View;

import com.calraren.prosimity.fragments.ImportContactFragment;
import com.calraren.prosimity.fragments.LocationLimitFragment;
import com.calraren.prosimity.views.NewImportActivity;
import com.calraren.prosimity.views.SplashActivity;
import com.calraren.prosimity.views.TutorialTimeLineActivity;

/**
 * J22 Location limit: henry signs in in Austin, where the service is not active (see
 * stubs/server/data.json), and the app opens NewImportActivity with the location-limit screen,
 * after the sign-in and on a later launch; each resume
 * re-checks the state through reverse geocoding and goes on to the tutorial once active; import
 * contacts while waiting; logout.
 */
@RunWith(RobolectricTestRunner.class)
public class J22LocationLimitTest {

	private static final double AUSTIN_LAT = 30.2672, AUSTIN_LNG = -97.7431;

	@Test
	public void limitedUntilTheServiceIsActiveThenTheTutorial() {
		signInInAustin();
		// a later launch from Splash leads to the location limit again
		shadowOf(Host.app()).clearNextStartedActivities();
		Robolectric.buildActivity(SplashActivity.class).setup();
		ActivityController<NewImportActivity> controller = Robolectric.buildActivity(NewImportActivity.class,
				Host.nextActivity(NewImportActivity.class)).setup();
		NewImportActivity main = controller.get();
		LocationLimitFragment limit = limitScreen(main);
		assertEquals(View.VISIBLE, limit.getView().findViewById(R.id.fragment_location_limit_btn_import).getVisibility());
		Host.idle(2000);
		assertFalse(main.isFinishing());

		// back in San Francisco, the next resume finds the service active
		Host.fix(Host.LAT, Host.LNG);
		controller.pause().resume();
		Intent tutorial = Host.nextActivity(TutorialTimeLineActivity.class);
		assertFalse(tutorial.getBooleanExtra("goDirectToTimeline", true));
		assertTrue(main.isFinishing());
		assertTrue(Host.app().getSharedPreferences().getBoolean("is_location_active", false));
	}

	/** A state check that ends after its screen has gone leaves the app standing. */
	@Test
	public void stateCheckEndingAfterTheScreenLeft() {
		ActivityController<NewImportActivity> controller = Robolectric.buildActivity(NewImportActivity.class, signInInAustin()).setup();
		limitScreen(controller.get());
		Host.idle(2000);
		// back in San Francisco, the screen resumes and is left before the answer has been handled
		Host.fix(Host.LAT, Host.LNG);
		shadowOf(Host.app()).clearNextStartedActivities();
		controller.pause().resume();
		sleep(3000);
		controller.pause().stop().destroy();
		Host.idle(1000);
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
	}

	@Test
	public void importContactsWhileWaiting() {
		NewImportActivity main = Host.start(NewImportActivity.class, signInInAustin());
		LocationLimitFragment limit = limitScreen(main);
		limit.getView().findViewById(R.id.fragment_location_limit_btn_import).performClick();
		Host.until("the import screen", () -> main.getSupportFragmentManager().getFragments().stream()
				.anyMatch(f -> f instanceof ImportContactFragment && f.isVisible()));
		assertTrue(limit.isHidden());
	}

	@Test
	public void logout() {
		NewImportActivity main = Host.start(NewImportActivity.class, signInInAustin());
		LocationLimitFragment limit = limitScreen(main);
		limit.getView().findViewById(R.id.actionbar_tv_logout).performClick();
		Host.nextActivity(SplashActivity.class);
		assertEquals("", Host.app().getSharedPreferences().getString("web_access_token", ""));
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Host.signIn with the device in Austin; returns the intent the app opens its main screen with. */
	private static Intent signInInAustin() {
		Intent next = Host.signIn("henry", AUSTIN_LAT, AUSTIN_LNG, NewImportActivity.class);
		assertFalse(Host.app().getSharedPreferences().getBoolean("is_location_active", true));
		return next;
	}

	private static LocationLimitFragment limitScreen(NewImportActivity main) {
		String tag = LocationLimitFragment.class.getSimpleName();
		Host.until("the location-limit screen", () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		return (LocationLimitFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
	}
}
