package com.calraren.prosimity.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A clock face that shows the time it is given with setTime (the arrival time of the profile on
 * the timeline), not the running time.
 */
public class MyAnalogClock extends View {

	private int hour;
	private int minute;
	private int second;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyAnalogClock(Context context) {
		super(context);
	}

	public MyAnalogClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyAnalogClock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the given time, e.g. setTime(6, 30, 0).
	 */
	public void setTime(int hour, int minute, int second) {
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		float radius = Math.min(centerX, centerY) * 0.9f;
		if (radius <= 0) {
			return;
		}
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(radius / 12);
		canvas.drawCircle(centerX, centerY, radius, paint);

		float minutes = minute + second / 60f;
		float hours = hour % 12 + minutes / 60f;
		paint.setStrokeCap(Paint.Cap.ROUND);
		drawHand(canvas, centerX, centerY, hours * 30, radius * 0.5f);
		drawHand(canvas, centerX, centerY, minutes * 6, radius * 0.75f);
	}

	/** Draws a hand from the centre, angle in degrees clockwise from 12. */
	private void drawHand(Canvas canvas, float centerX, float centerY, float degrees, float length) {
		double angle = Math.toRadians(degrees);
		canvas.drawLine(centerX, centerY, centerX + (float) (length * Math.sin(angle)),
				centerY - (float) (length * Math.cos(angle)), paint);
	}
}
