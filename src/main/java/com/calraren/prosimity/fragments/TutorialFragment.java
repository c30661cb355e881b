/*
 * Inflates the tutorial screen and reports a screen-load event. It then renders the grey
 * LinearLayout off-screen and builds a bitmap from its drawing cache. That bitmap is drawn back
 * onto itself through a zero-saturation colour filter and set on the photo ImageView, so the image
 * view shows a still snapshot of the grey section rather than a live view.
 */
package com.calraren.prosimity.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calraren.prosimity.R;
import com.calraren.prosimity.common.GoogleAnalyticsTracker;

public class TutorialFragment extends Fragment {
	private FrameLayout flMain;
	private LinearLayout llGrey;
	private LinearLayout llColor;
	private ImageView ivProfile;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing null as the root means the container's layout params are not applied to the
		// inflated root; the fragment manager attaches the returned view itself.
		View view=inflater.inflate(R.layout.fragment_tutorial_layout, null);
		GoogleAnalyticsTracker.sendTrackingEvent("InAppScreen", "ScreenLoaded", "Tutorial", null);
		flMain = (FrameLayout) view.findViewById(R.id.fragment_tutorial_fl_main);
		llGrey = (LinearLayout) view.findViewById(R.id.fragment_tutorial_ll_grey);
		llColor = (LinearLayout) view.findViewById(R.id.fragment_tutorial_ll_color);
		ivProfile = (ImageView) view.findViewById(R.id.fragment_tutorial_iv_photo);
		// The cache has to be enabled before buildDrawingCache runs, or getDrawingCache below can
		// come back without a bitmap.
		llGrey.setDrawingCacheEnabled(true);
		// The layout is not attached to a window yet, so it is measured with UNSPECIFIED specs to
		// get its natural size and then laid out at the origin with that size. Without these two
		// steps its width and height stay zero and there is nothing to capture.
		llGrey.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
		        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		llGrey.layout(0, 0, llGrey.getMeasuredWidth(), llGrey.getMeasuredHeight());
		llGrey.buildDrawingCache(true);
		// This bitmap is both the canvas target and the source drawn in the next steps.
		Bitmap screenshot = Bitmap.createBitmap(llGrey.getDrawingCache());
		Canvas c = new Canvas(screenshot);
		Paint p = new Paint(); 
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		p.setColorFilter(filter);
		// The filter is applied to every pixel drawn, so saturation 0 keeps only brightness.
		c.drawBitmap(screenshot, 0, 0, p);
		ivProfile.setImageBitmap(screenshot);
		return view;
	}
}
