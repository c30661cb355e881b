package com.calraren.prosimity.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar that gives its thumb back (SeekBar.getThumb needs API 16); the timeline places its
 * time label over the thumb's bounds.
 */
public class MySeekBar extends SeekBar {

	private Drawable seekBarThumb;

	public MySeekBar(Context context) {
		super(context);
	}

	public MySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MySeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);
		seekBarThumb = thumb;
	}

	public Drawable getSeekBarThumb() {
		return seekBarThumb;
	}
}
