/*
 * Opens another member's profile and acts on it. Instead of Host.signIn, this signIn does the
 * whole LinkedIn login by hand: it clears stored preferences, starts the splash, fixes the
 * location in Los Angeles, feeds the authorize redirect to the login web view's client and runs
 * the resulting GCM registration intent. register builds on signIn and waits until the member's
 * uploaded headline is on the server. The tests then reach DetailProfileFragment from a timeline
 * card or from a /users/<id> link. They check the fields shown, an accept from the action bar, the
 * LinkedIn invite (counted in the mailbox JSON by invites), the LinkedIn page intent and the chat.
 */
package com.calraren.prosimity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.calraren.prosimity.adapters.ViewPagerAdapter;
import com.calraren.prosimity.fragments.ChatFragment;
import com.calraren.prosimity.fragments.DetailProfileFragment;
import com.calraren.prosimity.fragments.TimeLineFragment;
import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.views.LinkedinLoginActivity;
import com.calraren.prosimity.views.SplashActivity;
import com.calraren.prosimity.webservices.WSGetDetailProfile;
import com.calraren.prosimity.webservices.WSResetVotes;
import com.calraren.prosimity.webservices.WSSetTutorialStep;
import com.calraren.prosimity.webservices.WSTimelineService;

/**
 * J16 Another user's profile: a timeline card or a /users/<id> link opens DetailProfileFragment
 * (WSGetDetailProfile); accept from the action bar; for a contact: the LinkedIn invite
 * (APISendInvitation), the LinkedIn page and a chat.
 */
@RunWith(RobolectricTestRunner.class)
public class J16UserProfileTest {

	@Test
	public void cardShowsTheProfileAndAcceptsFromTheActionBar() {
		// Both meet in Los Angeles, where nobody else is, so kim's card is on jon's first page.
		String kim = register("kim");
		// jon signs in after kim's registration, so kim's profile is already uploaded when jon's
		// timeline loads.
		ImportActivity main = Host.start(ImportActivity.class, signIn("jon"));
		// Earlier votes are reset before the timeline is read, so kim's card can show again on
		// repeated runs.
		new WSResetVotes(main).executeService();
		TimeLineFragment timeline = find(main, TimeLineFragment.class);
		// The condition looks kim up again in usersAroundList each time; -1 means the cards have
		// not loaded or kim is not among them.
		Host.until("kim's card", () -> position(timeline, kim) >= 0);
		// false jumps to the page without a smooth scroll, so the card's view exists after the
		// short idle.
		timeline.getViewPager().setCurrentItem(position(timeline, kim), false);
		Host.idle(300);
		((ViewPagerAdapter) timeline.getViewPager().getAdapter()).getView(position(timeline, kim)).performClick();

		DetailProfileFragment detail = find(main, DetailProfileFragment.class);
		Host.until("the profile", () -> text(detail, R.id.fragment_detail_profile_tv_similarities_title).startsWith("Similarities ("));
		// The animated block has to be visible once the profile has loaded.
		assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.fragment_detail_profile_ll_anim).getVisibility());
		assertEquals("KIM", text(detail, R.id.fragment_detail_profile_tv_firstname));
		assertEquals("Account Executive at Rho", text(detail, R.id.fragment_detail_profile_tv_headline));
		// The count in the title is compared exactly: kim and jon share one similarity.
		assertEquals("Similarities (1)", text(detail, R.id.fragment_detail_profile_tv_similarities_title));

		main.findViewById(R.id.activity_base_iv_accept).performClick();
		// The accept from the action bar is confirmed from the server side through
		// isAlreadyAccepted, not from the screen.
		Host.until("jon's accept of kim", () -> new WSGetDetailProfile(main).executeService(kim).isAlreadyAccepted());
	}

	@Test
	public void contactsProfileSendsTheInviteOpensTheirPageAndStartsAChat() throws Exception {
		String lea = register("lea");
		String max = register("max");
		// Sent while max is the last member signed in by register, so it records max's accept of
		// lea.
		new WSTimelineService(Host.app()).executeService("accept", lea);
		signIn("lea");
		// lea's accept of max makes the two a mutual pair, so max's profile shows the contact-only
		// LinkedIn row.
		new WSTimelineService(Host.app()).executeService("accept", max);
		// Clearing started activities makes nextActivity return the activity the splash starts for
		// this link.
		shadowOf(Host.app()).clearNextStartedActivities();
		Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://prosimity.com/users/" + max))).setup();
		ImportActivity main = Host.start(ImportActivity.class, Host.nextActivity(ImportActivity.class));
		DetailProfileFragment detail = find(main, DetailProfileFragment.class);
		// The LinkedIn row is shown only for a contact, so it marks the profile as loaded in its
		// contact form.
		Host.until("the LinkedIn row", () -> detail.getView().findViewById(R.id.fragment_detail_profile_rel_main).isShown());

		// The mailbox count is taken before the click, so the check below needs exactly one new
		// invitation.
		int invites = invites("lea", "max");
		detail.getView().findViewById(R.id.fragment_detail_profile_tv_add_to_linkedin).performClick();
		// The add-to-LinkedIn link is disabled once the invite has gone; the success alert is read
		// only after that.
		Host.until("the invite", () -> !detail.getView().findViewById(R.id.fragment_detail_profile_tv_add_to_linkedin).isEnabled());
		assertEquals(main.getString(R.string.invitation_sent_successfully), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(invites + 1, invites("lea", "max"));

		shadowOf(Host.app()).clearNextStartedActivities();
		detail.getView().findViewById(R.id.fragment_detail_profile_iv_add_to_linkedin).performClick();
		// The LinkedIn icon has to start an activity whose data is exactly the profile URL the
		// server returns for max.
		assertEquals(new WSGetDetailProfile(main).executeService(max).getProfileUrl(),
				shadowOf(Host.app()).getNextStartedActivity().getDataString());

		main.findViewById(R.id.activity_base_imgview_chat).performClick();
		find(main, ChatFragment.class);
	}

	/**
	 * Signs the member in (which registers them) and lets the main screen upload their LinkedIn
	 * profile; returns their user id.
	 */
	private static String register(String member) {
		ImportActivity main = Host.start(ImportActivity.class, signIn(member));
		String id = Host.app().getProsimityUserId();
		// The condition calls WSGetDetailProfile on each evaluation; a non-empty headline shows
		// the main screen's LinkedIn upload has reached the server.
		Host.until("the profile upload", () -> !new WSGetDetailProfile(main).executeService(id).getHeadline().isEmpty());
		return id;
	}

	/**
	 * Host.signIn in Los Angeles, after the member signed in before, whose stored session is
	 * dropped, for a member who did the tutorial before.
	 */
	private static Intent signIn(String member) {
		// All preferences are cleared first, so the splash shows its login button rather than
		// resuming a stored session.
		Host.app().getSharedPreferences().edit().clear().commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The location is fixed before the login click, so the members signed in here all share
		// the same spot.
		Host.fix(34.0522, -118.2437);
		shadowOf(Host.app()).clearNextStartedActivities();
		splash.findViewById(R.id.activity_splash_bv_login).performClick();
		LinkedinLoginActivity login = Host.start(LinkedinLoginActivity.class, Host.nextActivity(LinkedinLoginActivity.class));
		WebView webView = (WebView) login.findViewById(R.id.activity_linkedin_login_webview);
		// The member name is appended as an extra query parameter to the URL the login web view
		// last loaded; Host.authorize answers with the redirect.
		String redirect = Host.authorize(shadowOf(webView).getLastLoadedUrl() + "&member=" + member);
		// Passing the redirect to the web view client stands in for the web view following it,
		// which lets the login activity finish its sign-in.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
		Intent registration = Host.nextService(GCMIntentService.class);
		// The GCM registration intent the login started is handled synchronously, before the main
		// screen's intent is taken.
		Robolectric.buildService(GCMIntentService.class, registration).create().get().onHandleIntent(registration);
		Intent main = Host.nextActivity(ImportActivity.class);
		// A member who did the tutorial before (step 3, as TutorialTimeLineActivity saves it).
		Host.app().setTutorialStep(3);
		new WSSetTutorialStep(Host.app()).executeService(3);
		return main;
	}

	/** The LinkedIn invitations from one member to another that the stand-in's mailbox holds. */
	private static int invites(String from, String to) throws Exception {
		try (InputStream in = new URL("http://localhost:8765/linkedin/mailbox").openStream()) {
			// The whole response is read and decoded as UTF-8 before parsing, and the stream is
			// closed by the try block.
			JSONArray messages = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("messages");
			int n = 0;
			for (int i = 0; i < messages.length(); i++) {
				JSONObject m = messages.getJSONObject(i);
				// The recipients array is matched on its JSON text with the name in quotes, so
				// ["max"] counts for "max" while ["maxine"] does not; only messages flagged as
				// invitations count.
				if (m.getString("from").equals(from) && m.getJSONArray("to").toString().contains("\"" + to + "\"")
						&& m.getBoolean("invitation"))
					n++;
			}
			return n;
		}
	}

	private static int position(TimeLineFragment timeline, String userId) {
		// A null usersAroundList means the cards have not loaded, and it returns -1 just like a
		// missing user.
		for (int i = 0; timeline.usersAroundList != null && i < timeline.usersAroundList.size(); i++)
			if (userId.equals(timeline.usersAroundList.get(i).getUserId()))
				return i;
		return -1;
	}

	private static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	private static <T extends Fragment> T find(ImportActivity main, Class<T> cls) {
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
