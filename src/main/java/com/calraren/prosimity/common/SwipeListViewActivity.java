package com.calraren.prosimity.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A Fragment (despite the name) whose list reacts to horizontal swipes on its rows. Once the
 * subclass has made its view, a horizontal swipe over a row calls getSwipeItem (isRight is true for
 * a swipe to the right) and a tap on a row calls onItemClickListener. Vertical drags scroll the
 * list as usual.
 */
public abstract class SwipeListViewActivity extends Fragment {

	/** Minimum horizontal travel of a swipe, in dp. */
	private static final int SWIPE_MIN_DISTANCE_DP = 40;

	public abstract ListView getListView();

	public abstract void getSwipeItem(boolean isRight, int position);

	public abstract void onItemClickListener(ListAdapter adapter, int position);

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final ListView listView = getListView();
		if (listView == null) {
			return;
		}
		final int touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
		final float swipeMinDistance = SWIPE_MIN_DISTANCE_DP * view.getResources().getDisplayMetrics().density;

		listView.setOnTouchListener(new View.OnTouchListener() {

			private float downX;
			private float downY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					downY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					float deltaX = event.getX() - downX;
					float deltaY = event.getY() - downY;
					int position = listView.pointToPosition((int) downX, (int) downY);
					if (position == AbsListView.INVALID_POSITION) {
						break;
					}
					if (Math.abs(deltaX) >= swipeMinDistance && Math.abs(deltaX) > Math.abs(deltaY)) {
						getSwipeItem(deltaX > 0, position);
					} else if (Math.abs(deltaX) <= touchSlop && Math.abs(deltaY) <= touchSlop) {
						onItemClickListener(listView.getAdapter(), position);
					}
					break;
				}
				// The list still handles every event itself, so it keeps scrolling.
				return false;
			}
		});
	}
}
