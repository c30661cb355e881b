package com.calraren.prosimity.views;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.adapters.TutorialViewPagerAdapter;
import com.calraren.prosimity.common.GoogleAnalyticsTracker;
import com.calraren.prosimity.common.MyViewPager;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.calraren.prosimity.webservices.WSSetTutorialStep;

import java.util.ArrayList;

/**
 * Walk-through of the timeline on sample cards, driven by TutorialViewPagerAdapter. A hand shows
 * the gesture of each step:
 * step 0 swipe the event up to RSVP, step 1 swipe a person up to connect, step 2 swipe a person
 * down to pass. Each step reached is saved (preference and WSSetTutorialStep); step 3 means done,
 * and the timeline opens.
 */
public class TutorialTimeLineActivity extends Activity {

	/**
	 * The hand follows a drag at most this far, the same 200 px at which the adapter commits a
	 * vote.
	 */
	private static final float HAND_DISTANCE = 200;

	/**
	 * True until the first touch on a card; the grey intro overlay is shown meanwhile.
	 */
	public boolean startingTutorial = true;
	/**
	 * Whether a card may be swiped down (reject) or up (accept) in the current step.
	 */
	public boolean istakedown = false;
	public boolean istakeup = false;

	private ProsimityApplication application;
	private MyViewPager viewPager;
	private TutorialViewPagerAdapter adapter;
	private ArrayList<UsersAroundLocationModel> usersAroundList;
	private ImageView imgHand;
	private TextView tvInstruction;
	private LinearLayout llGrey;

	private int tutorialStep = 0;
	/**
	 * A replay from the settings screen does not change the stored step.
	 */
	private boolean isFromSettings = false;
	private float handY = 0;
	private Animation handAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_timeline);
		GoogleAnalyticsTracker.sendTrackingEvent("InAppScreen", "ScreenLoaded", "Tutorial", null);

		application = (ProsimityApplication) getApplicationContext();

		tutorialStep = getIntent().getIntExtra("tutorial_step", 0);
		// A finished tutorial (or an unknown step) is played from the start.
		if (tutorialStep < 0 || tutorialStep > 2)
			tutorialStep = 0;
		isFromSettings = getIntent().getBooleanExtra("is_from_settins", false);

		viewPager = (MyViewPager) findViewById(R.id.activity_tutorial_timeline_viewpager);
		imgHand = (ImageView) findViewById(R.id.activity_tutorial_timeline_iv_hand);
		tvInstruction = (TextView) findViewById(R.id.activity_tutorial_timeline_tv_instruction);
		llGrey = (LinearLayout) findViewById(R.id.activity_tutorial_timeline_ll_grey);

		usersAroundList = getTutorialCards();
		adapter = new TutorialViewPagerAdapter(this, usersAroundList, imgHand);
		viewPager.setAdapter(adapter);
		// Cards are event, person, person, so the card of a step is at the step's index.
		viewPager.setCurrentItem(tutorialStep);

		if (tutorialStep == 0)
			startMoveUpAnimation(getString(R.string.tutorial_to_rsvp));
		else if (tutorialStep == 1)
			startMoveUpAnimation(getString(R.string.tutorial_to_connect));
		else
			setMoveDownAnimationView();
	}

	/**
	 * Sample timeline: one event and two people.
	 */
	private ArrayList<UsersAroundLocationModel> getTutorialCards() {
		ArrayList<UsersAroundLocationModel> cards = new ArrayList<UsersAroundLocationModel>();

		UsersAroundLocationModel event = new UsersAroundLocationModel();
		event.setProfileType("eventProfile");
		event.setEventTitle(getString(R.string.tutorial_event_title));
		event.setHeadline(getString(R.string.tutorial_event_headline));
		event.setLocation(getString(R.string.tutorial_event_location));
		event.setTotalAttendees("12");
		event.setImageId(R.drawable.blue_avatar);
		cards.add(event);

		UsersAroundLocationModel firstPerson = new UsersAroundLocationModel();
		firstPerson.setFirstName(getString(R.string.tutorial_first_person_name));
		firstPerson.setHeadline(getString(R.string.tutorial_first_person_headline));
		firstPerson.setComplementriesCount("3");
		firstPerson.setSimilaritiesCount("5");
		firstPerson.setImageId(R.drawable.blue_avatar);
		cards.add(firstPerson);

		UsersAroundLocationModel secondPerson = new UsersAroundLocationModel();
		secondPerson.setFirstName(getString(R.string.tutorial_second_person_name));
		secondPerson.setHeadline(getString(R.string.tutorial_second_person_headline));
		secondPerson.setComplementriesCount("1");
		secondPerson.setSimilaritiesCount("2");
		secondPerson.setImageId(R.drawable.blue_avatar);
		cards.add(secondPerson);

		return cards;
	}

	public void setPagerScrollEnabled(boolean isScrollEnabled) {
		viewPager.setScrollEnabled(isScrollEnabled);
	}

	/**
	 * Called on every touch of a card. The first touch removes the grey intro overlay; each touch
	 * stops the hand where it rests, so that it can follow the drag.
	 */
	public void setColorLayout() {
		if (startingTutorial) {
			llGrey.setVisibility(View.GONE);
		}
		imgHand.clearAnimation();
		handY = imgHand.getY();
	}

	/**
	 * A card was swiped up: true for a person (connect), false for the event after its RSVP
	 * animation. Only the gesture the current step asks for counts.
	 */
	public void clickAccept(boolean isPerson) {
		if (isPerson && tutorialStep == 1) {
			removeCurrentCard();
			saveTutorialStep(2);
		} else if (!isPerson && tutorialStep == 0) {
			// Like an RSVP on the timeline, the event stays with its badge; the next card is shown.
			usersAroundList.get(viewPager.getCurrentItem()).setCheckedIn(true);
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
			saveTutorialStep(1);
		}
	}

	/**
	 * A person was swiped down, the last step: the tutorial is done.
	 */
	public void clickReject() {
		if (tutorialStep == 2) {
			saveTutorialStep(3);
			gotoTimeline();
		}
	}

	/**
	 * Next step: swipe down to pass.
	 */
	public void setMoveDownAnimationView() {
		istakedown = true;
		istakeup = false;
		tvInstruction.setText(getString(R.string.tutorial_swipe_down));
		startHandAnimation(HAND_DISTANCE);
	}

	/**
	 * Next step: swipe up, e.g. "to connect".
	 */
	public void startMoveUpAnimation(String text) {
		istakeup = true;
		istakedown = false;
		tvInstruction.setText(getString(R.string.tutorial_swipe_up, text));
		startHandAnimation(-HAND_DISTANCE);
	}

	/**
	 * Puts the hand back after a drag and lets it show the gesture again.
	 */
	public void resetHandPosition() {
		imgHand.setY(handY);
		if (handAnimation != null)
			imgHand.startAnimation(handAnimation);
	}

	public float getHandY() {
		return handY;
	}

	public float getUpperLimit() {
		return handY - HAND_DISTANCE;
	}

	public float getLowerLimit() {
		return handY + HAND_DISTANCE;
	}

	private void startHandAnimation(float toYDelta) {
		handAnimation = new TranslateAnimation(0, 0, 0, toYDelta);
		handAnimation.setDuration(1000);
		handAnimation.setRepeatCount(Animation.INFINITE);
		imgHand.startAnimation(handAnimation);
	}

	/**
	 * Removes the card on screen as the timeline does after a vote. It runs after the touch event
	 * that voted, since that card's view is still handling it.
	 */
	private void removeCurrentCard() {
		final int position = viewPager.getCurrentItem();
		viewPager.post(new Runnable() {

			@Override
			public void run() {
				usersAroundList.remove(position);
				adapter = new TutorialViewPagerAdapter(TutorialTimeLineActivity.this, usersAroundList, imgHand);
				viewPager.setAdapter(adapter);
				viewPager.setCurrentItem(Math.min(position, usersAroundList.size() - 1));
			}
		});
	}

	private void saveTutorialStep(int step) {
		tutorialStep = step;
		if (!isFromSettings) {
			application.setTutorialStep(step);
			new SetTutorialStepTask(step).execute();
		}
	}

	private void gotoTimeline() {
		Intent intent = new Intent(this, ImportActivity.class);
		// A start that asks for no direct timeline (activation push, location limit) goes on to
		// import contacts.
		intent.putExtra("goDirectToTimeline", getIntent().getBooleanExtra("goDirectToTimeline", true));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Reports the step to the server. Tasks run one after another, so the steps arrive in order.
	 */
	private class SetTutorialStepTask extends AsyncTask<Void, Void, Void> {
		private WSSetTutorialStep wsSetTutorialStep;
		private int step;

		public SetTutorialStepTask(int step) {
			this.step = step;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				wsSetTutorialStep = new WSSetTutorialStep(TutorialTimeLineActivity.this);
				wsSetTutorialStep.executeService(step);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
