/*
 * Shows a pager of profiles, kept in step with a seek bar and an analog clock that show the
 * selected profile's arrival time, and sends the user's accept, reject, check-in and chat actions.
 * usersAroundList comes from newInstance or setCurrentPage and is shared with each
 * ViewPagerAdapter. onPageSelected updates the labels and, at the list's ends, calls getTimeline,
 * whose TimelineTask merges a reloaded, older or newer page into that list. Actions set
 * strActionName and start TimelineServiceTask, which posts them and, for button actions, removes
 * the profile. mStatusChecker re-posts itself every five minutes while the fragment is visible, to
 * update the location and reload.
 */
package com.calraren.prosimity.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.adapters.ViewPagerAdapter;
import com.calraren.prosimity.common.GoogleAnalyticsTracker;
import com.calraren.prosimity.common.MyAnalogClock;
import com.calraren.prosimity.common.MySeekBar;
import com.calraren.prosimity.common.MyViewPager;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.models.DBContactsModel;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.calraren.prosimity.views.BaseActivity;
import com.calraren.prosimity.webservices.WSEventReject;
import com.calraren.prosimity.webservices.WSGetAllUsersAround;
import com.calraren.prosimity.webservices.WSTimelineService;
import com.calraren.prosimity.webservices.WSUpdateLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

/**
 * Serves as the pager's page listener and as the listener of both button animations,
 * animTranslateAccept and animTranslateReject; onAnimationEnd tells them apart by reference.
 */
public class TimeLineFragment extends Fragment implements View.OnClickListener, MyViewPager.OnPageChangeListener,
        Animation.AnimationListener {

    /**
     * Created in onViewCreated on the main thread, so polling can only be started or stopped once
     * the view exists; it runs mStatusChecker.
     */
    private Handler                 mHandler;
    public MyViewPager              viewPager;
    private ImageView               imgViewAccept;
    private ImageView               imgViewReject;
    private Animation               animTranslateAccept;
    private Animation               animTranslateReject;
    /**
     * An AsyncTask runs only once, so getTimeline starts this instance while it is PENDING and
     * replaces it once it is FINISHED; a RUNNING one blocks new requests.
     */
    private TimelineTask            timelineTask;
    /**
     * Progress is the index of the selected profile; its max is kept at the list size minus one so
     * both ranges match.
     */
    private MySeekBar               skBarTimeLine;
    public LinearLayout             emptyViewLayout;
    public TextView                 emptyViewDescLine1;
    public TextView                 emptyViewDescLine2;
    private ProgressBar             progressBar;
    private String                  TAG                     = getClass().getSimpleName();
    public String                   strRadius               = "";
    /**
     * Request name passed to WSGetAllUsersAround on every fetch; newInstance sets it to
     * getpeopleService.
     */
    public String                   strRequest              = "";
    /**
     * Action sent by TimelineServiceTask: the accept or reject string, or next and previous as set
     * by onPageSelected when the user moves between profiles.
     */
    private String                  strActionName           = "";
    private String                  strTargetUserId         = "";
    /**
     * Chat id of the selected profile, built by onPageSelected from the first name without spaces
     * and the user id; used as the presence target on accept.
     */
    private String                  strTargetJID            = "";
    private UpdateLocationTask      updateLocationTask;
    /**
     * Re-posts itself before doing the work, so the next tick is queued before any work starts.
     * When the fragment is not visible it neither re-posts nor works, which ends the chain until
     * startRepeatingTask runs again.
     */
    private Runnable                mStatusChecker          = new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    if (isVisible()) {
                                                                        mHandler.postDelayed(mStatusChecker, mInterval);
                                                                        updateLocationTask();
                                                                        getTimeline(false);
                                                                    }
                                                                }
                                                            };
    /**
     * Set by the accept and reject methods so that the onPageSelected they trigger while
     * repositioning clears it instead of recording next or previous.
     */
    private boolean                 isAcceptReject          = false;
    /**
     * Index of the profile last handled by onPageSelected; accept, reject, chat and the event
     * tasks act on the profile at this index.
     */
    public int                      lastPosition            = 0;
    /**
     * Offset sent for older pages; getTimeline sets it one past currentIntersectionPosition.
     */
    private int                     start                   = 0;
    /**
     * count and countFuture keep their initial 0 in this class and are sent as they are with each
     * page request.
     */
    private int                     count                   = 0;
    /**
     * Offset sent for newer pages; getTimeline derives it from the list size and
     * currentIntersectionPosition.
     */
    private int                     startFuture             = 0;
    private int                     countFuture             = 0;
    /**
     * Request mode string: true for a full reload, false for older profiles, future for newer
     * ones; doInBackground compares it by reference.
     */
    private String                  shoudUpdate             = "false";
    /**
     * Whether the request in flight, or the last one sent, asks for older profiles; onPostExecute
     * then prepends instead of replacing.
     */
    public boolean                  isLoadMore;
    /**
     * Same for newer profiles, which onPostExecute appends.
     */
    private boolean                 isLoadMoreFuture;
    public boolean                  mustReload              = false;
    /**
     * Armed by onPageSelected when the first profile is selected and cleared by getTimeline when
     * it uses it; a null result sets it again so the next visit retries.
     */
    public boolean                  canLoadMore             = false;
    /**
     * Same for the last profile and the newer page.
     */
    private boolean                 canLoadMoreFuture       = false;
    /**
     * Shared by reference with every ViewPagerAdapter made here. Removals and page merges change
     * it in place; setEmptyView and setCurrentPage instead assign another list.
     */
    public ArrayList<UsersAroundLocationModel> usersAroundList;
    /**
     * Set when the accept or reject button starts its animation; TimelineServiceTask.onPostExecute
     * then removes the profile and clears it.
     */
    private boolean                 fromButton              = false;
    private XMPPConnection          connection;
    private RelativeLayout          rlSeekTime;
    private RelativeLayout          rlMainSeekBar;
    private ProsimityApplication    application;
    private TextView                txtDate;
    private TextView                txtTime;
    private TextView                txtNearBy;
    /**
     * Set to the list size when profiles are shown or merged, and to 0 for the empty view.
     */
    private int                     totalProfilesSeen       = 0;
    private MyAnalogClock           analogClock;
    // Fetch data every 5 minutes
    private int                     mInterval               = 5 * 60 * 1000;
    /**
     * Copied into WSGetAllUsersAround before each fetch.
     */
    public int                      eventId                 = 0;
    /**
     * Index the single tap on the clock returns to. A prepended older page shifts it by the page's
     * size, and a full reload takes it from the service.
     */
    public int                      currentIntersectionPosition = 0;
    /**
     * Read together with connectionFragment by onResume to open a pending ConnectionFragment.
     */
    private boolean                 showConnection          = false;
    private GestureDetector         gestureDetector;
    /**
     * Holds the handler for the delayed label placement in the seek bar listener.
     */
    private Handler                 seekBarHandler;
    /**
     * Previous seek bar progress, compared with the new one to pick the analytics swipe event.
     */
    private int                     lastSwipePosition       = 0;
    private ConnectionFragment      connectionFragment;
    private boolean                 isAlreadyFriend         = false;
    /**
     * Page last passed to onPageSelected; read for the seek bar progress and the button states.
     */
    private int                     selectedPosition        = 0;
    /**
     * Result flag of the view-posting accept and reject methods; it turns true only inside their
     * posted runnables.
     */
    private boolean                 isAccept                = false;
    /**
     * Set in onStop while visible so the next visible onResume offers the version dialog.
     */
    private boolean                 isVersionVerificationRequired = false;
    /**
     * Last date and time label pair; with groupByTime on, the seek bar moves only when this
     * changes.
     */
    private String                  previousSeekBarDateTime = "";
    /**
     * Page view of the profile being animated; the check-in listeners read it when the animation
     * ends.
     */
    private View                    focusedView;
    private ViewPagerAdapter        mAdapter;

    /**
     * Mode flags, set to fixed values by newInstance. isTimeBased places the time label over the
     * thumb, hasPast allows older pages at the first profile, hasOnlyFuture allows newer pages in
     * short lists, and groupByTime holds the thumb while the label stays the same.
     */
    public boolean                  isTimeBased;
    public boolean                  hasPast;
    public boolean                  hasOnlyFuture;
    public boolean                  groupByTime;
    /**
     * False for profiles already accepted or already friends; the accept and reject buttons then
     * open a chat instead.
     */
    private boolean                 isSwipeEnable;

    /**
     * Retitles the activity both when this fragment is hidden and when it is shown again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        ((BaseActivity) getActivity()).changeTitle(null);
    }

    /**
     * Setup order matters: application must be set before setUnreadMessageCount, and every view
     * from initComponents must exist before displayTimelineProfiles and registerListeners use
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent, so the root takes no layout parameters from the container.
        View view = inflater.inflate(R.layout.fragment_timeline_layout, null);
        Util.setupUI(view, getActivity());
        Util.hideSoftKeyboard(getActivity());
        GoogleAnalyticsTracker.sendTrackingEvent("InAppScreen", "ScreenLoaded", "Timeline", null);
        ((BaseActivity) getActivity()).overrideFonts(getActivity(), view);
        ((BaseActivity) getActivity()).setDefaultActionbar();
        ((BaseActivity) getActivity()).changeTitle(null);

        // Both tasks start PENDING, so the first poll or reload runs these instances directly.
        updateLocationTask = new UpdateLocationTask();
        timelineTask = new TimelineTask();

        application = (ProsimityApplication) getActivity().getApplicationContext();
        connection = application.getConnection();
        // Connects only when there is a network and no chat connection yet; ConnetionTask stores
        // the new connection in the field from its worker thread.
        if (Util.isNetworkAvailable(getActivity()) && connection == null) {
            new ConnetionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        initComponents(view);
        setComponentVisibility();
        setUnreadMessageCount();
        displayTimelineProfiles();
        registerListeners();

        return view;
    }

    private void initComponents(View view) {
        analogClock = (MyAnalogClock) view.findViewById(R.id.fragment_timeline_clock);
        // 6:30 is the clock's idle face, the same one setEmptyView sets.
        analogClock.setTime(6, 30, 0);
        imgViewAccept = (ImageView) view.findViewById(R.id.fragment_timeline_iv_accept);
        imgViewReject = (ImageView) view.findViewById(R.id.fragment_timeline_iv_reject);

        skBarTimeLine = (MySeekBar) view.findViewById(R.id.fragment_timeline_skBarTime);
        skBarTimeLine.setThumb(getResources().getDrawable(R.drawable.arrow_seekbar));
        skBarTimeLine.setThumbOffset(0);
        emptyViewLayout = (LinearLayout) view.findViewById(R.id.fragment_timeline_ll_emptyview);
        emptyViewDescLine1 = (TextView) view.findViewById(R.id.fragment_timeline_ll_emptyview_desc_line1);
        emptyViewDescLine2 = (TextView) view.findViewById(R.id.fragment_timeline_ll_emptyview_desc_line2);
        rlSeekTime = (RelativeLayout) view.findViewById(R.id.fragment_timeline_llSeekTime);
        rlMainSeekBar = (RelativeLayout) view.findViewById(R.id.fragment_timeline_rlMainSeekBar);

        txtDate = (TextView) view.findViewById(R.id.fragment_timeline_txtDate);
        txtTime = (TextView) view.findViewById(R.id.fragment_timeline_txtTime);
        txtNearBy = (TextView) view.findViewById(R.id.fragment_timeline_txt_nearby);
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_timeline_pb);
        // Loaded from the application context; both animations use this fragment as listener, so
        // onAnimationEnd can send the action.
        animTranslateAccept = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.translate_event_up);
        animTranslateReject = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.translate_event_down);

        animTranslateAccept.setAnimationListener(this);
        animTranslateReject.setAnimationListener(this);

        viewPager = (MyViewPager) view.findViewById(R.id.fragment_timeline_viewpager);
        viewPager.bringToFront();
        // Keeps up to ten pages on each side of the current one alive instead of the default one.
        viewPager.setOffscreenPageLimit(10);
        viewPager.setClipToPadding(false);
        viewPager.setPageMargin(5);
        // This fragment's onPageSelected drives the labels, target ids and paging.
        viewPager.setOnPageChangeListener(this);

        setupTimelineSeekbar();
        // Fed only by touches on the analog clock, registered in registerListeners.
        gestureDetector = new GestureDetector(getActivity(), new GestureListener());
    }

    public ImageView getImgViewAccept() {
        return imgViewAccept;
    }

    public ImageView getImgViewReject() {
        return imgViewReject;
    }

    /**
     * Keeps the seek bar and the pager in step both ways. A drag moves the pager; a progress set
     * from code, as getUpdatedTime does, only repositions the time label over the thumb.
     */
    private void setupTimelineSeekbar() {
        skBarTimeLine.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(final SeekBar seekbar, final int position, final boolean fromUser) {

                // A higher progress than before is logged as a right swipe and a lower one as a
                // left swipe; equal values log nothing.
                if (position > lastSwipePosition) {
                    GoogleAnalyticsTracker.sendTrackingEvent("UX", "RightSwipe", "PreviousProfile", null);
                } else if (position < lastSwipePosition) {
                    GoogleAnalyticsTracker.sendTrackingEvent("UX", "LeftSwipe", "NextProfile", null);
                }
                lastSwipePosition = position;

                // A drag selects the page, and onPageSelected then sets the same index back as
                // progress.
                if (fromUser) {
                    viewPager.setCurrentItem(position);
                } else {
                    // Layout is only requested here; the thumb bounds read next come from the last
                    // finished layout.
                    skBarTimeLine.requestLayout();
                    rlMainSeekBar.requestLayout();
                    Rect r = skBarTimeLine.getSeekBarThumb().getBounds();

                    // A left edge of 0 is taken to mean the panel has not been laid out yet.
                    if (rlMainSeekBar.getLeft() == 0) {
                        // Layout not done yet, position the time label a bit later
                        seekBarHandler = new Handler();
                        // After 300 ms the bounds are read again; the getActivity check skips the
                        // update once the fragment has been detached.
                        seekBarHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            Rect r = skBarTimeLine.getSeekBarThumb().getBounds();
                                            if (isTimeBased) {
                                                // Centres the label over the thumb: panel x + bar x
                                                // + thumb centre - half the label width. A panel at
                                                // 0, a bar at 20, a thumb with left 100 and width 40
                                                // and a label 80 wide give 0 + 20 + 120 - 40 = 100.
                                                rlSeekTime.setX(rlMainSeekBar.getX() + skBarTimeLine.getX() + (r.left + r.width() / 2) - rlSeekTime.getWidth() / 2);
                                            }

                                            // The panel, and in time based mode the label, become
                                            // visible only here, after the label has been placed.
                                            if (rlMainSeekBar.getVisibility() != View.VISIBLE) {
                                                rlMainSeekBar.setVisibility(View.VISIBLE);
                                                if (isTimeBased) {
                                                    rlSeekTime.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }, 300);
                    } else {
                        // Same placement as in the delayed branch, done at once because layout is
                        // finished.
                        if (isTimeBased) {
                            rlSeekTime.setX(rlMainSeekBar.getX() + skBarTimeLine.getX() + (r.left + r.width() / 2) - rlSeekTime.getWidth() / 2);
                        }
                        if (rlMainSeekBar.getVisibility() != View.VISIBLE) {
                            rlMainSeekBar.setVisibility(View.VISIBLE);
                            if (isTimeBased) {
                                rlSeekTime.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the pager and labels and sets their fonts; displayTimelineProfiles may switch to the
     * empty view right after.
     */
    private void setComponentVisibility() {
        emptyViewLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        txtDate.setVisibility(View.VISIBLE);
        txtTime.setVisibility(View.VISIBLE);
        txtTime.setTypeface(Util.getTypefaceRegular(getActivity()));
        txtDate.setTypeface(Util.getTypefaceRegular(getActivity()));
        txtNearBy.setTypeface(Util.getTypefaceSemiBold(getActivity()));
    }

    private void setUnreadMessageCount() {
        // Counts the unread messages stored for the user's own jabber id and hands the total to
        // the activity.
        int unreadMessageCount = application.getDbHelper().getTotalCount(application.getJabberId());
        ((BaseActivity) getActivity()).setTotalCountDisplay(unreadMessageCount);
    }

    /**
     * Builds a new adapter over usersAroundList and moves to lastPosition, or shows the empty view
     * for a null or empty list.
     */
    public void displayTimelineProfiles() {
        if (usersAroundList != null && usersAroundList.size() > 0) {
            // Max is the last index: 5 profiles give progress 0 to 4.
            skBarTimeLine.setMax(usersAroundList.size() - 1);
            mAdapter = new ViewPagerAdapter(this, usersAroundList);
            viewPager.setAdapter(mAdapter);
            viewPager.setSelected(true);
            // ViewPager limits the item to the adapter's range, so an old lastPosition beyond the
            // list lands on the last page.
            setCurrentItem(lastPosition, true);
            // This sets the accept and reject buttons for the selected profile without a real
            // scroll.
            onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);

            // Brings lastPosition into range too: with 5 profiles, 7 becomes 4.
            if (lastPosition > usersAroundList.size() - 1) {
                lastPosition = usersAroundList.size() - 1;
            }
            strTargetUserId = usersAroundList.get(lastPosition).getUserId();
            try {
                // Sets the clock, date, time and seek bar from the arrival time; its own errors
                // are already caught inside.
                getUpdatedTime(usersAroundList.get(lastPosition).getArrivalTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
            totalProfilesSeen = usersAroundList.size();
            mAdapter.notifyDataSetChanged();
            viewPager.invalidate();
        } else {
            setEmptyView();
        }
    }

    /**
     * Clock touches go to the gesture detector. Returning true for every event keeps the whole
     * touch sequence coming, which double and single tap detection need.
     */
    public void registerListeners() {
        imgViewAccept.setOnClickListener(this);
        imgViewReject.setOnClickListener(this);
        analogClock.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 123 that carries data triggers a full reload.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                ((BaseActivity) getActivity()).changeTitle(null);
                getTimeline(false);
            }
        }
    }

    /**
     * Assigns a new empty list instead of clearing the old one, hides both buttons, and shows
     * today and now with the idle 6:30 clock.
     */
    private void setEmptyView() {
        usersAroundList = new ArrayList<UsersAroundLocationModel>();
        mAdapter = new ViewPagerAdapter(this, usersAroundList);
        viewPager.setAdapter(mAdapter);
        emptyViewLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        totalProfilesSeen = 0;
        analogClock.setTime(6, 30, 0);
        imgViewAccept.setVisibility(View.INVISIBLE);
        imgViewReject.setVisibility(View.INVISIBLE);

        emptyViewLayout.setVisibility(View.VISIBLE);
        txtDate.setText(R.string._today);
        txtTime.setText(R.string._now);
        setEmptyViewText();
    }

    public void setEmptyViewText() {}

    public MyViewPager getViewPager() {
        viewPager.invalidate();
        return viewPager;
    }

    /**
     * Called from each poll tick; it shares its network check and no-network dialog with
     * getTimeline.
     */
    private void updateLocationTask() {
        if (Util.isNetworkAvailable(getActivity())) {
            // A PENDING task runs as it is and a FINISHED one is replaced by a fresh instance;
            // a RUNNING one is left to finish. Without a network the poll stops.
            if (updateLocationTask.getStatus() != AsyncTask.Status.RUNNING) {
                if (updateLocationTask.getStatus() == AsyncTask.Status.PENDING) {
                    updateLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (updateLocationTask.getStatus() == AsyncTask.Status.FINISHED) {
                    updateLocationTask = new UpdateLocationTask();
                    updateLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } else {
            // Without a network a dialog is shown and polling stops; the same tick's getTimeline
            // call makes the same check.
            Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet),
                    getActivity(), false);

            stopRepeatingTask();
        }
    }

    /**
     * Each call posts one more delayed run. Runs already queued stay queued, and only
     * stopRepeatingTask removes them all.
     */
    public void startRepeatingTask() {
        mHandler.postDelayed(mStatusChecker, mInterval);
    }

    /**
     * Removes every queued run of mStatusChecker, whichever call posted it.
     */
    public void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }

    /**
     * Only a visible fragment stops polling here; a hidden one ends the chain itself at its next
     * tick, which finds it not visible.
     */
    @Override
    public void onPause() {
        if (isVisible()) {
            stopRepeatingTask();
        }
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();
        if (isVisible()) {
            Log.e("TimeLineFragment : ", "Onstop Called");
            // Makes the next visible onResume show the version dialog.
            isVersionVerificationRequired = true;
            // Keeps the buttons drawn above the pager.
            imgViewAccept.bringToFront();
            imgViewReject.bringToFront();
            stopRepeatingTask();
        }
    }

    @Override
    public void onResume() {
        // All of this runs only when the fragment is visible; a hidden fragment resumes without
        // polling.
        if (isVisible()) {
            if (showConnection) {
                showConnection = false;
                if (connectionFragment != null) {
                    ((BaseActivity) getActivity()).setContainerView(connectionFragment);
                }
            }
            startRepeatingTask();
            if (isVisible()) {

                Log.e("TimeLineFragment : ", "Onresume Called");

                if (showConnection) {
                    if (connectionFragment != null) {
                        ((BaseActivity) getActivity()).setContainerView(connectionFragment);
                    }
                }
                startRepeatingTask();
                // The dialog is shown when onStop flagged it or the application marks the first
                // check. When the application says the dialog's own navigation caused this resume,
                // only that flag is cleared.
                if (isVersionVerificationRequired || application.isVersionVerificationFirstTime()) {
                    if (!application.isVersionVerificationDialogNavigation()) {
                        ((BaseActivity) getActivity()).displayVersionVerificationDialog();
                        isVersionVerificationRequired = false;
                        application.setVersionVerificationFirstTime(false);
                    } else {
                        application.setVersionVerificationDialogNavigation(false);
                    }
                } else {
                    application.setVersionVerificationDialogNavigation(false);
                }
            }
        }

        super.onResume();
        // setupTimeline runs on every resume, visible or not.
        setupTimeline();
    }

    @Override
    public void onDestroyView() {
        if (isVisible()) {
            stopRepeatingTask();
        }
        super.onDestroyView();
    }

    /**
     * The handler exists from here on; the first tick comes after three minutes, then one every
     * mInterval while the fragment is visible.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mHandler = new Handler();
        mHandler.postDelayed(mStatusChecker, 3 * 60 * 1000);
        super.onViewCreated(view, savedInstanceState);
    }

    public void setPagerScrollEnabled(boolean isScrollEnabled) {
        viewPager.setScrollEnabled(isScrollEnabled);
    }

    /**
     * Scales side pages down by at most 5 % and shifts them sideways.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.95f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = viewPager.getWidth();
            int pageHeight = viewPager.getHeight();
            // Scale is 1 - |position| but never below 0.95: position 0 gives 1, while 0.5 and -0.5
            // give 0.95.
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            // Margins are the size lost by scaling, split per side: a 1000 by 1600 pager at scale
            // 0.95 gives horzMargin 25 and vertMargin 40.
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;

            // Both branches give |horzMargin - vertMargin / 2|, which is 5 in the example above,
            // as a rightward shift.
            if (position < 0) {
                view.setTranslationX(Math.abs(horzMargin - vertMargin / 2));
            } else {
                view.setTranslationX(Math.abs(-horzMargin + vertMargin / 2));
            }
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        }
    }

    /**
     * Converts the arrival time from UTC to the device zone, then sets the clock, the date label,
     * the time label and the seek bar from it. Returns the local time string, or null when the
     * parse fails; every exception is caught here.
     */
    private String getUpdatedTime(String date) {
        String result = null;
        try {
            // The input is read as UTC in the pattern yyyy-MM-dd HH:mm:ss.S and written back in
            // the same pattern in the device zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            TimeZone localTimeZone = Calendar.getInstance().getTimeZone();
            SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
            localFormat.setTimeZone(localTimeZone);
            result = localFormat.format(sdf.parse(date));
            // In that pattern characters 11-12 hold the hour and 14-15 the minute, so the clock
            // shows the local hour and minute.
            int hours = Integer.valueOf(result.substring(11, 13));
            int minutes = Integer.valueOf(result.substring(14, 16));
            analogClock.setTime(hours, minutes, 0);

            // Parsing the local string back gives the same instant, now in a Calendar for the day
            // comparisons.
            Date dateLocal = localFormat.parse(result);
            Calendar calendarArrival = Calendar.getInstance();
            Calendar calendarCurrent = Calendar.getInstance();
            calendarArrival.setTime(dateLocal);

            // The same year, month and day as now shows today.
            if ((calendarArrival.get(Calendar.YEAR) == calendarCurrent.get(Calendar.YEAR))
                    && (calendarArrival.get(Calendar.MONTH) == calendarCurrent.get(Calendar.MONTH))
                    && (calendarArrival.get(Calendar.DATE) == calendarCurrent.get(Calendar.DATE))) {
                txtDate.setText(R.string._today_seek);
            } else {
                // daysBetween returns a long, so the middle branch means exactly 1 and shows
                // yesterday; every other count, negative ones included, shows the date from
                // Util.getAlteredTime.
                long days = Util.daysBetween(calendarArrival, calendarCurrent);
                if (days < 0) {
                    txtDate.setText(Util.getAlteredTime(result));
                } else if (days > 0 && days <= 1) {
                    txtDate.setText(R.string._yesterday_seek);
                } else {
                    txtDate.setText(Util.getAlteredTime(result));
                }
            }

            // Seconds from now to the arrival; a positive value means the arrival lies ahead.
            long diff = TimeUnit.MILLISECONDS.toSeconds(calendarArrival.getTimeInMillis())
                    - TimeUnit.MILLISECONDS.toSeconds(calendarCurrent.getTimeInMillis());

            // From 180 s ago up to 24 h ahead counts as now. An arrival 600 s ago gives -600 and
            // shows the rounded time; one 7200 s ahead shows now.
            if (diff <= 24 * 60 * 60 && diff >= -180) {
                txtTime.setText(R.string._now_seek);
            } else {
                // Also resets the clock to the minute rounded down.
                roundoffTime(calendarArrival.get(Calendar.HOUR_OF_DAY), calendarArrival.get(Calendar.MINUTE));
            }

            // Label pair used to detect a change of the shown slot.
            String dateTime = txtDate.getText().toString() + " " + txtTime.getText().toString();
            // The thumb and label move on the first call, on any label change, or always when
            // groupByTime is off. Otherwise profiles sharing a label keep the thumb where the
            // first of them put it.
            if (previousSeekBarDateTime.equals("") || !previousSeekBarDateTime.equals(dateTime) || !groupByTime) {
                // Progress comes from selectedPosition, the page last selected, not from the
                // profile whose time was passed in.
                skBarTimeLine.setProgress(selectedPosition);
                Rect r = skBarTimeLine.getSeekBarThumb().getBounds();

                // Same centring formula as in the seek bar listener.
                if (isTimeBased) {
                    rlSeekTime.setX(rlMainSeekBar.getX() + skBarTimeLine.getX() + (r.left + r.width() / 2)
                            - rlSeekTime.getWidth() / 2);
                }
                previousSeekBarDateTime = dateTime;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Rounds the minute down to a multiple of 5 and shows it in 12-hour form: 47 gives 45, and 3
     * gives 0 and the string h:0:00.
     */
    private void roundoffTime(int hours, int minutes) {
        try {
            int extra = minutes % 5;
            minutes = minutes + (-extra);
            txtTime.setText(Util.Convert24to12(hours + ":" + minutes + ":00"));
            analogClock.setTime(hours, minutes, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter shadows the field; this.isLoadMore is the field. Nothing happens unless the
     * fragment is added, and nothing changes while a TimelineTask runs. If no load flag is armed,
     * a load-more call sends the previous request type again.
     */
    public void getTimeline(boolean isLoadMore) {
        if (isAdded()) {
            if (Util.isNetworkAvailable(getActivity())) {
                if (timelineTask.getStatus() != AsyncTask.Status.RUNNING) {
                    // shoudUpdate selects the request: "true" for a full reload, "false" for an
                    // older page, "future" for a newer page. If both load flags are set, the
                    // future branch runs last and only the newer page is asked for.
                    if (isLoadMore) {
                        if (canLoadMore) {
                            // The older page starts after the intersection: an intersection at 3
                            // gives start 4.
                            start = currentIntersectionPosition + 1;
                            shoudUpdate = "false";
                            this.isLoadMore = true;
                            isLoadMoreFuture = false;
                            canLoadMore = false;
                        }
                        if (canLoadMoreFuture) {
                            // The newer page offset counts the profiles after the intersection: 12
                            // profiles with the intersection at 3 give 8, or 9 when there is no
                            // past.
                            startFuture = usersAroundList.size() - currentIntersectionPosition - 1;
                            if (!hasPast) {
                                startFuture = startFuture + 1;
                            }
                            shoudUpdate = "future";
                            this.isLoadMore = false;
                            isLoadMoreFuture = true;
                            canLoadMoreFuture = false;
                        }
                    } else {
                        shoudUpdate = "true";
                        this.isLoadMore = false;
                        canLoadMore = false;
                        isLoadMoreFuture = false;
                        canLoadMoreFuture = false;
                    }
                    // Same PENDING and FINISHED handling as updateLocationTask.
                    if (timelineTask.getStatus() == AsyncTask.Status.PENDING) {
                        timelineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else if (timelineTask.getStatus() == AsyncTask.Status.FINISHED) {
                        timelineTask = new TimelineTask();
                        timelineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

            } else {
                // A missing network shows a dialog and ends polling.
                Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet),
                        getActivity(), false);

                stopRepeatingTask();
            }
        }
    }

    /**
     * Starts a new TimelineServiceTask on every call, with no in-flight check. The task copies
     * strActionName, lastPosition and strTargetUserId when it is made, so callers set them first.
     */
    public void getTimelineService() {

        if (Util.isNetworkAvailable(getActivity())) {
            new TimelineServiceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(),
                    false);

        }

        if (!isAdded()) {}
    }

    /**
     * Removes the selected profile at once, rebuilds the adapter, sends the accept and steps back
     * one profile. Returns false only when a step throws.
     */
    public boolean clickAccept() {
        boolean isAccepted = true;
        try {
            isAcceptReject = true;
            strActionName = getActivity().getString(R.string.accept);
            viewPager.setEnabled(false);
            // Kept before removal; the task started below also copies lastPosition, which still
            // holds this index.
            int position = lastPosition;

            // Out-of-range indexes are skipped, so an empty list does not throw here.
            if (position < usersAroundList.size() && position >= 0) {
                usersAroundList.remove(position);
            }

            // A fresh adapter over the same list; setAdapter puts the pager back at index 0.
            mAdapter = new ViewPagerAdapter(this, usersAroundList);
            viewPager.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

            usersAroundList.trimToSize();
            viewPager.invalidate();
            // Built after strActionName is set; unless fromButton is set, the task only sends the
            // action and leaves the list alone.
            getTimelineService();

            if (usersAroundList.size() > 0) {
                // Index 0 stays at 0; otherwise the previous profile is shown, so removing index 4
                // of 6 moves to 3.
                if (position == 0) {
                    setCurrentItem(position, true);
                    // An explicit call covers index 0, where setAdapter already left the pager and
                    // no event fires; isAcceptReject makes it skip next or previous.
                    onPageSelected(viewPager.getCurrentItem());
                } else {
                    setCurrentItem(position - 1, true);
                    viewPager.setSelected(true);
                    onPageSelected(viewPager.getCurrentItem());
                }
            } else {
                setEmptyView();
            }

        } catch (Exception e) {
            isAccepted = false;
            e.printStackTrace();
        }
        return isAccepted;
    }

    /**
     * Sends the accept first, then removes the profile and repositions in a runnable posted to the
     * view, so the list changes only after this method returns. isAccept turns true at the end of
     * that runnable.
     */
    public boolean clickAccept(final View view) {
        isAccept = false;
        try {
            isAcceptReject = true;
            strActionName = getActivity().getString(R.string.accept);
            viewPager.setEnabled(false);

            getTimelineService();

            view.post(new Runnable() {

                @Override
                public void run() {
                    int position = lastPosition;
                    if (usersAroundList.size() > 0) {
                        // Only emptiness is checked; lastPosition is read when the runnable runs.
                        usersAroundList.remove(position);
                    }

                    usersAroundList.trimToSize();

                    // The old adapter is notified before being replaced by a new one over the same
                    // list.
                    mAdapter.notifyDataSetChanged();
                    mAdapter = new ViewPagerAdapter(TimeLineFragment.this, usersAroundList);
                    viewPager.setAdapter(mAdapter);
                    viewPager.invalidate();

                    if (usersAroundList.size() > 0) {

                        // At index 0 this asks for -1, which ViewPager brings up to 0.
                        setCurrentItem(position - 1, true);
                        viewPager.setSelected(true);
                        onPageSelected(viewPager.getCurrentItem());
                    } else {
                        setEmptyView();
                    }
                    isAccept = true;
                }

            });

        } catch (Exception e) {
            isAccept = false;

            e.printStackTrace();
        }
        return isAccept;
    }

    /**
     * Sends reject through TimelineServiceTask, then RejectEventTask calls the event reject
     * service and removes the profile when it returns. RejectEventTask uses execute, so it runs on
     * AsyncTask's serial executor, not the thread pool used elsewhere.
     */
    public void rejectEvent(final View view) {
        try {
            strActionName = getActivity().getString(R.string.reject);
            viewPager.setEnabled(false);

            getTimelineService();
            RejectEventTask rejectEventTask = new RejectEventTask(view);
            rejectEventTask.execute();
        } catch (Exception e) {
            isAccept = false;
            e.printStackTrace();
        }
    }

    /**
     * Same flow as clickAccept() for reject, but with no try block, so a failure reaches the
     * caller; otherwise it returns true.
     */
    public boolean clickReject() {
        isAcceptReject = true;
        strActionName = getActivity().getString(R.string.reject);
        viewPager.setEnabled(false);

        int position = lastPosition;
        // Only emptiness is checked before removing at lastPosition.
        if (usersAroundList.size() > 0) {
            usersAroundList.remove(position);
        }

        usersAroundList.trimToSize();

        mAdapter = new ViewPagerAdapter(this, usersAroundList);
        viewPager.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        viewPager.invalidate();

        getTimelineService();

        if (usersAroundList.size() > 0) {
            if (position == 0) {
                setCurrentItem(position, true);
                onPageSelected(viewPager.getCurrentItem());
            } else {
                setCurrentItem(position - 1, true);
                onPageSelected(viewPager.getCurrentItem());
            }
        } else {
            setEmptyView();
        }

        return true;
    }

    /**
     * Reject counterpart of clickAccept(View), with the same posted removal and isAccept handling.
     */
    public boolean clickReject(final View view) {
        isAccept = false;
        try {
            isAcceptReject = true;
            strActionName = getActivity().getString(R.string.reject);
            viewPager.setEnabled(false);

            getTimelineService();

            view.post(new Runnable() {

                @Override
                public void run() {
                    int position = lastPosition;
                    if (usersAroundList.size() > 0) {
                        usersAroundList.remove(position);
                    }
                    usersAroundList.trimToSize();

                    mAdapter.notifyDataSetChanged();
                    mAdapter = new ViewPagerAdapter(TimeLineFragment.this, usersAroundList);
                    viewPager.setAdapter(mAdapter);

                    if (usersAroundList.size() > 0) {

                        // Index 0 leads to -1 here too, which ViewPager brings up to 0.
                        setCurrentItem(position - 1, true);
                        onPageSelected(viewPager.getCurrentItem());
                    } else {
                        setEmptyView();
                    }
                    isAccept = true;
                }

            });
        } catch (Exception e) {
            isAccept = false;
            e.printStackTrace();
        }
        return isAccept;
    }

    /**
     * With swiping enabled, accept checks in an event profile that is not checked in, does nothing
     * for a checked-in event, and otherwise plays the accept animation whose end sends the action.
     * Reject unchecks a checked-in event, does nothing for other events, and otherwise plays the
     * reject animation. With swiping disabled both buttons open a chat.
     */
    @Override
    public void onClick(View view) {
        if (view == imgViewAccept) {
            if (isSwipeEnable) {
                strActionName = getActivity().getString(R.string.accept);
                // The profile type eventProfile marks an event; check-in goes through the adapter
                // after the animation ends.
                if (usersAroundList.get(lastPosition).getProfileType().equals("eventProfile")) {
                    if (!usersAroundList.get(lastPosition).isCheckedIn()) {
                        // Stored in the field because the listener reads it when the animation
                        // ends.
                        focusedView = mAdapter.getView(lastPosition);
                        Animation animation = AnimationUtils.loadAnimation(application.getApplicationContext(),
                                R.anim.translate_event_up);
                        focusedView.startAnimation(animation);
                        animation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {}

                            @Override
                            public void onAnimationRepeat(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ImageView ivInterested = (ImageView) focusedView
                                        .findViewById(R.id.item_view_iv_interested);
                                ImageView ivNotInterested = (ImageView) focusedView
                                        .findViewById(R.id.item_view_iv_not_interested);
                                ImageView imgViewConnectionBadge = (ImageView) focusedView
                                        .findViewById(R.id.item_view_imgview_connection_badge);
                                RelativeLayout relMainParent = (RelativeLayout) focusedView
                                        .findViewById(R.id.viewpager_item_main_layout);

                                mAdapter.checkInEvent(relMainParent, ivInterested, ivNotInterested,
                                        imgViewConnectionBadge, usersAroundList.get(lastPosition).getEventId(),
                                        lastPosition);
                            }
                        });
                    }
                } else {
                    // fromButton makes TimelineServiceTask remove the profile once the service
                    // replies; onAnimationEnd starts that task.
                    fromButton = true;
                    focusedView = mAdapter.getView(lastPosition);
                    // When no page view is returned, no animation plays and so no action is sent.
                    if (focusedView != null) {
                        focusedView.startAnimation(animTranslateAccept);
                    }
                }
            } else {
                startChat();
            }
        } else if (view == imgViewReject) {
            if (isSwipeEnable) {
                strActionName = getActivity().getString(R.string.reject);
                if (!usersAroundList.get(lastPosition).getProfileType().equals("eventProfile")) {
                    fromButton = true;
                    // A local variable, so the field keeps its earlier value here.
                    View focusedView = mAdapter.getView(lastPosition);
                    if (focusedView != null) {
                        focusedView.startAnimation(animTranslateReject);
                    }
                } else {
                    if (usersAroundList.get(lastPosition).isCheckedIn()) {

                        focusedView = mAdapter.getView(lastPosition);
                        Animation animation = AnimationUtils.loadAnimation(application.getApplicationContext(),
                                R.anim.translate_event_down);
                        focusedView.startAnimation(animation);
                        animation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {}

                            @Override
                            public void onAnimationRepeat(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ImageView ivInterested = (ImageView) focusedView
                                        .findViewById(R.id.item_view_iv_interested);
                                ImageView ivNotInterested = (ImageView) focusedView
                                        .findViewById(R.id.item_view_iv_not_interested);
                                ImageView imgViewConnectionBadge = (ImageView) focusedView
                                        .findViewById(R.id.item_view_imgview_connection_badge);
                                RelativeLayout relMainParent = (RelativeLayout) focusedView
                                        .findViewById(R.id.viewpager_item_main_layout);
                                mAdapter.unCheckInEvent(relMainParent, ivInterested, ivNotInterested,
                                        imgViewConnectionBadge, usersAroundList.get(lastPosition).getEventId(),
                                        lastPosition);

                            }
                        });

                    }
                }
            } else {
                startChat();
            }
        }
    }

    /**
     * Builds the chat id from the first name without spaces, an underscore and the user id. It
     * sets up the roster link when connected and always opens ChatFragment for the profile.
     */
    private void startChat() {
        DBContactsModel targetUserModel = new DBContactsModel();
        // Spaces are removed, so a first name with a space maps to one token.
        String firstName = usersAroundList.get(lastPosition).getFirstName().replaceAll(" ", "");

        String jabberId = firstName + "_" + usersAroundList.get(lastPosition).getUserId();

        // Without a live connection the roster and presence steps are skipped, but the chat still
        // opens.
        if (application.getConnection() != null) {
            if (application.getConnection().isConnected()) {
                String fromJID = getString(R.string.JID_FULL, application.getJabberId(),
                        getString(R.string.JID_STR));
                String toJID = getString(R.string.JID_FULL, jabberId, getString(R.string.JID_STR));

                Roster roster = application.getConnection().getRoster();

                try {
                    // A failed roster entry is printed and the presences are still sent.
                    roster.createEntry(toJID, toJID, null);
                } catch (XMPPException e) {
                    e.printStackTrace();
                }

                Presence presenceSubscribed = new Presence(Presence.Type.subscribed);
                presenceSubscribed.setPriority(24);
                presenceSubscribed.setFrom(fromJID);
                presenceSubscribed.setTo(toJID);
                presenceSubscribed.setStatus("Online");
                application.getConnection().sendPacket(presenceSubscribed);
                // After the subscribed presence to the target, the user's own available status is
                // sent.
                Util.sendPresence(application, Presence.Type.available, "Online", 24);
            }
        }
        targetUserModel.setJabberId(jabberId);

        targetUserModel.setName(usersAroundList.get(lastPosition).getFirstName() + " " + usersAroundList.get(lastPosition).getLastName());
        targetUserModel.setPictureUrl(usersAroundList.get(lastPosition).getPictureUrl());
        targetUserModel.setTargetUserId(usersAroundList.get(lastPosition).getUserId());
        // The target is always opened as not logged in.
        boolean isTargetLoggedin = false;
        ChatFragment chatFragment = ChatFragment.newInstance(targetUserModel, isTargetLoggedin);
        ((BaseActivity) getActivity()).setContainerView(chatFragment);
    }

    public String getTargetUserId() {
        return strTargetUserId;
    }

    public String getRadius() {
        return strRadius;
    }

    /**
     * Reads the list at lastPosition, so it throws on an empty list.
     */
    public String getImagePath() {
        return usersAroundList.get(lastPosition).getPictureUrl();
    }

    /**
     * The list is kept as given, not copied. lastPosition and currentIntersectionPosition both
     * start at the given index, and the flags set the people mode, with older pages allowed and
     * time label placement off.
     */
    public static TimeLineFragment newInstance(ArrayList<UsersAroundLocationModel> usersAroundList, String radius,
            int currentIntersectionPosition) {
        TimeLineFragment timeLineFragment = new TimeLineFragment();
        timeLineFragment.usersAroundList = usersAroundList;
        timeLineFragment.strRadius = radius;
        timeLineFragment.lastPosition = currentIntersectionPosition;
        timeLineFragment.currentIntersectionPosition = currentIntersectionPosition;
        timeLineFragment.strRequest = "getpeopleService";
        timeLineFragment.hasPast = true;
        timeLineFragment.hasOnlyFuture = false;
        timeLineFragment.isTimeBased = false;
        timeLineFragment.groupByTime = false;

        return timeLineFragment;
    }

    public boolean canLoadMore() {
        return canLoadMore;
    }

    public boolean canLoadMoreFuture() {
        return canLoadMoreFuture;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Runs on every page change and on direct calls after list changes. It updates the labels and
     * target ids, records next or previous, sets isSwipeEnable and asks for more profiles at
     * either end. Any exception, such as an index outside the list, is printed and stops the rest.
     */
    @Override
    public void onPageSelected(int position) {
        selectedPosition = position;
        try {
            getUpdatedTime(usersAroundList.get(position).getArrivalTime());
            strTargetUserId = usersAroundList.get(position).getUserId();
            strTargetJID = getActivity().getString(R.string.JID, usersAroundList.get(position).getFirstName().replaceAll(" ", ""),
                    usersAroundList.get(position).getUserId());
            // Either case leaves strActionName as it is; the isAcceptReject case also clears the
            // flag.
            if (lastPosition == 0 && position == usersAroundList.size() || isAcceptReject) {
                isAcceptReject = false;
            } else {
                // Moving from 2 to 3 records next and moving from 3 to 2 records previous; both
                // also disable the pager.
                if (lastPosition < position) {
                    viewPager.setEnabled(false);
                    strActionName = "next";
                } else if (lastPosition > position) {
                    viewPager.setEnabled(false);
                    strActionName = "previous";
                }
            }
            lastPosition = position;
            if (usersAroundList.get(position).isAlreadyAccepted() || usersAroundList.get(position).isAlreadyFriend()) {
                isSwipeEnable = false;
            } else {
                isSwipeEnable = true;
            }

            // The first profile, when past profiles are allowed, asks for an older page.
            if (position == 0 && hasPast) {
                canLoadMore = true;
                getTimeline(true);
            }
            // The last profile asks for a newer page when there are more than 10 profiles or only
            // future ones: 12 profiles at index 11 qualify, but 5 at index 4 without hasOnlyFuture
            // do not. The else branch clears both flags, including a canLoadMore just set above.
            if (position == usersAroundList.size() - 1 && (usersAroundList.size() > 10 || hasOnlyFuture)) {
                canLoadMoreFuture = true;
                getTimeline(true);
            } else {
                canLoadMore = false;
                canLoadMoreFuture = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * On idle it shows only reject for a checked-in profile, the message icon on accept for a
     * friend, and like plus reject otherwise. selectedPosition must be a valid index, as it is
     * read without a guard.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        imgViewAccept.bringToFront();
        imgViewReject.bringToFront();
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (usersAroundList.get(selectedPosition).isCheckedIn()) {
                imgViewReject.setVisibility(View.VISIBLE);
                imgViewAccept.setVisibility(View.INVISIBLE);
            } else {
                if (usersAroundList.get(selectedPosition).isAlreadyFriend()) {
                    imgViewReject.setVisibility(View.INVISIBLE);
                    imgViewAccept.setVisibility(View.VISIBLE);
                    imgViewAccept.setImageResource(R.drawable.connection_msg);
                    isAlreadyFriend = true;

                } else {
                    imgViewAccept.setVisibility(View.VISIBLE);
                    imgViewAccept.setImageResource(R.drawable.like_transparent);
                    imgViewReject.setVisibility(View.VISIBLE);
                    if (isAlreadyFriend) {
                        isAlreadyFriend = false;
                    }

                }
            }
        }
    }

    /**
     * Takes a new list and page, updates the labels and moves to that page; a null or empty list,
     * or a negative page, shows the empty view. mAdapter must already exist, as it is only
     * notified here.
     */
    public void setCurrentPage(ArrayList<UsersAroundLocationModel> profiles, int pageSelected) {
        if (profiles != null && profiles.size() > 0 && pageSelected >= 0) {
            usersAroundList = profiles;
            totalProfilesSeen = usersAroundList.size();
            int currentPos = pageSelected;
            try {
                getUpdatedTime(usersAroundList.get(currentPos).getArrivalTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
            mAdapter.notifyDataSetChanged();
            // Moves without animation.
            setCurrentItem(currentPos, false);
            // The same index may now hold another profile, and moving to it fires no event.
            onPageSelected(viewPager.getCurrentItem());
            viewPager.setSelected(true);
        } else {
            setEmptyView();
        }
    }

    public boolean isSwipeEnable() {
        return isSwipeEnable;
    }

    /**
     * Fired when either button animation ends: it sets the matching action and sends it, and
     * fromButton, set in onClick, makes the reply remove the profile.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == animTranslateAccept) {
            strActionName = getActivity().getString(R.string.accept);
        } else if (animation == animTranslateReject) {
            strActionName = getActivity().getString(R.string.reject);
        }

        getTimelineService();

    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {}

    /**
     * Fetches profiles in the mode getTimeline chose and merges them into usersAroundList on the
     * main thread.
     */
    private class TimelineTask extends AsyncTask<Void, Void, ArrayList<UsersAroundLocationModel>> {

        private WSGetAllUsersAround wsGetAllUsersAround;
        private String              message       = "";
        private String              wsResult      = "";
        private ProgressDialog      progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows both buttons and the progress bar and stops polling while the fetch runs.
            emptyViewLayout.setVisibility(View.GONE);
            imgViewAccept.setVisibility(View.VISIBLE);
            imgViewReject.setVisibility(View.VISIBLE);
            // A new client per run, carrying strRequest and eventId.
            wsGetAllUsersAround = new WSGetAllUsersAround(getActivity(), strRequest);
            wsGetAllUsersAround.eventId = eventId;
            progressBar.bringToFront();
            progressBar.setVisibility(View.VISIBLE);
            stopRepeatingTask();
        }

        @Override
        protected ArrayList<UsersAroundLocationModel> doInBackground(Void... arg0) {
            try {
                // The mode test below compares by reference. It matches because shoudUpdate is
                // only ever given string literals, and equal literals are one interned object.
                ArrayList<UsersAroundLocationModel> usersAroundArrayList = null;
                // Future pages use startFuture and countFuture; the other two modes use start and
                // count.
                if (shoudUpdate == "future") {
                    usersAroundArrayList = wsGetAllUsersAround.executeService(startFuture, countFuture,
                            shoudUpdate);
                } else {
                    usersAroundArrayList = wsGetAllUsersAround.executeService(start, count, shoudUpdate);
                }
                // Status and message are read after the call and checked in onPostExecute; an
                // exception leaves them empty, which counts as failure.
                wsResult = wsGetAllUsersAround.getWsStatus();
                message = wsGetAllUsersAround.getStatusMessage();

                return usersAroundArrayList;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<UsersAroundLocationModel> result) {

            if (isAdded()) {
                // Both the status 200 and the SUCCESS message are needed, compared
                // case-insensitively; any other reply changes no list.
                if (wsResult.equalsIgnoreCase("200") && message.equalsIgnoreCase("SUCCESS")) {
                    if (result != null) {
                        // Full reload: the same list object is refilled and mAdapter is notified.
                        // The index stays at lastPosition and the intersection comes from the
                        // service.
                        if (!isLoadMore && !isLoadMoreFuture) {

                            usersAroundList.clear();

                            usersAroundList.addAll(result);
                            int currentPos = lastPosition;

                            currentIntersectionPosition = wsGetAllUsersAround.getCurrentIntersectionPosition();

                            skBarTimeLine.setMax(usersAroundList.size() - 1);

                            totalProfilesSeen = usersAroundList.size();
                            mAdapter.notifyDataSetChanged();
                            try {
                                // If lastPosition is now past the end, this throws and the error
                                // is printed, and setCurrentItem below lands on the last page.
                                getUpdatedTime(usersAroundList.get(currentPos).getArrivalTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            setCurrentItem(currentPos, true);
                            viewPager.setSelected(true);

                            if (result.size() == 0) {
                                emptyViewLayout.setVisibility(View.VISIBLE);
                            }

                        } else {
                            int currentPos;
                            // An older page goes in front and shifts the intersection and the
                            // current index by its size: 10 older profiles move index 0 to 10 and
                            // an intersection at 3 to 13.
                            if (isLoadMore) {
                                currentIntersectionPosition = currentIntersectionPosition + result.size();
                                usersAroundList.addAll(0, result);
                                currentPos = lastPosition + result.size();
                            } else {
                                // A newer page is appended and the index stays.
                                usersAroundList.addAll(usersAroundList.size(), result);
                                currentPos = lastPosition;
                            }
                            skBarTimeLine.setMax(usersAroundList.size() - 1);
                            totalProfilesSeen = usersAroundList.size();
                            // Load-more results get a fresh adapter, which starts the pager at 0
                            // before it moves to currentPos.
                            mAdapter = new ViewPagerAdapter(TimeLineFragment.this, usersAroundList);
                            viewPager.setAdapter(mAdapter);
                            try {
                                getUpdatedTime(usersAroundList.get(currentPos).getArrivalTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            setCurrentItem(currentPos, true);
                            viewPager.setSelected(true);

                        }

                        if (rlSeekTime.getVisibility() != View.VISIBLE && isTimeBased) {
                            rlSeekTime.setVisibility(View.VISIBLE);
                        }
                        // When the result or the list holds one profile and hasOnlyFuture is set,
                        // onPageSelected is called directly, since a move to the index already
                        // shown fires no event.
                        if (result.size() == 1 || usersAroundList.size() == 1) {
                            if (hasOnlyFuture) {
                                onPageSelected(viewPager.getCurrentItem());
                            }
                        }

                        if (!isLoadMore && !isLoadMoreFuture && result.size() > 0) {
                            emptyViewLayout.setVisibility(View.GONE);
                            viewPager.setVisibility(View.VISIBLE);
                            imgViewAccept.setVisibility(View.VISIBLE);
                            imgViewReject.setVisibility(View.VISIBLE);
                        }

                    } else {
                        // A null result re-arms the flag that getTimeline cleared, so the next
                        // selection of that end retries.
                        if (isLoadMore) {
                            canLoadMore = true;
                        }
                        if (isLoadMoreFuture) {
                            canLoadMoreFuture = true;
                        }
                        if (usersAroundList.size() == 0) {
                            emptyViewLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Restarts the polling that onPreExecute stopped, even after a failed response.
                // This is skipped when the fragment is no longer added, or has stopped
                // meanwhile, as onResume restarts it then.
                if (isResumed()) {
                    startRepeatingTask();
                }

                // The progress bar is hidden only while the fragment is added.
                progressBar.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Calls the event reject service for the profile at lastPosition, then removes that profile
     * and steps back one, like clickReject().
     */
    private class RejectEventTask extends AsyncTask<Void, Void, Void> {

        private View           view;
        private WSEventReject  wsEventReject;
        private ProgressDialog progressDialog;

        public RejectEventTask(View view) {
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            wsEventReject = new WSEventReject(getActivity());
            // Reads the list and lastPosition on the worker thread.
            wsEventReject.executeService(usersAroundList.get(lastPosition).getEventId());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                // The index is read again after the reply, so it refers to the profile selected at
                // that point.
                int position = lastPosition;

                if (usersAroundList.size() > 0) {
                    usersAroundList.remove(position);
                }

                mAdapter = new ViewPagerAdapter(TimeLineFragment.this, usersAroundList);
                viewPager.setAdapter(mAdapter);

                usersAroundList.trimToSize();
                mAdapter.notifyDataSetChanged();
                viewPager.invalidate();

                if (usersAroundList.size() > 0) {
                    if (position == 0) {
                        setCurrentItem(position, true);
                        onPageSelected(viewPager.getCurrentItem());
                    } else {
                        setCurrentItem(position - 1, true);
                        onPageSelected(viewPager.getCurrentItem());
                    }
                } else {
                    setEmptyView();
                }

            }

        }

    }

    /**
     * Opens the chat connection on a worker thread and stores it in the field.
     */
    private class ConnetionTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Util.chatConnection(getActivity());
            connection = application.getConnection();
            return null;
        }
    }

    /**
     * Sends the device location on a worker thread; the result is always null and failures are
     * only printed.
     */
    private class UpdateLocationTask extends AsyncTask<Void, Void, ArrayList<UsersAroundLocationModel>> {

        private WSUpdateLocation wsUpdateLocation;

        @Override
        protected ArrayList<UsersAroundLocationModel> doInBackground(Void... arg0) {
            try {
                wsUpdateLocation = new WSUpdateLocation(getActivity());
                wsUpdateLocation.executeService();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Sends one recorded action for one target; on accept it also links both users over XMPP. When
     * the service returns both users' details, it opens a ConnectionFragment.
     */
    private class TimelineServiceTask extends AsyncTask<Void, Void, Void> {

        private WSTimelineService     wsTimelineService;
        private UsersAroundLocationModel userFirst, userSecond;
        private boolean               isUserDataAvailable = false;
        // Copied when the task is made, before onPageSelected moves them to the next profile.
        private String                actionName          = strActionName;
        private int                   targetPosition      = lastPosition;
        private String                targetUserId        = strTargetUserId;
        private String                targetJID           = strTargetJID;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!isAdded()) {

            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // All the work happens on the worker thread; any failure is printed and
                // onPostExecute still runs.
                wsTimelineService = new WSTimelineService(getActivity());
                wsTimelineService.executeService(actionName, targetUserId);
                isUserDataAvailable = wsTimelineService.isUserDataAvailable();
                if (isUserDataAvailable) {
                    userFirst = wsTimelineService.getUserDetailModel();
                    userSecond = wsTimelineService.getTargetUserDetailModel();
                }
                // Compared with the accept string case-insensitively; next, previous and reject
                // only call the service.
                if (actionName.equalsIgnoreCase(getString(R.string.accept))) {
                    // Reconnects when there is no live connection, then takes the application's
                    // current one.
                    if (connection == null || !connection.isConnected()) {
                        Util.chatConnection(getActivity());
                    }
                    connection = application.getConnection();

                    // Both ids are lowercased before being formatted into full ids with JID_STR.
                    String fromJID = getString(R.string.JID_FULL, application.getJabberId().toLowerCase(),
                            getString(R.string.JID_STR));
                    String toJID = getString(R.string.JID_FULL, targetJID.toLowerCase(),
                            getActivity().getString(R.string.JID_STR));

                    try {
                        // Either way the steps are to subscribe to the target, add it to the
                        // roster, then send subscribed; a failure in any step is printed and skips
                        // the rest.
                        if (isUserDataAvailable) {
                            Presence presenceSubscribe = new Presence(Presence.Type.subscribe);
                            presenceSubscribe.setPriority(24);
                            presenceSubscribe.setFrom(fromJID);
                            presenceSubscribe.setTo(toJID);
                            presenceSubscribe.setStatus("Online");
                            connection.sendPacket(presenceSubscribe);

                            Roster roster = application.getConnection().getRoster();

                            roster.createEntry(toJID, toJID, null);

                            Presence presenceSubscribed = new Presence(Presence.Type.subscribed);
                            presenceSubscribed.setPriority(24);
                            presenceSubscribed.setFrom(fromJID);
                            presenceSubscribed.setTo(toJID);
                            presenceSubscribed.setStatus("Online");
                            connection.sendPacket(presenceSubscribed);
                        } else {
                            Presence presenceSubscribe = new Presence(Presence.Type.subscribe);
                            presenceSubscribe.setPriority(24);
                            presenceSubscribe.setFrom(fromJID);
                            presenceSubscribe.setTo(toJID);
                            presenceSubscribe.setStatus("Online");
                            connection.sendPacket(presenceSubscribe);

                            Roster roster = application.getConnection().getRoster();

                            roster.createEntry(toJID, toJID, null);

                            Presence presenceSubscribed = new Presence(Presence.Type.subscribed);
                            presenceSubscribed.setPriority(24);
                            presenceSubscribed.setFrom(fromJID);
                            presenceSubscribed.setTo(toJID);
                            presenceSubscribed.setStatus("Online");
                            connection.sendPacket(presenceSubscribed);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                // Only actions from the button animations remove the profile here; targetPosition
                // is the index copied when the task was made.
                if (fromButton) {
                    if (actionName.equalsIgnoreCase(getString(R.string.accept))) {
                        int position = targetPosition;

                        // targetPosition must still lie inside the list, as the removal has no
                        // range check.
                        usersAroundList.remove(position);

                        mAdapter = new ViewPagerAdapter(TimeLineFragment.this, usersAroundList);
                        viewPager.setAdapter(mAdapter);

                        // Same stepping as clickAccept(): index 0 stays and other indexes move
                        // back one.
                        if (usersAroundList.size() > 0) {
                            if (position == 0) {
                                setCurrentItem(position, true);
                            } else {
                                setCurrentItem(position - 1, true);
                            }
                            // setAdapter put the pager back at 0, so moving to 0 fires no event.
                            onPageSelected(viewPager.getCurrentItem());
                        } else {
                            setEmptyView();
                        }
                        fromButton = false;
                    } else if (actionName.equalsIgnoreCase(getString(R.string.reject))) {

                        int position = targetPosition;

                        usersAroundList.remove(position);

                        mAdapter = new ViewPagerAdapter(TimeLineFragment.this, usersAroundList);
                        viewPager.setAdapter(mAdapter);

                        if (usersAroundList.size() > 0) {
                            if (position == 0) {
                                setCurrentItem(position, true);
                            } else {
                                setCurrentItem(position - 1, true);
                            }
                            // setAdapter put the pager back at 0, so moving to 0 fires no event.
                            onPageSelected(viewPager.getCurrentItem());
                        } else {
                            setEmptyView();
                        }
                        fromButton = false;
                    }
                }

                // When both details are present, a ConnectionFragment opens with them, after any
                // removal above.
                if (isUserDataAvailable) {

                    if (userFirst != null && userSecond != null) {
                        ConnectionFragment connectionFragment = ConnectionFragment.newInstance(userFirst, userSecond);
                        ((BaseActivity) getActivity()).setContainerView(connectionFragment);
                    }
                }
            }
        }

    }

    /**
     * The next visible onResume opens the stored fragment once.
     */
    public void setShowConnection(boolean showConnection, ConnectionFragment connectionFragment) {
        this.showConnection = showConnection;
        this.connectionFragment = connectionFragment;
    }

    /**
     * ViewPager keeps the item inside the adapter's range, so -1 becomes 0 and a value past the
     * end becomes the last page.
     */
    private void setCurrentItem(int position, boolean smoothScroll) {

        viewPager.setCurrentItem(position, smoothScroll);
    }

    public void setupTimeline() {
    }

    /**
     * Handles taps on the analog clock.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true on down lets the detector report the later taps.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * Opens TimeLineSmallFragment over this one with the same list, the same index and the
         * thumb-centred label x. It stops polling and hides this fragment behind a back stack
         * entry.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Rect r = skBarTimeLine.getSeekBarThumb().getBounds();
            float pX = rlMainSeekBar.getX() + skBarTimeLine.getX() + (r.left + r.width() / 2)
                    - rlSeekTime.getWidth() / 2;
            TimeLineSmallFragment timeLineSmallFragment = TimeLineSmallFragment.newInstance(usersAroundList, lastPosition,
                    TimeLineFragment.this, pX);

            stopRepeatingTask();

            getFragmentManager().beginTransaction().hide(TimeLineFragment.this)
                    .add(R.id.content_frame, timeLineSmallFragment)
                    .addToBackStack(timeLineSmallFragment.getClass().getSimpleName()).commit();

            return true;
        }

        /**
         * Goes back to the intersection profile and asks for a full reload, even when the list is
         * empty.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            if (usersAroundList != null && usersAroundList.size() > 0) {
                lastPosition = currentIntersectionPosition;
                setCurrentItem(currentIntersectionPosition, true);
            }

            getTimeline(false);

            return true;
        }
    }

}
