package com.calraren.prosimity.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The loading screen's circular progress indicator: an arc that turns while spin() is in effect.
 */
public class ProgressWheel extends View {

	private static final int ARC_LENGTH = 90;
	private static final int STEP = 6;

	private boolean isSpinning = false;
	/** Angle of the arc's start, in degrees. */
	private int count = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public ProgressWheel(Context context) {
		super(context);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void spin() {
		isSpinning = true;
		invalidate();
	}

	public void stopSpinning() {
		isSpinning = false;
		invalidate();
	}

	public boolean isSpinning() {
		return isSpinning;
	}

	/** Puts the arc back at its starting angle. */
	public void resetCount() {
		count = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		canvas.drawArc(bounds, count - 90, ARC_LENGTH, false, paint);
		if (isSpinning) {
			count = (count + STEP) % 360;
			postInvalidateDelayed(16);
		}
	}
}
