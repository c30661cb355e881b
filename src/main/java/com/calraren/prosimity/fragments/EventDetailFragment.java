/*
 * Shows one event's details and lets the user add it to the device calendar, open a map, the
 * sponsor or registration page, share it, check in or decline. newInstance hands in an optional
 * nearby-event model and a timeline. initComponent wires the views and starts EventDetailTask,
 * whose background step resolves eventId and loads eventDetailModel, and whose onPostExecute fills
 * the screen. The check-in and reject tasks send that same eventId and, on a "200" status, reload
 * the timeline and leave. Every exit goes through a click on ivProfilePic: its zoom-out animation
 * ends in onAnimationEnd, which pops the back stack.
 */
package com.calraren.prosimity.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.FadeInRoundedBitmapDisplayer;
import com.calraren.prosimity.common.GoogleAnalyticsTracker;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.models.EventDetailModel;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.calraren.prosimity.views.BaseActivity;
import com.calraren.prosimity.webservices.WSEventCheckIn;
import com.calraren.prosimity.webservices.WSEventDetail;
import com.calraren.prosimity.webservices.WSEventReject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Acts as both the animation listener for the two zoom animations and the single click listener
 * for every clickable view set up in initComponent.
 */
public class EventDetailFragment extends Fragment implements Animation.AnimationListener,
		View.OnClickListener {

	private String TAG = this.getClass().getSimpleName();
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private TextView tvEventDate, tvAddressButton, tvDateTimeButton,
			tvAddress1, tvAddress2, tvAddress3, tvSponsorName, tvEventDesc,
			tvDate, tvTime, tvSponsorAttendees, tvShare, tvRegister;
	private TextView tvEventTitle;
	/**
	 * Comes only from newInstance. It is dereferenced after a successful check-in or reject and
	 * passed to BaseActivity.setEventDetailDoneButton, so it must be non-null by then.
	 */
	private TimeLineFragment timeLineFragment;
	private ImageView ivProfilePic;
	private Animation animZoomIn, animZoomOut, animTranslateUp,
			animTranslateDown,fadeInAnimation,fadeOutAnimation;
	private RelativeLayout relAddress, relDateTime, relMoreInfo;
	private View viewAddress, viewSponsorName;
	/**
	 * May be null. When it is, the image, day and time labels, RSVP count, check-in badge and done
	 * button are filled from the fetched eventDetailModel instead.
	 */
	private UsersAroundLocationModel usersAroundLocationModel;
	private LinearLayout llAnim, llDateTime;
	private View inflatedView;
	/**
	 * isFromTimeline is forwarded to BaseActivity.setEventDetailDoneButton in onResume and after
	 * the detail load.
	 */
	private boolean isFromChat = false, isFromTimeline = false;
	private String targetuserId = "";
	private ProsimityApplication application;
	private String UTC_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.S";
	/**
	 * Epoch milliseconds, where 0 means not yet set. getUpdatedTime fills them and
	 * addCalendarEvent reads them, so before the details load the calendar entry would get 0 for
	 * both.
	 */
	private long eventStartTime=0,eventEndTime=0;
	/**
	 * Set from the status of the most recent check-in.
	 */
	private boolean isSuccess=false;
	/**
	 * Written on the background thread in EventDetailTask and read on the UI thread afterwards. It
	 * stays null until that fetch returns, and the sponsor, register, map and share handlers and
	 * getUpdatedTime all dereference it.
	 */
	private EventDetailModel eventDetailModel;
	private EventDetailTask eventDetailTask;
	/**
	 * Empty until EventDetailTask.doInBackground resolves it. The check-in and reject tasks send
	 * whatever value that fetch settled on.
	 */
	private String eventId = "";
	/**
	 * Set true in onStop, so the first onResume after the fragment was stopped shows the version
	 * dialog unless the application's navigation flag is set.
	 */
	private boolean isVersionVerificationRequired = false;
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout_ attributes are not resolved against a
		// container. The fragment manager attaches the returned view.
		inflatedView = inflater.inflate(R.layout.fragment_event_detail, null);
		Util.setupUI(inflatedView, getActivity());
		Util.hideSoftKeyboard(getActivity());
		((BaseActivity) getActivity()).overrideFonts(getActivity(),
				inflatedView);

		// Must run after inflatedView is assigned, because every lookup below goes through it.
		initComponent();

		return inflatedView;
	}

	/**
	 * Initialize the components
	 */
	private void initComponent() {

		tvEventDate = (TextView) inflatedView
				.findViewById(R.id.fragment_event_detail_tv_date_time);
		tvDateTimeButton = (TextView) inflatedView
				.findViewById(R.id.fragment_event_detail_tv_date_time_button);
		tvAddressButton = (TextView) inflatedView
				.findViewById(R.id.fragment_event_detail_tv_address_button);
		tvAddress1 = (TextView) inflatedView
				.findViewById(R.id.fragment_event_detail_tv_address1);
		tvAddress2 = (TextView) inflatedView
				.findViewById(R.id.fragment_event_detail_tv_address2);
		tvAddress3 = (TextView) inflatedView
				.findViewById(R.id.fragment_event_detail_tv_address3);
		tvSponsorName = (TextView) inflatedView
				.findViewById(R.id.fragment_event_detail_tv_sponsor_name);
		tvEventDesc = (TextView) inflatedView
				.findViewById(R.id.fragment_event_detail_tv_event_desc);
		tvDate = (TextView) inflatedView
				.findViewById(R.id.fragment_event_detail_tv_day);
		tvTime = (TextView) inflatedView
				.findViewById(R.id.fragment_event_detail_tv_time);
		tvEventTitle = (TextView) inflatedView
				.findViewById(R.id.fragment_event_detail_tv_firstname);
		tvSponsorAttendees = (TextView) inflatedView
				.findViewById(R.id.fragment_event_detail_txt_rsvp);
		tvRegister = (TextView) inflatedView
				.findViewById(R.id.fragment_event_detail_tv_register);

		llAnim = (LinearLayout) inflatedView
				.findViewById(R.id.fragment_event_detail_ll_anim);
		llDateTime = (LinearLayout) inflatedView
				.findViewById(R.id.fragment_detail_ll_time);

		relMoreInfo = (RelativeLayout) inflatedView
				.findViewById(R.id.fragment_detail_profile_rel_main);
		relAddress = (RelativeLayout) inflatedView
				.findViewById(R.id.fragment_event_detail_rel_address);
		relDateTime = (RelativeLayout) inflatedView
				.findViewById(R.id.fragment_event_detail_rel_date_time);

		viewAddress = inflatedView
				.findViewById(R.id.fragment_event_detail_view_address);
		viewSponsorName = inflatedView
				.findViewById(R.id.fragmrnt_event_detail_view_sponsor_name);

		ivProfilePic = (ImageView) inflatedView
				.findViewById(R.id.fragment_event_detail_iv_profilepic);
		tvShare = (TextView) inflatedView
				.findViewById(R.id.fragment_event_detail_tv_share);

		animZoomIn = AnimationUtils.loadAnimation(
				getActivity().getApplicationContext(), R.anim.zoom_in);
		animZoomOut = AnimationUtils.loadAnimation(
				getActivity().getApplicationContext(), R.anim.zoom_out);
		animTranslateUp = AnimationUtils.loadAnimation(
				getActivity().getApplicationContext(), R.anim.translate_up);
		animTranslateDown = AnimationUtils.loadAnimation(
				getActivity().getApplicationContext(), R.anim.translate_down);
		fadeInAnimation = AnimationUtils.loadAnimation(
				getActivity().getApplicationContext(), R.anim.fadein);
		fadeOutAnimation = AnimationUtils.loadAnimation(
				getActivity().getApplicationContext(), R.anim.fade_out);
		
		// Only the two zoom animations report to this fragment. The translate and fade animations
		// run with no listener.
		animZoomIn.setAnimationListener(this);
		animZoomOut.setAnimationListener(this);

		ivProfilePic.setVisibility(View.VISIBLE);
		// The lower panel stays invisible until EventDetailTask finishes and slides it up, so it
		// never shows without a network fetch.
		llAnim.setVisibility(View.INVISIBLE);

		tvAddressButton
				.setTypeface(Util.getTypefaceSemiBold(getActivity()));	
		tvDateTimeButton
				.setTypeface(Util.getTypefaceSemiBold(getActivity()));
		tvEventDate.setTypeface(Util.getTypefaceRegular(getActivity()));
		tvAddress1.setTypeface(Util.getTypefaceRegular(getActivity()));
		tvAddress2.setTypeface(Util.getTypefaceRegular(getActivity()));
		tvAddress3.setTypeface(Util.getTypefaceRegular(getActivity()));
		tvSponsorName.setTypeface(Util.getTypefaceRegular(getActivity()));
		tvEventDesc.setTypeface(Util.getTypefaceRegular(getActivity()));
		tvEventTitle.setTypeface(Util.getTypefaceSemiBold(getActivity()));
		tvShare.setTypeface(Util.getTypefaceSemiBold(getActivity()));
		tvTime.setTypeface(Util.getTypefaceSemiBold(getActivity()));
		tvRegister.setTypeface(Util.getTypefaceSemiBold(getActivity()));
		tvDate.setTypeface(Util.getTypefaceRegular(getActivity()));

		// Each of these views goes to onClick, which tells them apart by reference comparison.
		tvRegister.setOnClickListener(this);
		tvDateTimeButton.setOnClickListener(this);
		ivProfilePic.setOnClickListener(this);
		tvShare.setOnClickListener(this);
		tvAddressButton.setOnClickListener(this);
		tvSponsorName.setOnClickListener(this);
		llAnim.setOnClickListener(this);
		llDateTime.setOnClickListener(this);
		
		// Safe before application and imageLoader are set, because getUpdatedDateTime touches only
		// tvDate, tvTime and the device clock, and not eventDetailModel.
		if ( usersAroundLocationModel != null)
			getUpdatedDateTime(usersAroundLocationModel.getArrivalTime());

		application = (ProsimityApplication) getActivity()
				.getApplicationContext();
		imageLoader = application.getImageLoader();
		// A 300 ms rounded fade-in whose radius is parsed from a string resource; Integer.valueOf
		// throws if that resource is not numeric. The blue avatar shows for an empty URI or a
		// failed load. Disk caching is what lets shareData later find the image file.
		imageOptions = new DisplayImageOptions.Builder()
				.displayer(
						new FadeInRoundedBitmapDisplayer(300, Integer
								.valueOf(getString(R.string.viewpager_image_radius))))
				.showImageForEmptyUri(R.drawable.blue_avatar)
				.showImageOnFail(R.drawable.blue_avatar).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();

		// Without a network connection only the dialog is shown. No details load and the lower
		// panel stays hidden.
		if (Util.isNetworkAvailable(getActivity())) {
			eventDetailTask = new EventDetailTask();
			eventDetailTask.execute();
		} else {
			Util.displayDialog(getString(R.string.app_name),
					getString(R.string.please_check_internet), getActivity(),false);
		}

		if ( usersAroundLocationModel != null) {
			// post queues the load on the UI thread's message queue, so it runs after
			// initComponent returns.
			ivProfilePic.post(new Runnable() {

				@Override
				public void run() {
					imageLoader.displayImage(
							usersAroundLocationModel.getEventImageUrl(),
							ivProfilePic, imageOptions,

							new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri, View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri, View view,
										FailReason failReason) {
									// A failed load still zooms in, showing the fallback avatar.
									// onAnimationStart makes the image visible in both cases.
									ivProfilePic.startAnimation(animZoomIn);
								}

								@Override
								public void onLoadingComplete(String imageUri, View view,
										Bitmap loadedImage) {
									ivProfilePic.startAnimation(animZoomIn);
								}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {
								}
							});
				}
			});
			// A count of 12 gives the label "12 RSVPs".
			tvSponsorAttendees.setText(usersAroundLocationModel.getTotalAttendees()
					+ " RSVPs");
			tvSponsorAttendees.setTypeface(Util
					.getTypefaceSemiBold(application));
			tvSponsorAttendees.startAnimation(animZoomIn);
			if ( usersAroundLocationModel.isCheckedIn()) {
				((ImageView) inflatedView
						.findViewById(R.id.item_view_imgview_connection_badge))
						.setVisibility(View.VISIBLE);
				((ImageView) inflatedView
						.findViewById(R.id.item_view_imgview_connection_badge))
						.setAnimation(animZoomIn);
				
			}
		}
		
		tvShare.setVisibility(View.VISIBLE);
		tvShare.bringToFront();
				
	}
	@Override
	public void onResume() {
		
		// The last two visibility arguments are swapped depending on whether the user is already
		// checked in.
		if( usersAroundLocationModel != null) {
				if ( usersAroundLocationModel.isCheckedIn())
					((BaseActivity) getActivity()).setEventDetailDoneButton(timeLineFragment,this,isFromTimeline,View.GONE,View.VISIBLE);
				else
					((BaseActivity) getActivity()).setEventDetailDoneButton(timeLineFragment,this,isFromTimeline,View.VISIBLE,View.GONE);
		}
		
		// The dialog is skipped when neither this fragment's flag nor the application's first-time
		// flag asks for it, or when the navigation flag is set; that flag is then cleared.
		// Otherwise the dialog shows and both flags are cleared. For example, a first resume with
		// the first-time flag true shows it; returning after onStop shows it again.
		if ((!isVersionVerificationRequired && !application.isVersionVerificationFirstTime())
				|| application.isVersionVerificationDialogNavigation()) {
			
			application.setVersionVerificationDialogNavigation(false);
			
		} else {
			((BaseActivity)getActivity()).displayVersionVerificationDialog();
			isVersionVerificationRequired = false;
			application.setVersionVerificationFirstTime(false);
		}
	
		super.onResume();
	}
	/**
	 * create new instance of current fragment
	 * 
	 * @param targetUserId
	 * @param timeLineFragment
	 * @param usersAroundLocationModel
	 * @param isFromChat
	 * @param isFromTimeline
	 * @return EventDetailFragment
	 */

	public static EventDetailFragment newInstance(String targetUserId,
			TimeLineFragment timeLineFragment,
			UsersAroundLocationModel usersAroundLocationModel,
			boolean isFromChat, boolean isFromTimeline) {
		// The values are assigned straight to fields and not to an arguments Bundle. A fragment
		// built by the framework's no-argument constructor keeps the defaults: null model and
		// timeline, false flags.
		EventDetailFragment f = new EventDetailFragment();
		f.targetuserId = targetUserId;
		f.timeLineFragment = timeLineFragment;
		f.usersAroundLocationModel = usersAroundLocationModel;
		f.isFromChat = isFromChat;
		f.isFromTimeline = isFromTimeline;
		return f;
	}

	/**
	 * done button click
	 */

	public void clickDone() {
		// Leaves through the same path as tapping the image: the zoom-out animation ends in
		// onAnimationEnd, which pops the back stack.
		GoogleAnalyticsTracker.sendTrackingEvent("UX", "Tap",
				"Exit-UserDetail-Done", null);
		ivProfilePic.performClick();
	}
	/**
	 * Returns the time in the event's time zone with the zone abbreviation. As a side effect it
	 * records the instant in eventStartTime or eventEndTime. Exceptions are swallowed, and if the
	 * first parse fails the result is null. For example, 18:30:00.0 UTC in an event zone five
	 * hours behind UTC displays as 01:30 PM.
	 */
	private String getUpdatedTime(String date) {
		String formattedDate = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.S");
			// The date string is parsed as UTC, then reformatted and reparsed in the device zone.
			// The resulting Date is the same instant, and it becomes the stored start or end time.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			Calendar cl = Calendar.getInstance();
			TimeZone tz = cl.getTimeZone();

			SimpleDateFormat localFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.S");
			localFormat.setTimeZone(tz);
			
			formattedDate = localFormat.format(sdf.parse(date));
			
			Date dateLocal = localFormat.parse(formattedDate);
			
			Calendar calendarArrival = Calendar.getInstance();

			calendarArrival.setTime(dateLocal);
			// The displayed text reads the same string as UTC too, and prints it in the event's
			// zone with the zone abbreviation in brackets.
			SimpleDateFormat parseFormat = new SimpleDateFormat(UTC_DATE_FORMAT);
			parseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat displayFormat = new SimpleDateFormat(
					"EEE, MMM dd, yyyy hh:mm a '('zzz')'");
			displayFormat.setTimeZone(TimeZone.getTimeZone(eventDetailModel.getTimezoneId()));
			Date newDate = null;
			try {
				newDate = parseFormat.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			formattedDate = displayFormat.format(newDate);
			
			// the first call stores the start time, later calls the end time
			if(eventStartTime == 0) {
				eventStartTime = calendarArrival.getTimeInMillis();
			}
			else {
				eventEndTime = calendarArrival.getTimeInMillis();
			}
				
		} catch (Exception e) {
			
		}
		

		return formattedDate;
	}
	
	/**
	 * 
	 * @param date
	 * 
	 * set the date time to view
	 * return updateTime
	 */
	
	public String getUpdatedDateTime(String date) {

		String formattedDate = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.S");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			Calendar cl = Calendar.getInstance();
			TimeZone tz = cl.getTimeZone();

			SimpleDateFormat localFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.S");
			localFormat.setTimeZone(tz);
			
			formattedDate = localFormat.format(sdf.parse(date));
			
			Date dateLocal = localFormat.parse(formattedDate);
			
			Calendar calendarArrival = Calendar.getInstance();
			Calendar calendarCurrent = Calendar.getInstance();

			calendarArrival.setTime(dateLocal);
			// A match on year, month and day in the device zone counts as the same calendar day.
			if (calendarArrival.get(Calendar.YEAR) == calendarCurrent
					.get(Calendar.YEAR)
					&& calendarArrival.get(Calendar.MONTH) == calendarCurrent
							.get(Calendar.MONTH)
					&& calendarArrival.get(Calendar.DATE) == calendarCurrent
							.get(Calendar.DATE)) {
				tvDate.setText(R.string._today_seek);

			} else {

				// Both the sign and the size of this result pick the label; the branches below
				// read it only through those comparisons.
				long days = Util.daysBetween(calendarArrival, calendarCurrent);
				
				if ( days < 0) {
					tvDate.setText(Util.getAlteredTime(formattedDate));
				} else {
				
				// days is a long, so this branch is only taken when Util.daysBetween returns
				// exactly 1. A value of 0, a negative value or anything above 1 falls back to
				// Util.getAlteredTime.
				if ( days > 0 && days <= 1) 
					tvDate.setText(R.string._yesterday_seek);
				else
					tvDate.setText(Util.getAlteredTime(formattedDate));
				}

			}
			
			// Seconds from now until the arrival. The "now" label covers arrivals from 3 minutes
			// past (-180) up to 24 hours ahead (86400). An arrival 2 hours ahead gives 7200, so
			// "now"; one 10 minutes ago gives -600, so the rounded time.
			long diff = TimeUnit.MILLISECONDS.toSeconds(calendarArrival.getTimeInMillis()) - TimeUnit.MILLISECONDS.toSeconds(calendarCurrent.getTimeInMillis());

			if (diff <= 86400 && diff >= -180) {
				tvTime.setText(R.string._now_seek);
			} else {
				// Hour and minute are taken from the device time zone.
				roundoffTime(calendarArrival.get(Calendar.HOUR_OF_DAY),
						calendarArrival.get(Calendar.MINUTE));
				
			}

		
		} catch (Exception e) {
			e.printStackTrace();
		}

		return formattedDate;
	}
	/**
	 * Shows the time with the minutes rounded down to a multiple of five
	 */
	private void roundoffTime(int hours, int mins) {

		try {
			// 14:47 gives a remainder of 2, so 45 and the string "14:45:00". Minutes are not
			// zero-padded, so 9:03 becomes "9:0:00" before Convert24to12.
			int remainder = mins % 5;
			int roundedMins = mins;
			remainder = -remainder;
			roundedMins = roundedMins + remainder;
			tvTime.setText(Util.Convert24to12(hours + ":" + roundedMins + ":00"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		/**
	 * Accept button click
	 */

	public void clickAccept() {
		// Each call starts a new task. Its non-cancelable progress dialog covers the screen until
		// the server answers.
		if (Util.isNetworkAvailable(getActivity())) {
			new EventCheckInTask().execute();
		} else {
			Util.displayDialog(getString(R.string.app_name),
					getString(R.string.please_check_internet), getActivity(),false);
		}
	}

	/**
	 * Reject button click
	 */
	public void clickReject() {
		if (Util.isNetworkAvailable(getActivity())) {
			new EventRejectTask().execute();
		} else {
			Util.displayDialog(getString(R.string.app_name),
					getString(R.string.please_check_internet), getActivity(),false);
		}
	}

	@Override
	public void onClick(View v) {
		// Zooms the image, badge and RSVP label out while the info block fades and the panel
		// slides down. The fragment is removed only when animZoomOut ends, in onAnimationEnd.
		if (v == ivProfilePic) {
			relMoreInfo.startAnimation(fadeOutAnimation);
			llAnim.startAnimation(animTranslateDown);
			ivProfilePic.startAnimation(animZoomOut);
			
			((ImageView) inflatedView
					.findViewById(R.id.item_view_imgview_connection_badge))
					.setAnimation(animZoomOut);
					
			tvSponsorAttendees.setAnimation(animZoomOut);

		} else if ( v == tvDateTimeButton) {

			// Gives the dialog the Holo light dialog theme whatever the activity's own theme is.
			ContextThemeWrapper themedContext = new ContextThemeWrapper( getActivity(), android.R.style.Theme_Holo_Light_Dialog);
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(themedContext);
			 alertDialogBuilder.setTitle(getActivity().getString(R.string.app_name));
			 alertDialogBuilder.setCancelable(false);
			 alertDialogBuilder.setMessage("Prosimity Would Like To Access Your Calander");
			 alertDialogBuilder.setPositiveButton(getActivity().getString(android.R.string.ok),new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick( DialogInterface dialog,int which) {
				// Uses the start and end instants that getUpdatedTime stored when the details
				// loaded.
				addCalendarEvent();
			 dialog.dismiss();
		 }
		 }); 
		 alertDialogBuilder.setNegativeButton("Don't Allow",new DialogInterface.OnClickListener() {
		 @Override
		 public void onClick(DialogInterface dialog,int which) { 
			 dialog.dismiss(); 
		 
		 }
		 });
		 AlertDialog alertDialog = alertDialogBuilder.create();
		 alertDialog.show();
		
		} else if (v == tvAddressButton) {
			getMap();
		} else if ( v == tvSponsorName) {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(eventDetailModel.getSponsorUrl()));

			getActivity().startActivity(intent);

		} else if ( v == llDateTime) {

			// Tapping the date-time row also exits the screen.
			ivProfilePic.performClick();

		}
		else if ( v  == tvRegister) {
			GoogleAnalyticsTracker.sendTrackingEvent("UX", "Tap",
					"OpenEventDetail-MoreInfo", null);
			// Opens the registration URL from the loaded details. This view is shown only when
			// that URL is non-empty and not the text "null".
			String url = eventDetailModel .getRegUrl();
	        Intent i = new Intent(Intent.ACTION_VIEW);
	        i.setData(Uri.parse(url));
	        startActivity(i);
		} 
		else if ( v == tvShare) {
			
			// Sharing needs the network even though the image is read from the disk cache.
			if(Util.isNetworkAvailable(getActivity())) {
				shareData();
			} else {
				Util.displayDialog(getString(R.string.app_name),
						getString(R.string.please_check_internet), getActivity(),false);
			}
			
		}
			
	}

	/**
	 * Shares the event image and a text made of the title and event URL. The image is the nearby
	 * model's URL if there is one, otherwise the first fetched image. That needs a non-empty image
	 * list and a disk-cache entry for that URL.
	 */
	private void shareData() {
		String imagePath;
		if( usersAroundLocationModel != null) {
		
			imagePath = usersAroundLocationModel.getEventImageUrl();
		} else {
			imagePath = eventDetailModel.getImageList().get(0);
		}
		
		 Intent shareCaptionIntent = new Intent(
		            Intent.ACTION_SEND);
		    shareCaptionIntent.setType("image/*");
		    shareCaptionIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(
		             new File(imageLoader.getDiscCache().get(imagePath).toString())));
		    shareCaptionIntent.putExtra(
		            Intent.EXTRA_TEXT,getString(R.string.event_share_message, tvEventTitle.getText(),
								eventDetailModel.getEventUrl()));
			
		    startActivity(Intent.createChooser(shareCaptionIntent, getString(R.string.chooser_name)));
	}

	@Override
	public void onAnimationStart(Animation animation) {

		// Zoom-in also runs on the badge and RSVP label, and each start reveals the image.
		if (animation == animZoomIn) {

			ivProfilePic.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {

		// When the back stack is empty, the container is replaced with a LoadingFragment instead
		// of popping.
		if (animation == animZoomOut) {
			
			((BaseActivity) getActivity()).setDefaultActionbar();
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack();

			} else {
				((BaseActivity) getActivity()).setContainerView(new LoadingFragment());
			}
		}

	}
	

	/**
	 * Writes straight to the calendar provider using calendar id 1. Any exception, including a
	 * SecurityException when calendar permission is not granted, is caught and shown as "Please
	 * try again". The success message does not check the URI that insert returns.
	 */
	public void addCalendarEvent() {
		int calendarId = 1;
		try {
			ContentValues values = new ContentValues();
			values.put(CalendarContract.Events.TITLE, eventDetailModel.getEventTitle());
			values.put(CalendarContract.Events.DTSTART, eventStartTime);
			values.put(CalendarContract.Events.DTEND, eventEndTime);
			values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
			// The stored start and end are absolute epoch milliseconds, so the zone tag affects
			// only how the calendar shows them.
			values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
				
			getActivity().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
			
			Util.displayDialogNormalMessage(getString(R.string.app_name), "Event has been successfully added", getActivity());
			
		} catch (Exception e) {
			e.printStackTrace();
			Util.displayDialogNormalMessage(getString(R.string.app_name), "Please try again", getActivity());
		}
	}
	
	/**
	 * Opens Google Maps centred on the event's latitude and longitude at zoom 15, with the
	 * location text URI-encoded as the search query.
	 */
	private void getMap() {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://maps.google.co.in/maps?"
				+"oe=UTF-8&hl=en&client=safari&gfe_rd=cr&um=1&ie=UTF-8&fb=1&gl=in&"
	          + "ll="+eventDetailModel.getLatitude()+","+eventDetailModel.getLongitude()+"&z=15&q="+Uri.encode(eventDetailModel.getLocation())+"&entry=s"));
		startActivity(intent);

	}  
	/**
	 * Checks the user in to the event
	 */
	private class EventCheckInTask extends AsyncTask<Void, Void, Void> {

		private WSEventCheckIn wsEventCheckIn;
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = Util.getProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Created and run on the background thread. getActivity is read here, off the UI
				// thread.
				wsEventCheckIn = new WSEventCheckIn(getActivity());
				wsEventCheckIn.executeService(eventId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The UI is updated only while the fragment is still attached to an activity.
			if (isAdded()) {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				
				// The status is compared as the string "200", not as a number.
				if(wsEventCheckIn.getStatus().equals("200")) {
					isSuccess = true;
					// Only a timeline this screen was opened from is attached; the chat, push and
					// deep-link paths pass a new one.
					if (timeLineFragment.isAdded())
						timeLineFragment.registerListeners();
					GoogleAnalyticsTracker.sendTrackingEvent("UX", "UpSwipe",
							"RSVPed", null);
					timeLineFragment.getTimeline(false);
					ivProfilePic.performClick();
				}
				else {
					isSuccess= false;
				}
				
			}

		}
	}
	/**
	 * Tells the server the user is not going to the event
	 */
	private class EventRejectTask extends AsyncTask<Void, Void, Void> {

		private WSEventReject wsEventReject;
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = Util.getProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				wsEventReject = new WSEventReject(getActivity());
				wsEventReject.executeService(eventId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isAdded()) {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

				// As after a check-in, the timeline reloads (it leaves out the rejected event) and
				// the screen exits.
				if(wsEventReject.getStatus().equals("200")) {
					timeLineFragment.getTimeline(false);
					ivProfilePic.performClick();
				}
			}
		}
	}
	/**
	 * Loads the event details and shows them
	 */
	private class EventDetailTask extends AsyncTask<Void, Void, ArrayList<EventDetailModel>> {

		WSEventDetail wsEventDetail;
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = Util.getProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected ArrayList<EventDetailModel> doInBackground(Void... params) {
			try {
				wsEventDetail = new WSEventDetail(getActivity());
				// Falls back to the event id kept in shared preferences when no model or id was
				// passed in. Check-in and "not going" send the same id.
				if (usersAroundLocationModel != null && usersAroundLocationModel.getEventId() != null && !usersAroundLocationModel.getEventId().equals(""))
					eventId = usersAroundLocationModel.getEventId();
				else 
					eventId = application.getSharedPreferences().getString("eventId", "");
				
				// If the call throws, eventDetailModel stays null. onPostExecute then fills
				// nothing and only dismisses the progress dialog.
				eventDetailModel = wsEventDetail.executeService(eventId);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<EventDetailModel> result) {
			if (isAdded()) {
				
				if(eventDetailModel != null) {
					// Both an empty string and the literal text "null" count as no value. The same
					// test guards each field below.
					if (!TextUtils.isEmpty(eventDetailModel.getEventTitle()) && !eventDetailModel.getEventTitle().equalsIgnoreCase("null")) {
						
						tvEventTitle.setVisibility(View.VISIBLE);
						tvEventTitle.setText(eventDetailModel.getEventTitle());
						
					} else {
						
						tvEventTitle.setVisibility(View.GONE);
					}
					if ( !TextUtils.isEmpty(eventDetailModel.getStartDate()) && !eventDetailModel.getStartDate().equalsIgnoreCase("null")) {
						Calendar calendar = Calendar.getInstance();
						TimeZone eventTimeZone = TimeZone.getTimeZone(eventDetailModel.getTimezoneId());
						calendar.setTimeZone(eventTimeZone);
						
						relDateTime.setVisibility(View.VISIBLE);
						// Java evaluates the operands of + from left to right, so the start date
						// is converted first. That fills eventStartTime before eventEndTime.
						tvEventDate.setText(getUpdatedTime(eventDetailModel.getStartDate()) + " to\n"+getUpdatedTime(eventDetailModel.getEndDate()));
						
					} else {
						
						relDateTime.setVisibility(View.GONE);
					}
					// Splitting a non-empty string always yields at least one part, so the address
					// block is always shown. For "Hall, 5 Main St, Springfield, IL, USA", line one
					// shows "Hall", line two "5 Main St, Springfield" and line three the remaining
					// parts, "IL, USA".
					String[] address = eventDetailModel.getLocation().trim().split(",");
					if ( address.length > 0) {
						relAddress.setVisibility(View.VISIBLE);
						int length = address.length;
						for (int k = 0; k < address.length; k++) {
							if (k == 0) {
								tvAddress1.setVisibility(View.VISIBLE);
								tvAddress1.setTypeface(Util.getTypefaceSemiBold(getActivity()));
								tvAddress1.setText(address[0].trim());
							} else if (k == 1) {
								if (length > 2) {
									tvAddress2.setVisibility(View.VISIBLE);
									tvAddress2.setTypeface(Util.getTypefaceSemiBold(getActivity()));
									tvAddress2.setText(address[1].trim()+", "+address[2].trim());
								} 
								else {
									tvAddress2.setVisibility(View.VISIBLE);
									tvAddress2.setTypeface(Util.getTypefaceSemiBold(getActivity()));
									tvAddress2.setText(address[1].trim());
								}
							} else if (k >= 3) {
								tvAddress3.setVisibility(View.VISIBLE);
								tvAddress3.setTypeface(Util.getTypefaceSemiBold(getActivity()));
								tvAddress3.setText((k == 3 ? "" : tvAddress3.getText() + ", ") + address[k].trim());
								}
							}
						}
					// viewAddress appears and disappears with the sponsor name, and
					// viewSponsorName with the description.
					if (!TextUtils.isEmpty(eventDetailModel.getSponserName())&& !eventDetailModel.getSponserName().equalsIgnoreCase("null")) {
						viewAddress.setVisibility(View.VISIBLE);
						tvSponsorName.setVisibility(View.VISIBLE);
						tvSponsorName.setText(eventDetailModel.getSponserName());
					} else {
						
						tvSponsorName.setVisibility(View.GONE);
						viewAddress.setVisibility(View.GONE);
					}
					
					if (!TextUtils.isEmpty(eventDetailModel.getEventDesc()) && !eventDetailModel.getEventDesc().equalsIgnoreCase("null")) {
						viewSponsorName.setVisibility(View.VISIBLE);
						tvEventDesc.setVisibility(View.VISIBLE);
						tvEventDesc.setText(eventDetailModel.getEventDesc());
					} else {
						
						tvEventDesc.setVisibility(View.GONE);
						viewSponsorName.setVisibility(View.GONE);
					}
					
					// The more-info block, which holds the register button, fades in only when a
					// registration URL exists.
					if (!TextUtils.isEmpty(eventDetailModel.getRegUrl()) && !eventDetailModel.getRegUrl().equalsIgnoreCase("null")) {
						relMoreInfo.setVisibility(View.VISIBLE);
						relMoreInfo.startAnimation(fadeInAnimation);
					} else {
						relMoreInfo.setVisibility(View.GONE);
					}
					
					// Without a nearby model, every value that initComponent would have set from
					// it comes from the fetched details here.
					if (usersAroundLocationModel == null) {
					
						if ( eventDetailModel.getImageList() != null && eventDetailModel.getImageList().size() > 0) {
							
							ivProfilePic.post(new Runnable() {

								@Override
								public void run() {
									imageLoader.displayImage(
											eventDetailModel.getImageList().get(0),
											ivProfilePic, imageOptions,

											new ImageLoadingListener() {

												@Override
												public void onLoadingStarted(String imageUri, View view) {
												}

												@Override
												public void onLoadingFailed(String imageUri, View view,
														FailReason failReason) {
													ivProfilePic.startAnimation(animZoomIn);
												}

												@Override
												public void onLoadingComplete(String imageUri, View view,
														Bitmap loadedImage) {
													ivProfilePic.startAnimation(animZoomIn);
												}

												@Override
												public void onLoadingCancelled(String imageUri, View view) {
												}
											});
								}
							});
						}
						// The current time is formatted as a UTC string in the same pattern the
						// server dates use. Util.compareDates then chooses whether the labels show
						// now or the event's start.
						Calendar c = Calendar.getInstance();			
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss.S");
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						String strCurrentDate = sdf.format(c.getTime());
						if(Util.compareDates(eventDetailModel.getStartDate(), strCurrentDate)) {
							getUpdatedDateTime(strCurrentDate);
						} else {
							getUpdatedDateTime(eventDetailModel.getStartDate());
						}
						

						
						tvSponsorAttendees.setText(eventDetailModel.getTotalAttendees()
								+ " RSVPs");
						tvSponsorAttendees.setTypeface(Util
								.getTypefaceSemiBold(application));
						tvSponsorAttendees.startAnimation(animZoomIn);
						if ( eventDetailModel.isCheckedIn()) {
							((ImageView) inflatedView
									.findViewById(R.id.item_view_imgview_connection_badge))
									.setVisibility(View.VISIBLE);
							((ImageView) inflatedView
									.findViewById(R.id.item_view_imgview_connection_badge))
									.setAnimation(animZoomIn);
						
							((BaseActivity) getActivity()).setEventDetailDoneButton(timeLineFragment,	EventDetailFragment.this, isFromTimeline,View.GONE,View.VISIBLE);
						} else
							((BaseActivity) getActivity()).setEventDetailDoneButton(timeLineFragment,	EventDetailFragment.this, isFromTimeline,View.VISIBLE,View.GONE);
							
						
					}
					// The share button and the lower panel are revealed only when a model was
					// loaded.
					tvShare.setVisibility(View.VISIBLE);
					llAnim.setVisibility(View.VISIBLE);
					llAnim.startAnimation(animTranslateUp);

			}
				
				// Runs whether or not a model was loaded, so the dialog closes after a failed
				// fetch too.
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

			}
		}
	}  
	/**
	 * Marks the version check for the next onResume, then hides the chat button and restores the
	 * default action bar.
	 */
	@Override
	public void onStop() {
		super.onStop();
		isVersionVerificationRequired = true;
		((BaseActivity) getActivity()).hideChatButton();
		((BaseActivity) getActivity()).setDefaultActionbar();
	}
}
