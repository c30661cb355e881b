package com.calraren.prosimity.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The compact timeline's pager: a support ViewPager whose pages are narrower than the pager (the
 * adapter's getPageWidth is below 1) and whose selected page is held in the centre, the first and
 * the last page included, once enableCenterLockOfChilds has been called. Paging by touch can be
 * switched off.
 *
 * Centring works by side padding: the pager gets (1 - pageWidth) / 2 of its width as padding on
 * each side, with clipToPadding off so that the neighbours stay visible, and every page fills the
 * space between the paddings. A page is thus exactly as wide as the adapter asks for, and the
 * selected one sits in the middle.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	private boolean isScrollEnabled = true;
	private boolean isCenterLock = false;
	/** The adapter the caller set; the pager itself holds a CenterLockAdapter around it. */
	private PagerAdapter pagerAdapter;
	private CenterLockAdapter centerLockAdapter;

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		if (centerLockAdapter != null) {
			centerLockAdapter.release();
		}
		pagerAdapter = adapter;
		centerLockAdapter = adapter != null ? new CenterLockAdapter(adapter) : null;
		super.setAdapter(centerLockAdapter);
	}

	@Override
	public PagerAdapter getAdapter() {
		return pagerAdapter;
	}

	/**
	 * Holds the selected page in the centre from now on. The pages already made are made again
	 * at their centred width.
	 */
	public void enableCenterLockOfChilds() {
		if (!isCenterLock) {
			isCenterLock = true;
			setClipToPadding(false);
			if (centerLockAdapter != null) {
				super.setAdapter(centerLockAdapter);
			}
			requestLayout();
		}
	}

	/**
	 * Selects the item; with the centre lock on, it scrolls to the middle of the pager. Selecting
	 * the current item again does nothing, so this may be called from onPageSelected.
	 */
	public void setCurrentItemInCenter(int item) {
		setCurrentItem(item, true);
	}

	public void setScrollEnabled(boolean isScrollEnabled) {
		this.isScrollEnabled = isScrollEnabled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isCenterLock && pagerAdapter != null) {
			int side = (int) (MeasureSpec.getSize(widthMeasureSpec) * (1 - pagerAdapter.getPageWidth(0)) / 2);
			if (getPaddingLeft() != side || getPaddingRight() != side) {
				setPadding(side, getPaddingTop(), side, getPaddingBottom());
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return isScrollEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return isScrollEnabled && super.onTouchEvent(event);
	}

	/**
	 * Hands every call to the caller's adapter, except the page width: with the centre lock on, a
	 * page fills the space between the side paddings.
	 */
	private class CenterLockAdapter extends PagerAdapter {

		private final PagerAdapter adapter;
		private final DataSetObserver observer = new DataSetObserver() {

			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		};

		CenterLockAdapter(PagerAdapter adapter) {
			this.adapter = adapter;
			adapter.registerDataSetObserver(observer);
		}

		void release() {
			adapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return adapter.isViewFromObject(view, object);
		}

		@Override
		public void startUpdate(ViewGroup container) {
			adapter.startUpdate(container);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return adapter.instantiateItem(container, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			adapter.destroyItem(container, position, object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			adapter.setPrimaryItem(container, position, object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			adapter.finishUpdate(container);
		}

		@Override
		public int getItemPosition(Object object) {
			return adapter.getItemPosition(object);
		}

		@Override
		public Parcelable saveState() {
			return adapter.saveState();
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			adapter.restoreState(state, loader);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return adapter.getPageTitle(position);
		}

		@Override
		public float getPageWidth(int position) {
			return isCenterLock ? 1f : adapter.getPageWidth(position);
		}
	}
}
