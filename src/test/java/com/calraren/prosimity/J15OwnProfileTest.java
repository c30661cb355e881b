/*
 * Exercises the member's own profile screen. Each test first sets the stored complements with a
 * direct WSAddComplements call, opens Profile from the left menu and waits for the headline the
 * server returns. It then types into the message and complement-search fields, saves with the
 * action-bar logo, and checks the outcome with direct WSGetSettings or WSGetDetailProfile calls.
 * One test hides the summary and then, as another member, follows a /users/<id> link through
 * SplashActivity into DetailProfileFragment. Two tests hold AsyncTask work in a list through
 * ShadowPausedAsyncTask.overrideExecutor and run it only after the screen has moved on.
 */
package com.calraren.prosimity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calraren.prosimity.fragments.DetailProfileFragment;
import com.calraren.prosimity.fragments.ProfileFragment;
import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.views.SplashActivity;
import com.calraren.prosimity.webservices.WSAddComplements;
import com.calraren.prosimity.webservices.WSChangeSumaryVisibility;
import com.calraren.prosimity.webservices.WSGetDetailProfile;
import com.calraren.prosimity.webservices.WSGetSettings;
import com.calraren.prosimity.webservices.WSSetTutorialStep;

/**
 * J15 Own profile (left menu → Profile): the profile (WSGetDetailProfile) and the one-time LinkedIn
 * upload (APIProfile → WSUpdateProfile); the public message and the complements (WSSearchComplements)
 * saved from the action-bar logo (WSUpdateAdvertisementText, WSAddComplements). Also the complement
 * selection rules, and the summary visibility as another user then sees it.
 */
@RunWith(RobolectricTestRunner.class)
public class J15OwnProfileTest {

	@Test
	public void profileShowsAndSavesTheMessageAndAComplement() {
		ImportActivity main = Host.start(ImportActivity.class, signIn("ned"));
		// An empty list is stored first, so the later check that the complements equal "Machine
		// Learning" cannot be met by complements kept from earlier runs.
		new WSAddComplements(main).executeService(new ArrayList<String>(), Host.app().getProsimityUserId(),
				Host.app().getWEB_ACCESS_TOKEN());
		ProfileFragment profile = openProfile(main);
		// The headline is the marker that WSGetDetailProfile's answer has reached the screen; the
		// other fields are only read after it matches.
		Host.until("the profile", () -> text(profile, R.id.fragment_profile_tv_headline).equals("Backend Developer at Nu"));
		// The first name is compared after trim, so whitespace around it in the view does not
		// matter, while case does ("NED").
		assertEquals("NED", text(profile, R.id.fragment_profile_tv_firstname).trim());
		assertEquals("Computer Software", text(profile, R.id.fragment_profile_tv_industry));
		// The preference defaults to false and only becomes true once the LinkedIn profile upload
		// has run.
		Host.until("the LinkedIn profile upload", () -> Host.app().getSharedPreferences().getBoolean("is_profile_updated", false));

		((EditText) profile.getView().findViewById(R.id.fragment_profile_et_advertisement)).setText("Coffee at noon?");
		// The partial query "Mach" has to bring up the full suggestion "Machine Learning" before
		// it can be tapped.
		pick(profile, "Mach", "Machine Learning");
		main.findViewById(R.id.actionbar_iv_logo).performClick();
		// getComplements is compared as one string, so exactly one complement, "Machine Learning",
		// has to be stored after the logo tap.
		Host.until("the saved complements", () -> "Machine Learning".equals(new WSGetSettings(main).executeService().getComplements()));
		assertEquals("Coffee at noon?", new WSGetDetailProfile(main).executeService(Host.app().getProsimityUserId()).getAdvertisementText());
	}

	@Test
	public void aComplementIsPickedOnceRemovedAndTheSelectionReplacesTheStoredOne() {
		ImportActivity main = Host.start(ImportActivity.class, signIn("ian"));
		// "Java" is stored in advance, so the selected list starts with one row and picking it
		// again below is a duplicate.
		new WSAddComplements(main).executeService(new ArrayList<String>(Arrays.asList("Java")), Host.app().getProsimityUserId(),
				Host.app().getWEB_ACCESS_TOKEN());
		ProfileFragment profile = openProfile(main);
		ListView selected = (ListView) profile.getView().findViewById(R.id.fragment_settings_lv_selected_complement);
		Host.until("the stored complement", () -> selected.getCount() == 1);

		pick(profile, "Jav", "Java");
		// Picking a complement that is already selected must raise the already_selected alert and
		// leave the selected list at one row.
		assertEquals(main.getString(R.string.already_selected),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, selected.getCount());
		// a search that finds nothing clears the suggestions
		((EditText) profile.getView().findViewById(R.id.fragment_settings_et_complements_search)).setText("qzx");
		// The three-letter query above matches no complement, so this suggestion list has to end
		// up empty.
		ListView suggestions = (ListView) profile.getView().findViewById(R.id.fragment_settings_lv_complement_suggestion);
		Host.until("the suggestions cleared", () -> suggestions.getCount() == 0);

		// Row 0 is built through the adapter and its delete icon is clicked; the count is checked
		// without waiting, so the removal must happen within the click.
		selected.getAdapter().getView(0, null, selected).findViewById(R.id.row_settings_iv_delete_complement).performClick();
		assertEquals(0, selected.getCount());
		pick(profile, "Fin", "Finance");
		main.findViewById(R.id.actionbar_iv_logo).performClick();
		// Only "Finance" may be saved; a stored "Java" still present would make the string differ,
		// which shows the selection replaces what was stored.
		Host.until("the saved complements", () -> "Finance".equals(new WSGetSettings(main).executeService().getComplements()));
	}

	@Test
	public void hiddenSummaryIsNotShownToOthers() {
		ImportActivity main = Host.start(ImportActivity.class, signIn("ora"));
		String ora = Host.app().getProsimityUserId();
		// Called with (true, true) before the profile opens, so the visibility toggle below starts
		// from that state.
		new WSChangeSumaryVisibility(main).executeService(true, true);
		ProfileFragment profile = openProfile(main);
		Host.until("the profile", () -> text(profile, R.id.fragment_profile_tv_headline).equals("Investor"));
		profile.getView().findViewById(R.id.fragment_profile_tb_visibility).performClick();
		// The server reports visibility as the string "false", so the comparison is with text
		// rather than a boolean.
		Host.until("the hidden summary", () -> "false".equals(new WSGetDetailProfile(main).executeService(ora).getSummaryVisibility()));

		// Clearing every shared preference drops ora's session before ned signs in; signIn's
		// returned intent is unused because the link below starts the activity.
		Host.app().getSharedPreferences().edit().clear().commit();
		signIn("ned");
		// Clearing earlier started activities makes nextActivity return the ImportActivity that
		// the splash starts for the link.
		shadowOf(Host.app()).clearNextStartedActivities();
		Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://prosimity.com/users/" + ora))).setup();
		ImportActivity other = Host.start(ImportActivity.class, Host.nextActivity(ImportActivity.class));
		DetailProfileFragment detail = find(other, DetailProfileFragment.class);
		// The similarities title starting with "Similarities (" marks the other profile as loaded;
		// only then are the empty fields meaningful.
		Host.until("ora's profile", () -> text(detail, R.id.fragment_detail_profile_tv_similarities_title).startsWith("Similarities ("));
		// With ora's summary hidden, ned sees an empty headline and last name.
		assertEquals("", text(detail, R.id.fragment_detail_profile_tv_headline));
		assertEquals("", text(detail, R.id.fragment_detail_profile_tv_lastname));
	}

	/** Back from a chat opened over the profile, the stored complement shows once. */
	@Test
	public void backFromAChatTheStoredComplementShowsOnce() throws Exception {
		Intent next = signIn("ian");
		// Zed is registered and made a contact before the main screen starts, so the chat with Zed
		// can be opened from the menu.
		JSONObject zed = J18ChatHost.register("Zed");
		J18ChatHost.contact(Host.app(), zed);
		ImportActivity main = Host.start(ImportActivity.class, next);
		new WSAddComplements(main).executeService(new ArrayList<String>(Arrays.asList("Java")), Host.app().getProsimityUserId(),
				Host.app().getWEB_ACCESS_TOKEN());
		ProfileFragment profile = openProfile(main);
		Host.until("the profile", () -> text(profile, R.id.fragment_profile_tv_headline).equals("Event Planner"));
		J18ChatRulesTest.openChat(main, zed.getString("name"));
		main.onBackPressed();
		// After Back, find waits for a resumed, visible ProfileFragment, which may be a new
		// instance, so the old reference is not reused.
		ProfileFragment again = find(main, ProfileFragment.class);
		Host.until("the profile again", () -> text(again, R.id.fragment_profile_tv_headline).equals("Event Planner"));
		// Exactly one row shows the stored "Java"; two rows would mean the complement was added
		// again on return.
		assertEquals(1, ((ListView) again.getView().findViewById(R.id.fragment_settings_lv_selected_complement)).getCount());
	}

	/** On first setup (a card's SET link), Done saves the picked complement as the timeline opens. */
	@Test
	public void complementsDoneOnFirstSetupAreSaved() throws Exception {
		ImportActivity main = Host.start(ImportActivity.class, signIn("ned"));
		new WSAddComplements(main).executeService(new ArrayList<String>(), Host.app().getProsimityUserId(),
				Host.app().getWEB_ACCESS_TOKEN());
		ProfileFragment profile = new ProfileFragment();
		Bundle arguments = new Bundle();
		// goDirectToTimeline true is the argument this first-setup path passes, and it makes Done
		// lead on to the timeline.
		arguments.putBoolean("goDirectToTimeline", true);
		profile.setArguments(arguments);
		main.switchContent(profile);
		// Both conditions are needed: the fragment has to be showing and the server headline has
		// to have filled in before a complement is picked.
		Host.until("the profile", () -> profile.isVisible() && text(profile, R.id.fragment_profile_tv_headline).length() > 0);
		pick(profile, "Fin", "Finance");

		// background work waits while the timeline replaces the profile
		List<Runnable> held = new ArrayList<Runnable>();
		// From here on, AsyncTask work is appended to held instead of running, so the save cannot
		// finish before the profile is replaced.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		((EditText) profile.getView().findViewById(R.id.fragment_settings_et_complements_search)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The idle lets the Done action switch screens while its background work is still held.
		Host.idle(300);
		// The loop runs a copy because a task may queue further work into held while it runs; any
		// task added that way is not run by this loop.
		for (Runnable r : new ArrayList<Runnable>(held))
			r.run();
		// The save has to survive the profile being replaced: the server must hold exactly
		// "Finance".
		Host.until("the saved complements", () -> "Finance".equals(new WSGetSettings(main).executeService().getComplements()));
	}

	/** Types query into the complement search and taps the suggestion named name. */
	private static void pick(ProfileFragment profile, String query, String name) {
		((EditText) profile.getView().findViewById(R.id.fragment_settings_et_complements_search)).setText(query);
		ListView suggestions = (ListView) profile.getView().findViewById(R.id.fragment_settings_lv_complement_suggestion);
		int[] at = { -1 };
		Host.until("the suggestion " + name, () -> {
			// The index is reset on each evaluation so that a match from an earlier, longer list
			// is not kept.
			at[0] = -1;
			for (int i = 0; i < suggestions.getCount(); i++)
				if (name.equals(suggestions.getItemAtPosition(i)) && suggestions.getCount() < 10)
					at[0] = i;
			return at[0] >= 0;
		});
		// The item click is passed a null view and uses the same index as both position and id.
		suggestions.performItemClick(null, at[0], at[0]);
		Host.idle(100);
	}

	/** Left menu row 1 (Profile). */
	private static ProfileFragment openProfile(ImportActivity main) {
		// The idle lets the screen finish starting before the menu is used.
		Host.idle(500);
		ListView menu = (ListView) main.findViewById(R.id.left_menu_list);
		// Builds the adapter's view for position 1 and clicks it, which needs no laid-out menu
		// row.
		menu.getAdapter().getView(1, null, menu).performClick();
		return find(main, ProfileFragment.class);
	}

	/** Host.signIn for a member who did the tutorial before (step 3, as TutorialTimeLineActivity saves it). */
	private static Intent signIn(String member) {
		Intent main = Host.signIn(member);
		Host.app().setTutorialStep(3);
		new WSSetTutorialStep(Host.app()).executeService(3);
		return main;
	}

	private static String text(Fragment f, int id) {
		// The id has to name a TextView in the fragment's current view; its text is returned as a
		// plain String.
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	private static <T extends Fragment> T find(ImportActivity main, Class<T> cls) {
		Object[] found = new Object[1];
		// Each evaluation scans every managed fragment and keeps the last match that is resumed
		// and visible; a match found once stays in found[0].
		Host.until(cls.getSimpleName(), () -> {
			for (Fragment f : main.getSupportFragmentManager().getFragments())
				if (cls.isInstance(f) && f.isResumed() && f.isVisible())
					found[0] = f;
			return found[0] != null;
		});
		return cls.cast(found[0]);
	}
}
