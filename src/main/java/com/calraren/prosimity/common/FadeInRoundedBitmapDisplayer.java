package com.calraren.prosimity.common;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Universal Image Loader displayer that shows the image with rounded corners and fades it in:
 * RoundedBitmapDisplayer's drawable, then FadeInBitmapDisplayer's animation.
 */
public class FadeInRoundedBitmapDisplayer extends RoundedBitmapDisplayer {

	private final int fadeDurationMillis;

	public FadeInRoundedBitmapDisplayer(int fadeDurationMillis, int roundPixels) {
		super(roundPixels);
		this.fadeDurationMillis = fadeDurationMillis;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		super.display(bitmap, imageAware, loadedFrom);
		FadeInBitmapDisplayer.animate(imageAware.getWrappedView(), fadeDurationMillis);
	}
}
