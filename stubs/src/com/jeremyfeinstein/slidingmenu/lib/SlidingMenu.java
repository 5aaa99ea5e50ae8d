// Small replacement for the SlidingMenu library (served by no registry): a menu host that wraps
// the activity's content and keeps a left menu and a right (secondary) menu beside it. Showing a
// menu makes it visible and shifts the content aside, leaving the behind offset of the content in
// view; there is no animation or dragging. Mode, fade, touch mode and shadow are accepted and unused.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_WINDOW = 0;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout mMenu;
	private final FrameLayout mSecondaryMenu;
	private final FrameLayout mContent;
	private int mBehindOffset;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;

	public SlidingMenu(Context context) {
		super(context);
		mMenu = addPane(Gravity.LEFT, View.GONE);
		mSecondaryMenu = addPane(Gravity.RIGHT, View.GONE);
		mContent = addPane(Gravity.NO_GRAVITY, View.VISIBLE);
	}

	private FrameLayout addPane(int gravity, int visibility) {
		FrameLayout pane = new FrameLayout(getContext());
		pane.setVisibility(visibility);
		addView(pane, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity));
		return pane;
	}

	/** Moves the activity's content views into this host and puts the host in their place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			mContent.addView(child);
		}
		content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setShadowWidth(int pixels) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setSecondaryShadowDrawable(int resId) {
	}

	/** The width of content left in view beside an open menu. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) mMenu.getLayoutParams()).rightMargin = mBehindOffset;
		((LayoutParams) mSecondaryMenu.getLayoutParams()).leftMargin = mBehindOffset;
		requestLayout();
	}

	public void setMenu(int layoutResId) {
		LayoutInflater.from(getContext()).inflate(layoutResId, mMenu, true);
	}

	public void setSecondaryMenu(int layoutResId) {
		LayoutInflater.from(getContext()).inflate(layoutResId, mSecondaryMenu, true);
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	/** True while either menu is showing. */
	public boolean isMenuShowing() {
		return mMenu.getVisibility() == View.VISIBLE || isSecondaryMenuShowing();
	}

	public boolean isSecondaryMenuShowing() {
		return mSecondaryMenu.getVisibility() == View.VISIBLE;
	}

	/** Closes an open menu, otherwise opens the left one. */
	public void toggle() {
		if (isMenuShowing()) {
			showContent(true);
		} else {
			show(mMenu, mSecondaryMenu, 1);
		}
	}

	public void showSecondaryMenu(boolean animate) {
		show(mSecondaryMenu, mMenu, -1);
	}

	public void showContent(boolean animate) {
		if (isMenuShowing()) {
			mMenu.setVisibility(View.GONE);
			mSecondaryMenu.setVisibility(View.GONE);
			mContent.setTranslationX(0);
			if (mClosedListener != null) {
				mClosedListener.onClosed();
			}
		}
	}

	private void show(View menu, View other, int direction) {
		if (menu.getVisibility() == View.VISIBLE) {
			return;
		}
		other.setVisibility(View.GONE);
		menu.setVisibility(View.VISIBLE);
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		mContent.setTranslationX(direction * (width - mBehindOffset));
		if (mOpenedListener != null) {
			mOpenedListener.onOpened();
		}
	}
}
