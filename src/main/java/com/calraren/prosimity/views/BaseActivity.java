/*
 * Hosts a two-sided sliding menu, a custom action bar and a content container whose fragment is
 * swapped by the subclasses' fragments. onCreate wires the views, the left and right menu
 * fragments, the chat connection, the unread-count badge and a chat broadcast receiver. While the
 * activity is resumed, a Handler repeats a background location update every 60 seconds, and
 * onPause stops it. Detail screens register themselves through the setDetail… methods, so the
 * action bar's Accept, Reject, Done and Chat clicks are routed back to them until
 * setDefaultActionbar restores the bar. Incoming chat broadcasts become local notifications;
 * buildNotification picks the PendingIntent mode through the shared updatePIFlag and updateCancel
 * fields, and sendLocalNotification reads them.
 */
package com.calraren.prosimity.views;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.AppEventsLogger;
import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.GoogleAnalyticsTracker;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.database.DBHelper;
import com.calraren.prosimity.fragments.ChatFragment;
import com.calraren.prosimity.fragments.DetailProfileFragment;
import com.calraren.prosimity.fragments.EventDetailFragment;
import com.calraren.prosimity.fragments.EventsTimelineFragment;
import com.calraren.prosimity.fragments.LeftMenuFragment;
import com.calraren.prosimity.fragments.LoadingFragment;
import com.calraren.prosimity.fragments.LocationLimitFragment;
import com.calraren.prosimity.fragments.MainEventTimelineFragment;
import com.calraren.prosimity.fragments.ProfileFragment;
import com.calraren.prosimity.fragments.RightMenuFragment;
import com.calraren.prosimity.fragments.SettingsFragment;
import com.calraren.prosimity.fragments.TimeLineFragment;
import com.calraren.prosimity.fragments.VersionVerificationDialogFragment;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.calraren.prosimity.models.VersionVerificationModel;
import com.calraren.prosimity.services.ChatConnectionService;
import com.calraren.prosimity.webservices.WSGetVersionVerificationData;
import com.calraren.prosimity.webservices.WSUpdateLocation;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Presence;

/**
 * The instanceof checks against ImportActivity and NoGPSActivity make the receiver and the
 * teardown in onDestroy depend on the concrete subclass.
 */
public class BaseActivity extends SlidingFragmentActivity implements
		View.OnClickListener {
	/** Application Log TAG **/
	private String TAG = this.getClass().getSimpleName();

	/**
	 * ivLeft opens the left menu and ivRight opens the secondary menu. ivAccept, ivReject, tvDone
	 * and imgViewChat forward to whichever detail fragment was last registered.
	 */
	private ImageView ivLeft, ivRight, ivAccept, ivReject, ivTitle,
			imgViewChat;
	private TextView tvDone, tvChatCount;
	private LinearLayout llActionbarButtons, llContainer;
	private RelativeLayout rlActionBar;
	private View viewForSwipe;
	/**
	 * These are set by the setDetail… methods. onClick checks detailProfileFragment first and
	 * falls back to eventDetailFragment or settingFragment only when it is null.
	 */
	private DetailProfileFragment detailProfileFragment;
	private EventDetailFragment eventDetailFragment;
	public TimeLineFragment timeLineFragment;
	private MainEventTimelineFragment mainEventTimelineFragment;
	private SettingsFragment settingFragment;

	boolean isSecondaryMenuOpen = false;
	protected LeftMenuFragment mLeftFrag;
	protected RightMenuFragment mRightFrag;
	private Animation animTranslateDown, animFadeInAccept, animFadeInReject;

	private SlidingMenu slidingMenu;
	private boolean isFromChat;

	/**
	 * x is the raw X position at ACTION_DOWN, and movedDistanceX is the signed horizontal travel
	 * in pixels since then. A travel of more than 20 pixels either way counts as a swipe.
	 */
	private float x = 0, movedDistanceX = 0;

	/**
	 * An AsyncTask can execute only once, so updateLocationTask() replaces this instance after it
	 * finishes.
	 */
	private UpdateLocationTask updateLocationTask;

	private Handler mHandler;
	/**
	 * updatePIFlag is reset to null at the start of each buildNotification call. updateCancel,
	 * once set true there, stays true for this activity, so later notifications that lack the
	 * update flag use FLAG_CANCEL_CURRENT.
	 */
	private Boolean updateCancel = false, updatePIFlag;
	/**
	 * Delay in milliseconds between repeated location updates, and also before the first one after
	 * onResume.
	 */
	private int mInterval = 60000; // 60 seconds

	public ToggleButton ivSwitch;
	/**
	 * Gates the custom swipe gesture on viewForSwipe. It is cleared by
	 * hideActionBarForLocationLimit and can be set again through setSlidingPanelOpen.
	 */
	private boolean isSlidingPanelOpen = true;

	private ProsimityApplication application;
	private DBHelper dbHelper;
	public EventsTimelineFragment eventsTimelineFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_base);

		// initComponents assigns application and dbHelper. setupXmppConnection and the unread
		// count lookup below read them, so it must run first.
		initComponents();

		setupFragment(savedInstanceState);

		setupXmppConnection();

		setupCustomizedSlidingMenu();

		// Unread message total for the current user's jabber id, shown as the badge on the chat
		// button.
		int count = application.getDbHelper().getTotalCount(
				application.getJabberId());
		setTotalCountDisplay(count);

		// The receiver stays registered for the activity's whole life and is unregistered in
		// onDestroy.
		IntentFilter intentFilter = new IntentFilter(
				"message_count_listener");

		registerReceiver(mCountReceiver, intentFilter);

		// Horizontal swipes over this view open the menus, since touch mode above the content is
		// turned off. For example, a finger down at raw X 100 and lifted after moving to 130 gives
		// +30 > 20, so toggle() opens the left menu. Moving to 70 gives −30 and opens the
		// secondary menu. Events are consumed only while isSlidingPanelOpen is true.
		viewForSwipe.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag = false;
				if (isSlidingPanelOpen) {
					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:

						// Reset on each press, so a tap without movement leaves 0 and opens
						// nothing.
						movedDistanceX = 0;
						x = event.getRawX();
						break;
					case MotionEvent.ACTION_MOVE:
						movedDistanceX = event.getRawX() - x;
						break;

					case MotionEvent.ACTION_UP:
						if (movedDistanceX > 20) {
							BaseActivity.this.toggle();
						} else if (movedDistanceX < -20) {
							BaseActivity.this.showSecondaryMenu();
						}
						break;
					}
					flag = true;
				}
				return flag;
			}
		});

		ivSwitch.setVisibility(View.VISIBLE);
		llActionbarButtons.setVisibility(View.GONE);

		// The first task starts in PENDING state, and updateLocationTask() executes it on the
		// first tick.
		updateLocationTask = new UpdateLocationTask();

		// The Handler must exist before onResume calls startRepeatingTask, which follows onCreate.
		mHandler = new Handler();
		registerListeners();

	}

	private Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
			// The runnable schedules its next run before doing the work, so the loop continues
			// every mInterval ms until removeCallbacks. If the network is down,
			// updateLocationTask() calls stopRepeatingTask, which removes this just-posted run and
			// ends the loop.
			mHandler.postDelayed(mStatusChecker, mInterval);
			updateLocationTask();

		}
	};

	public void startRepeatingTask() {
		// The first update happens one interval after the call, not immediately.
		mHandler.postDelayed(mStatusChecker, mInterval);
	}

	public void stopRepeatingTask() {
		mHandler.removeCallbacks(mStatusChecker);
	}

	private void registerListeners() {
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		ivAccept.setOnClickListener(this);
		ivReject.setOnClickListener(this);
		tvDone.setOnClickListener(this);
		imgViewChat.setOnClickListener(this);
		// The toggle switches the content between the people timeline (checked) and the events
		// timeline (unchecked).
		ivSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				manageSwitch(isChecked);

			}
		});

	}

	/**
	 * API to initialize sliding menu and setting properties to it as per
	 * requirement.
	 * 
	 */
	private void setupCustomizedSlidingMenu() {
		slidingMenu = getSlidingMenu();
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);

		// TOUCHMODE_NONE turns off the library's own swipe on the content. The menus open only
		// through the buttons, the menu key and the custom viewForSwipe gesture. LEFT_RIGHT
		// enables both the behind view and the secondary menu.
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);

		slidingMenu.setSecondaryMenu(R.layout.right_menu_frame);
		slidingMenu.setSecondaryShadowDrawable(R.drawable.shadowright);

		// Each open of the right menu refreshes its connected users, and each close hides its
		// keyboard. Both rely on mRightFrag assigned in setupFragment.
		slidingMenu.setSecondaryOnOpenListner(secondaryOnOpenListener);

		slidingMenu.setOnCloseListener(onCloseListener);

	}

	/**
	 * API to make fragments for sliding menu and setting them at respected
	 * frame .
	 * 
	 * @param savedInstanceState
	 */
	private void setupFragment(Bundle savedInstanceState) {
		// The left frame layout must be in place as the behind view before the transaction places
		// a fragment into R.id.left_menu_frame.
		setBehindContentView(R.layout.left_menu_frame);
		// On a fresh start both menu fragments are added in one transaction. After recreation the
		// fragment manager has already restored them, so they are looked up by container id
		// instead of being added again.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager()
					.beginTransaction();
			mLeftFrag = new LeftMenuFragment();
			t.replace(R.id.left_menu_frame, mLeftFrag);

			mRightFrag = new RightMenuFragment();
			t.replace(R.id.right_menu_frame, mRightFrag);
			t.commit();
		} else {
			mLeftFrag = (LeftMenuFragment) this.getSupportFragmentManager()
					.findFragmentById(R.id.left_menu_frame);
			mRightFrag = (RightMenuFragment) this.getSupportFragmentManager()
					.findFragmentById(R.id.right_menu_frame);
		}

	}

	/**
	 * Starts the chat connection service if there is no connection yet,
	 * otherwise sends an available presence.
	 */
	private void setupXmppConnection() {
		try {
			// The chat service is started only when no connection exists and the
			// "is_location_active" preference is false. Its default is true, so when the key is
			// absent the service is not started. With an existing connection an "Online" available
			// presence is sent instead.
			if (application.getConnection() == null) {
				if (!application.getSharedPreferences().getBoolean(
						"is_location_active", true)) {
					startService(new Intent(BaseActivity.this,
							ChatConnectionService.class));
				}
			} else {
				Util.sendPresence(application, Presence.Type.available, "Online", 24);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * Api to initialize all UI components
	 * 
	 */
	private void initComponents() {
		rlActionBar = (RelativeLayout) findViewById(R.id.activity_base_rl_top_actionbar);
		llContainer = (LinearLayout) findViewById(R.id.activity_base_ll_container);

		ivLeft = (ImageView) findViewById(R.id.actionbar_iv_logo);
		ivSwitch = (ToggleButton) findViewById(R.id.activity_base_iv_switch);
		ivRight = (ImageView) findViewById(R.id.actionbar_iv_chat);
		llActionbarButtons = (LinearLayout) findViewById(R.id.activity_base_ll_actionbar_buttons);
		ivAccept = (ImageView) findViewById(R.id.activity_base_iv_accept);
		ivReject = (ImageView) findViewById(R.id.activity_base_iv_reject);
		ivTitle = (ImageView) findViewById(R.id.activity_base_iv_title);
		tvChatCount = (TextView) findViewById(R.id.actionbar_tv_chatcount);
		tvDone = (TextView) findViewById(R.id.actionbar_tv_done);
		imgViewChat = (ImageView) findViewById(R.id.activity_base_imgview_chat);

		animTranslateDown = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.translate_done_down);
		// Accept and Reject get separate instances of the same fade_in animation, so each view
		// runs its own.
		animFadeInAccept = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_in);
		animFadeInReject = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_in);

		viewForSwipe = findViewById(R.id.activity_base_view_for_slide);

		// Requires the manifest's application class to be ProsimityApplication, otherwise this
		// cast throws.
		application = (ProsimityApplication) getApplicationContext();
		dbHelper = application.getDbHelper();

		rlActionBar.setVisibility(View.VISIBLE);

	}

	/**
	 * A null title shows the timeline switch instead of a text title. A non-null title hides the
	 * switch and shows the text in the semibold face.
	 */
	public void changeTitle(String actionBarTitle) {
		TextView tvTitle = (TextView) findViewById(R.id.actionbar_tv_current_screen);
		if (actionBarTitle == null) {
			ivSwitch.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.GONE);
		} else {
			ivSwitch.setVisibility(View.GONE);
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(actionBarTitle);

			tvTitle.setTypeface(Util.getTypefaceSemiBold(this));
		}
	}

	public RelativeLayout getRlActionBar() {
		return rlActionBar;
	}

	/**
	 * Each call inflates a fresh content_frame into llContainer and then replaces the fragment in
	 * R.id.content_frame. commitAllowingStateLoss lets this run even after state is saved, at the
	 * cost of the change possibly being lost on restore.
	 */
	public void setContainerView(Fragment f) {
		rlActionBar.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

		View contentview = LayoutInflater.from(this).inflate(
				R.layout.content_frame, null);

		llContainer.addView(contentview, childParams);

		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.content_frame, f, f.getClass().getSimpleName())
				.commitAllowingStateLoss();
	}

	public void hideActionBar() {
		rlActionBar.setVisibility(View.GONE);
	}

	public void visibleActionBar() {
		rlActionBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Turns off the swipe gesture and hides both menu buttons and the badge. The menu key can
	 * still act through onKeyDown.
	 */
	public void hideActionBarForLocationLimit() {
		isSlidingPanelOpen = false;
		ivLeft.setVisibility(View.GONE);
		ivRight.setVisibility(View.GONE);
		tvChatCount.setVisibility(View.GONE);
	}

	/**
	 * The menu key goes to LocationLimitFragment when it is visible; otherwise it toggles the left
	 * menu. Returning true consumes the key either way.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		switch (keycode) {
		case KeyEvent.KEYCODE_MENU:
			LocationLimitFragment fragment = (LocationLimitFragment) getSupportFragmentManager()
					.findFragmentByTag(
							LocationLimitFragment.class.getSimpleName());

			if (fragment != null && fragment.isVisible())
				fragment.callImportFragment();
			else {
				toggle();
			}
			return true;
		}

		return super.onKeyDown(keycode, e);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The background flag is read by buildNotification to decide whether a message for the
		// open chat still needs a notification.
		application.setAppInBackground(true);
		stopRepeatingTask();

	}

	/**
	 * Uses commit(), which throws IllegalStateException if called after onSaveInstanceState. It
	 * then closes any open menu so the new content is visible.
	 */
	public void switchContent(Fragment f) {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.content_frame, f, f.getClass().getSimpleName())
				.commit();
		getSlidingMenu().showContent();
	}

	/**
	 * The fragment argument is not used; this only closes the open menu.
	 */
	public void switchContentForAdapter(Fragment f) {
		getSlidingMenu().showContent();
	}

	/**
	 * Walks the view tree depth-first, giving every TextView leaf, subclasses included, the light
	 * typeface. Exceptions are swallowed, so one failing view stops the walk silently.
	 */
	public void overrideFonts(final Context context, final View v) {
		try {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					overrideFonts(context, child);
				}
			} else if (v instanceof TextView) {
				Typeface face = Util.getTypefaceLight(this);
				((TextView) v).setTypeface(face);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Registers the fragments that Accept, Reject and Done act on. isFromChat later decides
	 * whether onClick sends Accept and Reject to the profile directly or through the timeline.
	 */
	public void setDetailProfileActionbar(TimeLineFragment timeLineFragment,
			DetailProfileFragment detailProfileFragment, boolean isFromChat) {

		this.timeLineFragment = timeLineFragment;
		this.detailProfileFragment = detailProfileFragment;
		this.isFromChat = isFromChat;

		ivSwitch.setVisibility(View.GONE);
		llActionbarButtons.setVisibility(View.VISIBLE);
		tvDone.setVisibility(View.VISIBLE);
		tvDone.startAnimation(animTranslateDown);
		ivAccept.startAnimation(animFadeInAccept);
		ivReject.startAnimation(animFadeInReject);
		ivLeft.setVisibility(View.GONE);

	}

	public void hideChatButton() {
		imgViewChat.setVisibility(View.GONE);
	}

	/**
	 * Registers the profile and timeline for Done and Chat without showing the Accept and Reject
	 * buttons.
	 */
	public void setDetailDoneButton(TimeLineFragment timeLineFragment,
			DetailProfileFragment detailProfileFragment, boolean isFromTimeLine) {
		ivSwitch.setVisibility(View.GONE);
		this.timeLineFragment = timeLineFragment;
		this.detailProfileFragment = detailProfileFragment;
		tvDone.setVisibility(View.VISIBLE);
		ivLeft.setVisibility(View.GONE);
		if (isFromTimeLine) {
			imgViewChat.setVisibility(View.VISIBLE);
		} else {
			imgViewChat.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The visibility argument, a View visibility constant, is applied to the Accept/Reject
	 * container.
	 */
	public void setEventDetailDoneButton(TimeLineFragment timeLineFragment,
			EventDetailFragment eventDetailFrag, boolean isFromTimeLine,
			int visibility, int visibiltyAccept) {

		this.timeLineFragment = timeLineFragment;
		this.eventDetailFragment = eventDetailFrag;
		tvDone.setVisibility(View.VISIBLE);
		llActionbarButtons.setVisibility(visibility);
		ivSwitch.setVisibility(View.GONE);
		ivLeft.setVisibility(View.GONE);

	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any action-bar click is handled.
		BaseActivity.hideSoftKeyboard(this);
		if (v == ivLeft) {
			GoogleAnalyticsTracker.sendTrackingEvent("UX",
					"RightSwipe",
					"SwipeToMenu", null);
			toggle();
		} else if (v == ivRight) {
			GoogleAnalyticsTracker.sendTrackingEvent("UX",
					"RightSwipe",
					"SwipeToChat", null);
			showSecondaryMenu();
		} else if (v == ivAccept) {

			// With no profile registered, eventDetailFragment must be set. From chat, the profile
			// accepts directly and the bar resets. Otherwise the timeline decides, and only when
			// it returns true does the bar reset and the profile close.
			if (detailProfileFragment == null)
				eventDetailFragment.clickAccept();
			else {
				if (isFromChat) {
					detailProfileFragment.clickAccept();
					setDefaultActionbar();
				} else {
					if (timeLineFragment.clickAccept()) {
						setDefaultActionbar();

						detailProfileFragment.clickDone();
					}
				}
			}

		} else if (v == ivReject) {

			// Same routing as Accept, except the chat path leaves the detail action bar in place.
			if (detailProfileFragment == null)
				eventDetailFragment.clickReject();
			else {
				if (isFromChat) {
					detailProfileFragment.clickReject();
				} else {
					if (timeLineFragment.clickReject()) {
						setDefaultActionbar();
						detailProfileFragment.clickDone();
					}
				}
			}

		} else if (v == tvDone) {
			// With no profile but an event detail registered, the event's Done runs. If
			// settingFragment is also set, its Done runs too, through the else branch below. A
			// profile's Done runs alone and clears the field, so a later Done falls through to the
			// other fragments.
			if (detailProfileFragment == null && eventDetailFragment != null)
				eventDetailFragment.clickDone();
			if (detailProfileFragment != null) {
				detailProfileFragment.clickDone();
				detailProfileFragment = null;
			} else if (settingFragment != null)
				settingFragment.clickDone();
		} else if (v == imgViewChat) {
			if (detailProfileFragment != null) {
				detailProfileFragment.startChat();
			}
		}
	}

	public void setDefaultActionbar() {
		ivSwitch.setVisibility(View.VISIBLE);
		llActionbarButtons.setVisibility(View.GONE);

		// The animation is cleared before hiding; otherwise the running translate animation could
		// keep the view drawn.
		tvDone.clearAnimation();
		tvDone.setVisibility(View.GONE);

		imgViewChat.setVisibility(View.GONE);

		ivLeft.setVisibility(View.VISIBLE);

	}

	/**
	 * Temporarily replaces ivLeft's listener for a ProfileFragment. The next logo tap saves the
	 * profile data, opens the menu and restores this activity as the listener.
	 * setNormalListernerAgain restores it without saving.
	 */
	public void getProfileLogoClick(final Fragment fragment) {

		if (fragment instanceof ProfileFragment) {

			ivLeft.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (fragment instanceof ProfileFragment) {
						((ProfileFragment) fragment).callUpdateAdvertisement();
						getSlidingMenu().showMenu();
						ivLeft.setOnClickListener(BaseActivity.this);

						BaseActivity.hideSoftKeyboard(fragment.getActivity());
						((ProfileFragment) fragment).callAddComplements();
						getSlidingMenu().showMenu();
						ivLeft.setOnClickListener(BaseActivity.this);
					}
				}
			});
		}

	}

	public void setNormalListernerAgain() {
		ivLeft.setOnClickListener(this);

	}

	public static void hideSoftKeyboard(Activity activity) {
		try {
			// Acts only when the input method is active and a view has focus. Exceptions,
			// including a null activity, are ignored.
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive() && activity.getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(activity.getCurrentFocus()
						.getWindowToken(), 0);
			}
		} catch (Exception e) {
		}
	}

	private SlidingMenu.OnOpenListener secondaryOnOpenListener = new SlidingMenu.OnOpenListener() {

		@Override
		public void onOpen() {

			mRightFrag.getConnectedUsers();

		}
	};

	private SlidingMenu.OnCloseListener onCloseListener = new SlidingMenu.OnCloseListener() {

		@Override
		public void onClose() {
			mRightFrag.hideKeyboard();

		}
	};

	/**
	 * This broadcast receiver shows a local notification for an incoming chat
	 * message.
	 */
	private BroadcastReceiver mCountReceiver = new BroadcastReceiver() {
		// Only instances of ImportActivity react, and only to broadcasts whose "isChatNoti" extra
		// is true. A true "notification_msg" preference suppresses exactly one notification and is
		// reset to false. Missing extras default to an empty user, the text "Message received" and
		// an empty jabber id.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BaseActivity.this instanceof ImportActivity) {
				if (intent.hasExtra("isChatNoti")
						&& intent.getExtras().getBoolean(
								"isChatNoti", false)) {

					if (application.isShoulNotify()) {
						if (application.getSharedPreferences().getBoolean(
								"notification_msg", false)) {
							application.savePreferences(
									"notification_msg", false);
						} else {
							buildNotification(intent.getExtras().getString(
									"chat_noti_user", ""), intent
									.getExtras().getString(
											"chat_noti_message",
											"Message received"), intent
									.getExtras().getString(
											"chat_noti_jabber",
											""));
						}
					}
				}
			}
		}

	};

	/**
	 * Cases: in the background, a notification is always sent, with updatePIFlag true only when
	 * the visible chat is with the same sender. In the foreground, a visible chat with the same
	 * sender gets no notification, and a chat with another sender notifies with the flag false.
	 * With no visible chat, updateCancel is also set. Jabber ids are compared ignoring case.
	 */
	public void buildNotification(String user, String message, String jabberId) {

		updatePIFlag = null;
		ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager()
				.findFragmentByTag(ChatFragment.class.getSimpleName());

		if (application.isAppInBackgroun()) {
			if (chatFragment != null && chatFragment.isVisible()) {
				if (chatFragment.getTargetUser().getJabberId()
						.equalsIgnoreCase(jabberId)) {
					updatePIFlag = true;
				} else {
					updatePIFlag = false;
				}
			} else {
				updatePIFlag = false;

			}
			sendLocalNotification(user, message, jabberId);
		} else {
			if (chatFragment != null && chatFragment.isVisible()) {

				if (!chatFragment.getTargetUser().getJabberId()
						.equalsIgnoreCase(jabberId)) {
					updatePIFlag = false;
					sendLocalNotification(user, message, jabberId);
				}
			} else {
				updatePIFlag = false;
				updateCancel = true;

				sendLocalNotification(user, message, jabberId);

			}

		}
	}

	/**
	 * The badge shows only while "is_location_active" is true (default true) and the count is
	 * positive. For example, 3 displays "3", and 0 hides it.
	 */
	public void setTotalCountDisplay(int count) {
		if (application.getSharedPreferences().getBoolean(
				"is_location_active", true)) {
			if (count > 0) {
				tvChatCount.setText(String.valueOf(count));
				tvChatCount.setVisibility(View.VISIBLE);
			} else {
				tvChatCount.setVisibility(View.GONE);
			}
		} else {
			tvChatCount.setVisibility(View.GONE);

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Paired with registerReceiver in onCreate, so it runs on every destroy.
		unregisterReceiver(mCountReceiver);

		// When the application's don't-call-destroy flag is set, teardown is skipped once and the
		// flag cleared. Otherwise the location listener is removed and presence set offline.
		if (!application.isDontCallDestory()) {
			// Leaving the GPS screen keeps the app's location listener, so later fixes still arrive.
			if (!(this instanceof NoGPSActivity))
				application.removeListener();

			application.setPresenceOffline();
		} else {
			application.setDontCallDestory(false);
		}
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		application.setDontCallDestory(false);
		// Removes the notification keys that sendLocalNotification stores (notiType, noti_user_id,
		// intent_jabber_id, noti_user_name) and the related chat and event keys, each with its own
		// synchronous commit.
		application.getSharedPreferences().edit()
				.remove("notiType").commit();
		application.getSharedPreferences().edit()
				.remove("is_chat_noti").commit();
		application.getSharedPreferences().edit()
				.remove("eventId").commit();
		application.getSharedPreferences().edit()
				.remove("intent_message").commit();
		application.getSharedPreferences().edit()
				.remove("intent_jabber_id").commit();
		application.getSharedPreferences().edit()
				.remove("noti_user_name").commit();
		application.getSharedPreferences().edit()
				.remove("noti_user_id").commit();
	}

	/**
	 * Shows a local notification for a chat message of a user; the pending
	 * intent flag is chosen by updatePIFlag and updateCancel.
	 * 
	 * @param user
	 * @param message
	 * @param jabberId
	 * 
	 */
	private void sendLocalNotification(String user, String message,
			String jabberId) {

		// The id is the last underscore-separated part of the jabber id, e.g. "user_42" gives 42.
		// A parse failure leaves 0. It serves as both the PendingIntent request code and the
		// notification id, so a new message from the same sender replaces that sender's
		// notification.
		int notiId = 0;
		try {
			String[] userIdString = jabberId.split("_");
			notiId = Integer.parseInt(userIdString[userIdString.length - 1]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int count = dbHelper.getTotalCount(application.getJabberId());
		BaseActivity.this.setTotalCountDisplay(count);
		Intent intent = new Intent(BaseActivity.this, SplashActivity.class);
		application.savePreferences("notiType", 2);

		// Takes the second underscore-separated part, "42" for "user_42". A jabber id without an
		// underscore throws here, since this line is outside the try.
		application.savePreferences("noti_user_id",
				jabberId.split("_")[1]);
		application.savePreferences("intent_jabber_id", jabberId);
		application.savePreferences("noti_user_name", user);

		// Tapping the notification starts SplashActivity in a new task, clearing any existing one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent pIntent = null;

		// FLAG_UPDATE_CURRENT keeps a matching PendingIntent and refreshes its extras.
		// FLAG_CANCEL_CURRENT cancels it first and creates a new one. FLAG_ONE_SHOT makes the
		// intent usable only once.
		if (updatePIFlag != null && updatePIFlag) {
			pIntent = PendingIntent.getActivity(BaseActivity.this, notiId,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else if (updateCancel) {
			pIntent = PendingIntent.getActivity(BaseActivity.this, notiId,
					intent, PendingIntent.FLAG_CANCEL_CURRENT);
		} else {
			pIntent = PendingIntent.getActivity(BaseActivity.this, notiId,
					intent, PendingIntent.FLAG_ONE_SHOT);
		}

		// setNumber shows a running count of notifications since the last onResume reset
		// noOfMesages.
		Notification noti = new NotificationCompat.Builder(BaseActivity.this)
				.setTicker(message)
				.setContentTitle("PROsimity")
				.setContentText(user + " : " + message)
				.setNumber(++noOfMesages)
				.setSmallIcon(R.drawable.noti_icon)
				.setLargeIcon(
						BitmapFactory.decodeResource(BaseActivity.this
								.getResources(), R.drawable.ic_launcher))
				.setContentIntent(pIntent).build();

		NotificationManager notificationManager = (NotificationManager) BaseActivity.this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Auto-cancel removes the notification once the user taps it.
		noti.flags |= Notification.FLAG_AUTO_CANCEL;

		notificationManager.notify(notiId, noti);

	}

	private int noOfMesages = 0;

	@Override
	protected void onResume() {
		AppEventsLogger.activateApp(this,
				getString(R.string.facebook_app_id));

		// Resets the notification counter and clears the background flag, then restarts the
		// location loop that onPause stopped.
		noOfMesages = 0;
		super.onResume();

		application.setAppInBackground(false);
		startRepeatingTask();
	}

	public void displayVersionVerificationDialog()

	{
		// A new task is created per call, since an AsyncTask cannot be executed twice.
		new GetVersionVerificationDataTask().execute();

	}

	/**
	 * Shows a non-cancelable progress dialog while the version data is fetched off the main
	 * thread. A failed fetch leaves the model null, so no dialog appears.
	 */
	private class GetVersionVerificationDataTask extends
			AsyncTask<Void, Void, Void> {

		private WSGetVersionVerificationData wsGetVersionVerificationData;
		private VersionVerificationModel versionVerificationModel;
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = Util
					.getProgressDialog(BaseActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			try {
				wsGetVersionVerificationData = new WSGetVersionVerificationData(
						BaseActivity.this);

				versionVerificationModel = wsGetVersionVerificationData
						.executeService();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (BaseActivity.this.isFinishing() || isCancelled()) {
				return;
			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (versionVerificationModel != null) {
				if (versionVerificationModel.isUpdateVersion()) {
					VersionVerificationDialogFragment fragment = (VersionVerificationDialogFragment) getSupportFragmentManager()
							.findFragmentByTag(
									VersionVerificationDialogFragment.class
											.getSimpleName());

					// A visible earlier dialog is dismissed first, so only one update dialog is on
					// screen.
					if (fragment != null && fragment.isVisible()) {
						fragment.dismiss();
					}

					fragment = new VersionVerificationDialogFragment();
					fragment.setStyle(DialogFragment.STYLE_NO_FRAME,
							android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
					fragment.setCancelable(false);
					fragment.setVersionVerificationData(versionVerificationModel);

					fragment.show(getSupportFragmentManager(),
							VersionVerificationDialogFragment.class
									.getSimpleName());

				}
			}

		}
	}

	public void setDetailDoneButton(SettingsFragment fragment) {
		this.settingFragment = fragment;

		tvDone.setVisibility(View.VISIBLE);
		ivLeft.setVisibility(View.GONE);

	}

	/**
	 * Per tick: a RUNNING task means this tick is skipped, a PENDING task is executed, and a
	 * FINISHED task is replaced and run. Without network a dialog is shown and the loop stops
	 * until the next onResume.
	 */
	private void updateLocationTask() {
		if (Util.isNetworkAvailable(this)) {
			if (updateLocationTask.getStatus() != AsyncTask.Status.RUNNING) {
				if (updateLocationTask.getStatus() == AsyncTask.Status.PENDING) {
					updateLocationTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

				} else if (updateLocationTask.getStatus() == AsyncTask.Status.FINISHED) {
					updateLocationTask = new UpdateLocationTask();
					updateLocationTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
			}
		} else {

			Util.displayDialog(getString(R.string.app_name),
					getString(R.string.please_check_internet), this,
					false);

			stopRepeatingTask();

		}
	}

	/**
	 * Sends the location update through WSUpdateLocation and keeps its status code and message.
	 * doInBackground always returns null. The two strings start empty, so the comparisons in
	 * onPostExecute still work when the call throws.
	 */
	private class UpdateLocationTask extends
			AsyncTask<Void, Void, ArrayList<UsersAroundLocationModel>> {
		private WSUpdateLocation wsUpdateLocation;
		private String wsResult = "", message = "";

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected ArrayList<UsersAroundLocationModel> doInBackground(
				Void... arg0) {

			try {

				wsUpdateLocation = new WSUpdateLocation(BaseActivity.this);
				wsUpdateLocation.executeService();
				wsResult = wsUpdateLocation.getWsStatus();
				message = wsUpdateLocation.getStatusMessage();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<UsersAroundLocationModel> list) {
			if (wsResult.equalsIgnoreCase("200")
					&& message.equalsIgnoreCase("SUCCESS")) {
			}

		}
	}

	public void setSlidingPanelOpen(boolean isSlidingPanelOpen) {
		this.isSlidingPanelOpen = isSlidingPanelOpen;
	}

	/**
	 * Unchecked shows the events timeline, created once and reused. Checked shows the people
	 * timeline, or a LoadingFragment when none is set or it must reload. In the reload case the
	 * timeline is fetched again and mustReload cleared. When timeLineFragment is null, only the
	 * LoadingFragment is shown here.
	 */
	public void manageSwitch(Boolean isChecked) {
		if (!isChecked) {
			if (eventsTimelineFragment == null) {
				eventsTimelineFragment = EventsTimelineFragment.newInstance(
						"", 10);
			}
			setContainerView(eventsTimelineFragment);
		} else {
			if (timeLineFragment == null || timeLineFragment.mustReload) {
				setContainerView(new LoadingFragment());
				if (timeLineFragment != null && timeLineFragment.mustReload) {
					timeLineFragment.getTimeline(false);
					timeLineFragment.mustReload = false;
				}
			}

			else
				setContainerView(timeLineFragment);
		}
	}
}
