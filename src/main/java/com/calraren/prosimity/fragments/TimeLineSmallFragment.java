package com.calraren.prosimity.fragments;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.adapters.ViewPagerSmallAdapter;
import com.calraren.prosimity.common.MyAnalogClock;
import com.calraren.prosimity.common.MySeekBar;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.common.ViewPager;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.calraren.prosimity.views.BaseActivity;
import com.calraren.prosimity.webservices.WSGetAllUsersAround;
import com.calraren.prosimity.webservices.WSTimelineService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

/**
 * This fragment shows timeline of small size when any of the profile is click
 * on timeline screen.
 * 
 */
public class TimeLineSmallFragment extends Fragment
		implements ViewPager.OnPageChangeListener, View.OnClickListener {

	private String TAG = this.getClass().getSimpleName();

	/** The time pager. */
	public ViewPager viewPager;
	/** The skb bar time line. */
	private MySeekBar skBarTimeLine;
	/** Adapter variable for TimeLinePager. */
	private ViewPagerSmallAdapter mAdapter;
	/** Variable which contain list of users around. */
	private ArrayList<UsersAroundLocationModel> usersAroundList;
	/** The rl seek time. */
	private RelativeLayout rlSeekTime;
	/** The rl main seek bar. */
	private RelativeLayout rlMainSeekBar;
	/** Object of {@link TimelineSmallTask}. */
	private TimelineSmallTask timelineTask;
	/** Object of {@link TimelineSmallServiceTask}. */
	private TimelineSmallServiceTask timelineSmallServiceTask;
	/** Variable containing name of the action. */
	private String strActionName = "";
	/** Variable containing targetUserId. */
	private String strTargetUserId = "";
	/** Instance of {@link TimeLineFragment}. */
	private TimeLineFragment timelineFragment;
	/** The tv time. */
	private TextView tvTime;
	/** The tv date. */
	private TextView tvDate;
	/** The selected target user id. */
	private String strSelectedTargetUserID = "";
	/** The str target jid. */
	private String strTargetJID = "";
	/** The object of ProsimityApplication. */
	private ProsimityApplication application;
	/** The object of XMPPConnection. */
	private XMPPConnection connection;
	/** String containing radius. */
	private String strRadius = "";
	/** Flag that maintains status for enable or disable swipe. */
	private boolean isSwipeEnable;
	/** Position of the last selected page. */
	private int lastPosition = -1;
	/** Variable which store x coordinate. */
	private float pX;
	/** Flag telling whether more profiles can be loaded. */
	private boolean canLoadMore = false;
	/** Flag that maintains AcceptReject action. */
	private boolean isAcceptReject = false;
	/** Start index for the users around request. */
	private int start = 0;
	/** Count for the users around request. */
	private int count = 0;
	/** Sting for shouldUpdate flag. */
	private String shoudUpdate = "false";
	/** The is load more. */
	private boolean isLoadMore;
	/** The is refreshing. */
	private boolean isRefreshing = false;
	/** The total profiles seen. */
	private int totalProfilesSeen = 0;
	private Handler mHandler;
	/**
	 * This is 60,000 ms, the period of the repeating refresh.
	 */
	private int mInterval = 1 * 60 * 1000;
	private MyAnalogClock analogClock;
	private LinearLayout emptyViewLayout;
	/**
	 * Flag for version verification check
	 */
	private boolean isVersionVerificationRequired = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_timeline_small_layout,
				null);
		Util.setupUI(view, getActivity());
		Util.hideSoftKeyboard(getActivity());
		((BaseActivity) getActivity()).overrideFonts(getActivity(), view);
		((BaseActivity) getActivity()).setDefaultActionbar();
		((BaseActivity) getActivity()).changeTitle(null);
		timelineTask = new TimelineSmallTask();
		timelineSmallServiceTask = new TimelineSmallServiceTask();
		application = (ProsimityApplication) getActivity()
				.getApplicationContext();
		connection = application.getConnection();
		analogClock = (MyAnalogClock) view
				.findViewById(R.id.fragment_timeline_small_clock);
		analogClock.setTime(06, 30, 00);
		rlSeekTime = (RelativeLayout) view
				.findViewById(R.id.fragment_timeline_small_llSeekTime);
		rlMainSeekBar = (RelativeLayout) view
				.findViewById(R.id.fragment_timeline_small_rlMainSeekBar);
		tvTime = (TextView) view
				.findViewById(R.id.fragment_timeline_small_txtTime);
		tvDate = (TextView) view
				.findViewById(R.id.fragment_timeline_small_txtDate);
		emptyViewLayout = (LinearLayout) view
				.findViewById(R.id.fragment_timeline_small_ll_emptyview);
		viewPager = (ViewPager) view
				.findViewById(R.id.fragment_timeline_small_viewpager);
		skBarTimeLine = (MySeekBar) view
				.findViewById(R.id.fragment_timeline_small_skBarTime);
		skBarTimeLine.setThumb(getResources().getDrawable(
				R.drawable.arrow_seekbar));
		skBarTimeLine.setThumbOffset(0);

		emptyViewLayout.setVisibility(View.GONE);
		viewPager.setVisibility(View.VISIBLE);
		tvDate.setVisibility(View.VISIBLE);
		tvTime.setVisibility(View.VISIBLE);
		tvTime.setTypeface(Util.getTypefaceSemiBold(getActivity()));
		if (usersAroundList != null && usersAroundList.size() > 0) {
			// The seek bar's max is size minus 1, so its progress equals the page index.
			// lastPosition from newInstance must be a valid index in the list.
			skBarTimeLine.setMax(usersAroundList.size() - 1);
			getUpdatedTime(usersAroundList.get(lastPosition).getArrivalTime());
			totalProfilesSeen = usersAroundList.size();
			mAdapter = new ViewPagerSmallAdapter(this, usersAroundList);
			viewPager.setAdapter(mAdapter);
			viewPager.enableCenterLockOfChilds();
			viewPager.setCurrentItemInCenter(lastPosition);
			viewPager.setSelected(true);
			onPageSelected(lastPosition);
		} else {
			setEmptyView();
		}
		viewPager.setOnPageChangeListener(this);
		shoudUpdate = "false";

		analogClock.setOnClickListener(this);

		skBarTimeLine
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekbar,
							int progress, boolean fromUser) {
						// Only drags by the user change the page. onPageSelected calls setProgress
						// with fromUser false, so the two callbacks do not call each other
						// endlessly.
						if (fromUser) {
							lastPosition = progress;
							onPageSelected(lastPosition);
						}
					}
				});

		return view;
	}

	@Override
	public void onResume() {
		// The dialog is skipped when no check is pending and this is not the first run, or when
		// navigation came from the dialog itself. onStop sets the flag, so coming back after a
		// stop shows the dialog again.
		if (!isVersionVerificationRequired
				&& !application.isVersionVerificationFirstTime()
				|| application.isVersionVerificationDialogNavigation()) {
			application.setVersionVerificationDialogNavigation(false);
		} else {
			((BaseActivity) getActivity()).displayVersionVerificationDialog();
			isVersionVerificationRequired = false;
			application.setVersionVerificationFirstTime(false);
		}
		// onStop stops the periodic refresh, so it starts again here, once.
		stopRepeatingTask();
		startRepeatingTask();
		super.onResume();
	}

	/**
	 * Sets the empty view.
	 */
	private void setEmptyView() {
		// The list and adapter are replaced with empty ones, so later code that reads
		// usersAroundList finds an empty list rather than null.
		usersAroundList = new ArrayList<UsersAroundLocationModel>();
		mAdapter = new ViewPagerSmallAdapter(this, usersAroundList);
		viewPager.setAdapter(mAdapter);
		emptyViewLayout.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.GONE);
		totalProfilesSeen = 0;
		tvTime.setText(R.string._now);
		tvDate.setText(R.string._today);
		analogClock.setTime(06, 30, 00);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mHandler = new Handler();
		// Handler.removeCallbacks in stopRepeatingTask removes every pending post of
		// mStatusChecker, including both queued here: one after 180,000 ms and one after
		// mInterval.
		mHandler.postDelayed(mStatusChecker, 3 * 60 * 1000);
		startRepeatingTask();
		// mAdapter is never null here, because both branches in onCreateView create one
		// (setEmptyView does as well).
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Gets the view pager.
	 * 
	 * @return the view pager
	 */
	public ViewPager getViewPager() {
		return viewPager;
	}

	/** The Runnable mStatusChecker. */
	Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
			// The checker re-posts itself before doing any work, so the refresh repeats every
			// mInterval even if the fetch throws. It fetches only while the fragment is visible.
			mHandler.postDelayed(mStatusChecker, mInterval);
			if (isVisible()) {
				getTimelineSmall(false);
			}
		}
	};

	/**
	 * Start repeating task.
	 */
	private void startRepeatingTask() {
		mHandler.postDelayed(mStatusChecker, mInterval);
	}

	/**
	 * Stop repeating task.
	 */
	private void stopRepeatingTask() {
		if (mHandler != null)
			mHandler.removeCallbacks(mStatusChecker);
	}

	@Override
	public void onStop() {
		isVersionVerificationRequired = true;
		stopRepeatingTask();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		stopRepeatingTask();
		super.onDestroyView();
	}

	/**
	 * Method to get updated time.
	 * 
	 * @param date
	 *            the date
	 * @return the updated time
	 */
	public String getUpdatedTime(String date) {
		String result = null;
		try {
			Rect r = skBarTimeLine.getSeekBarThumb().getBounds();
			if (rlMainSeekBar.getX() == 0) {
				rlSeekTime.setX(pX);
			} else {
				// The time label is centred over the seek bar thumb. Its x is the outer layout x,
				// plus the seek bar x, plus the thumb's left edge and half its width, minus half
				// the label width. When the outer layout reports x of 0, the position handed in
				// through newInstance is used instead.
				rlSeekTime.setX((rlMainSeekBar.getX() + skBarTimeLine.getX() + (r.left + (r
						.width() / 2)))
						- (rlSeekTime.getWidth() / 2));
			}

			// The arrival time is parsed as UTC and formatted again in the device zone. For
			// example, 12:00 UTC becomes 17:30 in a UTC+5:30 zone.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.S");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			TimeZone localTimeZone = Calendar.getInstance().getTimeZone();
			SimpleDateFormat localFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.S");
			localFormat.setTimeZone(localTimeZone);
			result = localFormat.format(sdf.parse(date));

			// The offsets 11 to 13 (hours) and 14 to 16 (minutes) depend on the fixed "yyyy-MM-dd
			// HH:mm:ss.S" layout. Changing the pattern shifts them.
			int hours = Integer.valueOf(result.substring(11, 13));
			int minutes = Integer.valueOf(result.substring(14, 16));
			analogClock.setTime(hours, minutes, 0);

			Date dateLocal = localFormat.parse(result);
			Calendar calendarArrival = Calendar.getInstance();
			Calendar calendarCurrent = Calendar.getInstance();
			calendarArrival.setTime(dateLocal);
			if (calendarArrival.get(Calendar.YEAR) == calendarCurrent
					.get(Calendar.YEAR)
					&& calendarArrival.get(Calendar.MONTH) == calendarCurrent
							.get(Calendar.MONTH)
					&& calendarArrival.get(Calendar.DAY_OF_MONTH) == calendarCurrent
							.get(Calendar.DAY_OF_MONTH)) {
				tvDate.setText(R.string._today_seek);
			} else {
				long days = Util.daysBetween(calendarArrival, calendarCurrent);
				if (days < 0) {
					tvDate.setText(Util.getAlteredTime(result));
				} else {
					// A day count of exactly 1 shows "yesterday". Negative counts and counts above
					// 1 show the formatted date.
					if (days > 0 && days <= 1) {
						tvDate.setText(R.string._yesterday_seek);
					} else {
						tvDate.setText(Util.getAlteredTime(result));
					}
				}
			}
			// diff is the arrival time minus now, in seconds. "Now" is shown from 180 seconds in
			// the past up to 86,400 seconds ahead. An arrival 120 s ago shows "now", while one 600
			// s ago shows the rounded clock time.
			long diff = TimeUnit.MILLISECONDS.toSeconds(calendarArrival
					.getTimeInMillis())
					- TimeUnit.MILLISECONDS.toSeconds(calendarCurrent
							.getTimeInMillis());

			if (diff <= 24 * 60 * 60 && diff >= -3 * 60) {
				tvTime.setText(R.string._now_seek);
			} else {
				roundoffTime(calendarArrival.get(Calendar.HOUR_OF_DAY),
						calendarArrival.get(Calendar.MINUTE));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Method to round off time.
	 * 
	 * @param hours
	 *            the hours
	 * @param minutes
	 *            the minutes
	 */
	private void roundoffTime(int hours, int minutes) {
		try {
			int roundedMinutes = minutes;
			int roundFigure;

			// Round the minutes down to a multiple of five
			roundFigure = -(minutes % 5);
			roundedMinutes = roundedMinutes + roundFigure;
			tvTime.setText(Util.Convert24to12(hours + ":" + roundedMinutes + ":"
					+ "00"));

			analogClock.setTime(hours, roundedMinutes, 00);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to fire timeline service for more event.
	 */
	public void getTimelineSmall(boolean loadingMore) {
		if (Util.isNetworkAvailable(getActivity())) {
			// An AsyncTask can run only once. A running task turns this call into a no-op, a
			// pending one is started, and a finished one is replaced by a new instance. The fields
			// set below are read by doInBackground.
			if (timelineTask.getStatus() != AsyncTask.Status.RUNNING) {
				if (loadingMore) {
					// Load more asks for 10 profiles after the ones already seen. For example, 25
					// seen gives start 26 and count 10.
					start = totalProfilesSeen + 1;
					count = 10;
					shoudUpdate = "false";
					isLoadMore = true;
					canLoadMore = false;
				} else {
					// A refresh asks again for everything seen so far, from 1 with count
					// totalProfilesSeen, and sets the update flag to "true". With nothing seen
					// yet, the count is 0.
					start = 1;
					count = totalProfilesSeen;
					shoudUpdate = "true";
					isLoadMore = false;
					canLoadMore = false;
				}
				if (timelineTask.getStatus() == AsyncTask.Status.PENDING) {
					timelineTask.execute();
				} else if (timelineTask.getStatus() == AsyncTask.Status.FINISHED) {
					timelineTask = new TimelineSmallTask();
					timelineTask.execute();
				}
			}
		} else {
			if (isAdded()) {
				Util.displayDialog(getString(R.string.app_name),
						getString(R.string.please_check_internet),
						getActivity(), false);
			}
		}
	}

	/**
	 * Method to fire timeline service.
	 */
	private void getTimelineSmallService() {
		if (Util.isNetworkAvailable(getActivity())) {
			// A fresh task is created on every call, since an AsyncTask instance cannot be
			// executed twice.
			new TimelineSmallServiceTask().execute();
		} else {
			if (isAdded()) {
				Util.displayDialog(getString(R.string.app_name),
						getString(R.string.please_check_internet),
						getActivity(), false);
			}
		}
	}

	/**
	 * Called when Accept button click is invoked.
	 * 
	 * @return true, if successful
	 */
	public boolean clickAccept() {
		// Accept and reject copy the target id (accept also its jabber id) first, because the
		// onPageSelected that runs after the removal overwrites strTargetUserId with the user at
		// the new position.
		isAcceptReject = true;
		strActionName = getActivity().getString(R.string.accept);
		viewPager.setEnabled(false);
		strSelectedTargetUserID = strTargetUserId;
		final int position = lastPosition;
		strTargetJID = getString(R.string.JID, usersAroundList.get(position).getFirstName().replaceAll(" ", ""),
				strSelectedTargetUserID);
		usersAroundList.remove(position);

		// The service task copies strActionName, strSelectedTargetUserID and strTargetJID when
		// it is made, so they must be set before this call.
		getTimelineSmallService();

		mAdapter = new ViewPagerSmallAdapter(this, usersAroundList);
		viewPager.setAdapter(mAdapter);
		viewPager.enableCenterLockOfChilds();

		if (usersAroundList.size() > 0) {
			if (position == 0) {
				onPageSelected(position);
			} else {

				onPageSelected(position - 1);
			}
		} else {
			setEmptyView();
		}
		return true;
	}

	/**
	 * Called when Reject button click is invoked.
	 * 
	 * @return true, if successful
	 */
	public boolean clickReject() {
		isAcceptReject = true;
		strActionName = getActivity().getString(R.string.reject);
		viewPager.setEnabled(false);
		strSelectedTargetUserID = strTargetUserId;
		final int position = lastPosition;
		usersAroundList.remove(position);

		getTimelineSmallService();

		mAdapter = new ViewPagerSmallAdapter(this, usersAroundList);
		viewPager.setAdapter(mAdapter);
		viewPager.enableCenterLockOfChilds();

		if (usersAroundList.size() > 0) {
			if (position == 0) {
				onPageSelected(position);
			} else {

				onPageSelected(position - 1);
			}
		} else {
			setEmptyView();
		}
		return true;
	}

	/**
	 * Gets the target user id.
	 * 
	 * @return the target user id
	 */
	public String getTargetUserId() {
		return strTargetUserId;
	}

	/**
	 * Gets the radius.
	 * 
	 * @return the radius
	 */
	public String getRadius() {
		return strRadius;
	}

	/**
	 * Method which returns boolen value of swipe enable flag.
	 * 
	 * @return true, if is swipe enable
	 */
	public boolean isSwipeEnable() {
		return isSwipeEnable;
	}

	/**
	 * Static method for instance creation of TimeLineSmallFragment.
	 * 
	 * @return the time line small fragment
	 */
	public static TimeLineSmallFragment newInstance(
			ArrayList<UsersAroundLocationModel> usersAroundList,
			int pageSelected, TimeLineFragment timelineFragment, float pX) {
		TimeLineSmallFragment timeLineSmallFragment = new TimeLineSmallFragment();
		timeLineSmallFragment.usersAroundList = usersAroundList;
		timeLineSmallFragment.lastPosition = pageSelected;
		timeLineSmallFragment.timelineFragment = timelineFragment;
		timeLineSmallFragment.pX = pX;
		return timeLineSmallFragment;
	}

	/**
	 * Method to load more flag return method.
	 * 
	 * @return true, if successful
	 */
	public boolean canLoadMore() {
		return canLoadMore;
	}

	/**
	 * This asynctask calls the web service of Timeline Small
	 * {@link WSGetAllUsersAround}.
	 * 
	 */
	private class TimelineSmallTask extends
			AsyncTask<Void, Void, ArrayList<UsersAroundLocationModel>> {

		/** The message. */
		private String message = "";

		/** The ws result. */
		private String wsResult = "";

		/** Instance of {@link WSGetAllUsersAround}. */
		WSGetAllUsersAround wsGetAllUsersAround;

		@Override
		protected void onPreExecute() {
			if (isRefreshing) {

			}
			// Periodic refresh pauses while a fetch runs. onPostExecute restarts it whatever the
			// outcome, unless the fragment has stopped meanwhile; onResume restarts it then.
			stopRepeatingTask();
		}

		@Override
		protected ArrayList<UsersAroundLocationModel> doInBackground(
				Void... params) {
			ArrayList<UsersAroundLocationModel> usersArayRefined = null;
			try {
				wsGetAllUsersAround = new WSGetAllUsersAround(getActivity());

				usersArayRefined = wsGetAllUsersAround.executeService(start,
						count, shoudUpdate);
				wsResult = wsGetAllUsersAround.getWsStatus();
				message = wsGetAllUsersAround.getStatusMessage();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return usersArayRefined;
		}

		@Override
		protected void onPostExecute(
				final ArrayList<UsersAroundLocationModel> result) {
			// The list changes only when the status is "200" and the message is "SUCCESS". Any
			// other reply leaves the list as it is.
			if (wsResult.equalsIgnoreCase("200")) {
				if (message.equalsIgnoreCase("SUCCESS")) {

					if (null != result && result.size() > 0) {
						// A refresh refills the same list object the adapter already holds, so
						// notifying the adapter is enough. The loop moves the selection to
						// wherever the currently shown user now sits, matched by user id; a
						// user no longer listed keeps the old index, cut to the list's end.
						if (!isLoadMore) {
							usersAroundList.clear();
							usersAroundList.addAll(result);
							lastPosition = Math.min(lastPosition, usersAroundList.size() - 1);
							int currentPos = lastPosition;
							for (int i = 0; i < usersAroundList.size(); i++) {
								if (TextUtils.equals(usersAroundList.get(i).getUserId(),
										strTargetUserId)) {
									currentPos = i;
									lastPosition = i;
									break;
								}
							}
							skBarTimeLine.setMax(usersAroundList.size() - 1);
							totalProfilesSeen = usersAroundList.size();
							mAdapter.notifyDataSetChanged();
							getUpdatedTime(usersAroundList.get(currentPos)
									.getArrivalTime());
							onPageSelected(currentPos);
							viewPager.setSelected(true);
						} else {
							// Load more puts the new page in front and keeps each part's order.
							// For example, list [A,B] with result [C,D] becomes [B,A] plus [D,C],
							// then reverses to [C,D,A,B]. Index 0 is the end whose selection asks
							// for more. The selection moves on by the number added, so the same
							// profile stays shown.
							Collections.reverse(usersAroundList);
							Collections.reverse(result);
							usersAroundList.addAll(result);
							skBarTimeLine.setMax(usersAroundList.size() - 1);
							Collections.reverse(usersAroundList);
							lastPosition = lastPosition + result.size();
							int currentPos = lastPosition;
							totalProfilesSeen = usersAroundList.size();
							mAdapter = new ViewPagerSmallAdapter(
									TimeLineSmallFragment.this, usersAroundList);
							viewPager.setAdapter(mAdapter);
							getUpdatedTime(usersAroundList.get(currentPos)
									.getArrivalTime());
							onPageSelected(currentPos);
							viewPager.setSelected(true);
						}
						if (rlSeekTime.getVisibility() != View.VISIBLE) {
							rlSeekTime.setVisibility(View.VISIBLE);
						}
					} else {
						// An empty load-more reply allows loading more again.
						if (isLoadMore) {
							canLoadMore = true;
						}
					}
				}

			}
			if (isResumed()) {
				startRepeatingTask();
			}
			isRefreshing = false;
		}

	}

	/**
	 * This asynctask calls the web service of WSTimelineService whenever accept
	 * or reject call is invoked.
	 * 
	 */
	private class TimelineSmallServiceTask extends
			AsyncTask<Void, Void, ArrayList<UsersAroundLocationModel>> {

		/** Instance of {@link WSTimelineService}. */
		WSTimelineService wsTimelineService;

		/** The is user data available. */
		private boolean isUserDataAvailable = false;

		/** Variable which containing UsersAroundListModel. */
		private UsersAroundLocationModel userFirst, userSecond;

		/** Copied when the task is made, before a later page change moves them on. */
		private String actionName = strActionName;
		private String targetUserId = strSelectedTargetUserID;
		private String targetJID = strTargetJID;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<UsersAroundLocationModel> doInBackground(
				Void... params) {
			try {
				wsTimelineService = new WSTimelineService(getActivity());
				wsTimelineService.executeService(actionName,
						targetUserId);
				isUserDataAvailable = wsTimelineService.isUserDataAvailable();
				if (isUserDataAvailable) {
					userFirst = wsTimelineService.getUserDetailModel();
					userSecond = wsTimelineService.getTargetUserDetailModel();
				}
				if (actionName.equalsIgnoreCase(getString(R.string.accept))) {
					// Presence packets are sent only on accept and only over a connected
					// connection. A subscribe goes first, then the roster entry, then subscribed.
					// Any exception is caught and printed, and the task still completes.
					if (connection != null && connection.isConnected()) {
						String fromJID = getString(R.string.JID_FULL,
								application.getJabberId(), getActivity()
										.getString(R.string.JID_STR));
						String toJID = getString(R.string.JID_FULL,
								targetJID, getActivity().getString(
										R.string.JID_STR));

						Presence presenceSubscribe = new Presence(
								Presence.Type.subscribe);
						presenceSubscribe.setPriority(24);
						presenceSubscribe.setFrom(fromJID);
						presenceSubscribe.setTo(toJID);
						presenceSubscribe.setStatus("Online");
						connection.sendPacket(presenceSubscribe);

						application
								.getConnection()
								.getRoster()
								.createEntry(
										toJID,
										toJID,
										null);

						Presence presenceSubscribed = new Presence(
								Presence.Type.subscribed);
						presenceSubscribed.setPriority(24);
						presenceSubscribed.setFrom(fromJID);
						presenceSubscribed.setTo(toJID);
						presenceSubscribed.setStatus("Online");
						connection.sendPacket(presenceSubscribed);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(
				final ArrayList<UsersAroundLocationModel> result) {
			// ConnectionFragment opens only when the service returned both user models. Otherwise
			// the pager is just enabled again.
			if (isUserDataAvailable && userFirst != null && userSecond != null) {
				viewPager.setEnabled(true);
				ConnectionFragment connectionFragment = ConnectionFragment
						.newInstance(userFirst, userSecond);
				((BaseActivity) getActivity())
						.setContainerView(connectionFragment);
			} else {
				viewPager.setEnabled(true);
			}
		}

	}

	/**
	 * This is callback method for page selection.
	 * 
	 */
	@Override
	public void onPageSelected(int position) {
		try {
			skBarTimeLine.setProgress(position);
			getUpdatedTime(usersAroundList.get(position).getArrivalTime());
			strTargetUserId = usersAroundList.get(position).getUserId();
			Log.v("Position", "value = " + position);
			viewPager.setCurrentItemInCenter(position);
			// isAcceptReject is consumed once here. The reselection that follows an accept or
			// reject then sends no next or previous action of its own.
			if (lastPosition == 0
					&& position == usersAroundList.size() || isAcceptReject) {
				isAcceptReject = false;
			} else {
				// Moving to a higher index sends "next" and a lower one sends "previous". The
				// pager stays disabled until TimelineSmallServiceTask finishes, and both of its
				// result branches enable it again.
				if (lastPosition < position) {
					// next
					viewPager.setEnabled(false);
					strActionName = "next";
				} else if (lastPosition > position) {
					// prev
					viewPager.setEnabled(false);
					strActionName = "previous";
				}
				if (lastPosition != position
						&& !TextUtils.isEmpty(strTargetUserId)) {
					strSelectedTargetUserID = strTargetUserId;
					getTimelineSmallService();
				}
			}
			// lastPosition is updated only after the comparison above, which needs the old value
			// to pick the direction.
			lastPosition = position;
			if (usersAroundList.get(position).isAlreadyAccepted()
					|| usersAroundList.get(position).isAlreadyFriend())
				isSwipeEnable = false;
			else
				isSwipeEnable = true;
			// Reaching index 0, the oldest end, asks for the next page of profiles.
			if (position == 0) {
				canLoadMore = true;
				getTimelineSmall(true);
			} else {
				canLoadMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Onscrolled event funtion of OnPageChangedListener.
	 * 
	 * 
	 * @param position
	 *            position
	 * @param positionOffset
	 *            positionOffset
	 * @param positionOffsetPixels
	 *            positionOffsetPixels
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	/**
	 * Method to click time layout.
	 */
	public void clickLlTime() {
		analogClock.performClick();
	}

	@Override
	public void onClick(View v) {
		if (v == analogClock) {
			// The list and current position go back to TimeLineFragment before this fragment
			// leaves the back stack, so the large timeline opens at the same profile.
			timelineFragment.setCurrentPage(usersAroundList, lastPosition);
			getFragmentManager().popBackStackImmediate();
		}
	}

	/**
	 * This method can be used by other class to enable swipe of viewpager here.
	 * 
	 * @param isScrollEnabled
	 */
	public void setPagerScrollEnabled(boolean isScrollEnabled) {
		viewPager.setScrollEnabled(isScrollEnabled);
	}
}
