/*
 * Shows a sponsor event as a full-screen dialog with the event title and a sponsor image loaded
 * from a URL passed in the arguments, and removes itself when a four-second countdown ends.
 * onCreateView inflates the layout and strips the window chrome, then initComponents reads the
 * arguments and starts both the image load and the timer. onStop cancels the timer and marks the
 * version verification dialog as due. onResume starts a new timer when none is running and asks
 * the hosting BaseActivity to show that dialog when it is due. Tapping the image opens its URL in
 * a browser.
 */
package com.calraren.prosimity.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.FadeInRoundedBitmapDisplayer;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.views.BaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Implements OnClickListener itself so that initComponents can register this fragment as the image
 * view's tap handler.
 */
public class SponsorEventFragment extends DialogFragment implements View.OnClickListener{

	private ImageView imgViewSponsorEventImage;
	private TextView txtSkip;
	private TextView txtSponsorEventName;
	private ProgressBar progressBar;
	private String sponsorImageUrl;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	/**
	 * Null while the fragment is stopped; onResume checks for null to decide whether a new
	 * countdown must be started.
	 */
	private CountDownTimer countDownTimer;
	/**
	 * Assigned in initComponents, which runs from onCreateView, so it is set before onResume reads
	 * its version verification flags.
	 */
	private ProsimityApplication application;
	private View inflatedView;
	/**
	 * Whether the Version Verification Dialog should be shown on the next resume
	 */
	private boolean isVersionVerificationRequired = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the view is kept in a field so initComponents can look up its
		// children.
		inflatedView =   inflater.inflate(R.layout.fragment_sponsor_event,
				null);
		// The no-title feature is requested here, before the returned view becomes the dialog's
		// content, as Window.requestFeature requires.
		setFullScreenMode();
		initComponents();
		return inflatedView;
	}

	/**
	 * To display Sponsor event in full screen, no titlebar, no statusbar
	 */
	private void setFullScreenMode()
	{
		Window window = getDialog().getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onResume() {
		/*
		 * Show the Version Verification Dialog after the fragment was stopped
		 * or on the first verification, unless returning from that dialog
		 */
		if((isVersionVerificationRequired ||  application.isVersionVerificationFirstTime()) && !application.isVersionVerificationDialogNavigation()){
			((BaseActivity)getActivity()).displayVersionVerificationDialog();
			// Clearing both flags shows the dialog once per stop, and only once for the first
			// verification.
			isVersionVerificationRequired = false;
			application.setVersionVerificationFirstTime(false);
		}else{
			// When returning from the dialog, only the navigation flag is cleared;
			// isVersionVerificationRequired keeps its value.
			application.setVersionVerificationDialogNavigation(false);
		}
		// The countdown cancelled in onStop starts again, so the screen still removes itself.
		if (countDownTimer == null) {
			// Skipped on the first resume, because initComponents has already started a timer.
			startCountDownTimer();
		}
		super.onResume();
	}

	/**
	 * To initialize the components
	 */
	private void initComponents() {
		
		imgViewSponsorEventImage = (ImageView) inflatedView
				.findViewById(R.id.activity_sponsor_event_imgview_sponsor_image);
		txtSponsorEventName = (TextView) inflatedView
				.findViewById(R.id.activity_sponsor_event_txt_event_name);
		txtSkip = (TextView) inflatedView.findViewById(R.id.activity_sponsor_event_txt_skip);
		progressBar = (ProgressBar) inflatedView
				.findViewById(R.id.activity_sponsor_event_progressbar);
		TextView txtTitle = (TextView) inflatedView.findViewById(R.id.activity_sponsor_event_txt_welcome);
		txtTitle.setTypeface(Util.getTypefaceRegular(getActivity()));
		imgViewSponsorEventImage.setOnClickListener(this);
		// The caller must supply arguments holding the event title and the sponsor URL, under keys
		// taken from string resources.
		Bundle bundle = getArguments();
		txtSponsorEventName.setText(bundle.getString(getString(R.string.param_event_title)));
		sponsorImageUrl = bundle.getString(getString(R.string.param_sponsor_url));
		application =(ProsimityApplication)getActivity().getApplicationContext();
		imageLoader = application.getImageLoader();
		/*
		 * Image options
		 */
		imageOptions =
				new DisplayImageOptions.Builder()
				.displayer(new FadeInRoundedBitmapDisplayer(0, 0))
				.imageScaleType(ImageScaleType.EXACTLY)
				.considerExifParams(true).bitmapConfig(
						Bitmap.Config.ARGB_8888).build();
		// Load the sponsor image once the ImageView has been laid out
		imgViewSponsorEventImage.post(new Runnable() {
			@Override
			public void run() {
				// With EXACTLY scaling the loader sizes the bitmap to the view, so the load waits
				// for layout by way of post.
				imageLoader.displayImage(sponsorImageUrl, imgViewSponsorEventImage,imageOptions,new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// The listener only toggles the spinner: it is shown while loading and
						// hidden on failure, completion or cancel; the loader itself places the
						// bitmap.
						progressBar.setVisibility(View.VISIBLE);
						
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							final Bitmap loadedImage) {
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						progressBar.setVisibility(View.GONE);
					}
				});
			}
		});
	startCountDownTimer();
	}
	/**
	 * To start counter to display the number of seconds
	 * after which Sponsor Image event will finish
	 */
	private void startCountDownTimer() {
		// Runs four seconds with one-second ticks; onTick shows the whole seconds left by integer
		// division, so 2999 ms left displays as 2.
		countDownTimer = new CountDownTimer(4000,1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				txtSkip.setText(getString(R.string.skip_sponsor_event, String.valueOf(millisUntilFinished/1000)));
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void onFinish() {
				txtSkip.setText(getString(R.string.skip_sponsor_event, String.valueOf(0)));
				// Uses getActivity, so the fragment must still be attached; onStop cancels the
				// timer, so this does not fire while the fragment is stopped.
				getActivity().getSupportFragmentManager().beginTransaction().remove(SponsorEventFragment.this).commit();
			}
		};
		countDownTimer.start();
	}
	
	@Override
	public void onStop() {
		// As Fragment is about to stop/close
		isVersionVerificationRequired = true;
		if (countDownTimer != null) {
			countDownTimer.cancel();
			// Nulling the field lets onResume detect that a fresh countdown is needed.
			countDownTimer = null;
		}
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		if (v == imgViewSponsorEventImage) {
			/*
			 * Switch an https link to http before opening it in the browser
			 */
			if (sponsorImageUrl.startsWith("https")) {
				// The field itself is rewritten, so later taps reuse the converted URL.
				sponsorImageUrl = sponsorImageUrl.replace("https", "http");
			}
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sponsorImageUrl));
			// The same URL that supplies the image is the link opened on tap.
			startActivity(browserIntent);
		}
	}
}
