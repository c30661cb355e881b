package com.calraren.prosimity.common;

import android.view.View;

/**
 * The drag shadow of a referral grid picture: the picture itself, held at its centre.
 */
public class ImageDragShadowBuilder extends View.DragShadowBuilder {

	public ImageDragShadowBuilder(View view) {
		super(view);
	}
}
