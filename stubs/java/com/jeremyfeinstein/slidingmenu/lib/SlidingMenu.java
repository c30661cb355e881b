/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (jfeinstein10's SlidingMenu library),
 * which no registry here serves. Written from the app's callers: it holds the content, the left
 * (behind) menu and the right (secondary) menu in one FrameLayout and shows one menu or neither.
 * Offsets, shadows, fade, touch mode and mode are only accepted; nothing slides.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_NONE = 2;
	public static final int LEFT_RIGHT = 2;

	/**
	 * Called when the secondary (right) menu is opened.
	 */
	public interface OnOpenListener {
		void onOpen();
	}

	/**
	 * Called when an open menu is closed and the content shows again.
	 */
	public interface OnCloseListener {
		void onClose();
	}

	private static final int SHOWING_CONTENT = 0;
	private static final int SHOWING_MENU = 1;
	private static final int SHOWING_SECONDARY = 2;

	private final FrameLayout contentHolder;
	private final FrameLayout menuHolder;
	private final FrameLayout secondaryHolder;
	private int showing = SHOWING_CONTENT;
	private OnOpenListener secondaryOpenListener;
	private OnCloseListener closeListener;

	public SlidingMenu(Context context) {
		super(context);
		contentHolder = new FrameLayout(context);
		menuHolder = new FrameLayout(context);
		secondaryHolder = new FrameLayout(context);
		menuHolder.setVisibility(View.GONE);
		secondaryHolder.setVisibility(View.GONE);
		addView(contentHolder, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		addView(menuHolder, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		addView(secondaryHolder, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * Replaces the content (the view above the menus) with the given layout.
	 */
	public void setContent(int res) {
		contentHolder.removeAllViews();
		LayoutInflater.from(getContext()).inflate(res, contentHolder, true);
	}

	/**
	 * Replaces the left (behind) menu with the given layout.
	 */
	public void setMenu(int res) {
		menuHolder.removeAllViews();
		LayoutInflater.from(getContext()).inflate(res, menuHolder, true);
	}

	/**
	 * Replaces the right (secondary) menu with the given layout.
	 */
	public void setSecondaryMenu(int res) {
		secondaryHolder.removeAllViews();
		LayoutInflater.from(getContext()).inflate(res, secondaryHolder, true);
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setSecondaryShadowDrawable(int resId) {
	}

	public void setBehindOffsetRes(int resId) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setTouchModeAbove(int touchMode) {
	}

	public void setMode(int mode) {
	}

	public void setSecondaryOnOpenListner(OnOpenListener listener) {
		secondaryOpenListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	/**
	 * Shows the left menu, hiding the right one.
	 */
	public void showMenu() {
		secondaryHolder.setVisibility(View.GONE);
		menuHolder.setVisibility(View.VISIBLE);
		showing = SHOWING_MENU;
	}

	/**
	 * Shows the right menu, hiding the left one, and tells the secondary open listener.
	 */
	public void showSecondaryMenu() {
		menuHolder.setVisibility(View.GONE);
		secondaryHolder.setVisibility(View.VISIBLE);
		boolean wasShowing = showing == SHOWING_SECONDARY;
		showing = SHOWING_SECONDARY;
		if (!wasShowing && secondaryOpenListener != null)
			secondaryOpenListener.onOpen();
	}

	/**
	 * Hides both menus; tells the close listener if one was open.
	 */
	public void showContent() {
		menuHolder.setVisibility(View.GONE);
		secondaryHolder.setVisibility(View.GONE);
		boolean wasOpen = showing != SHOWING_CONTENT;
		showing = SHOWING_CONTENT;
		if (wasOpen && closeListener != null)
			closeListener.onClose();
	}

	/**
	 * Closes an open menu, or opens the left menu when none is open.
	 */
	public void toggle() {
		if (showing == SHOWING_CONTENT)
			showMenu();
		else
			showContent();
	}
}
