package com.ixrilix.residency.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ixrilix.residency.R;
import com.ixrilix.residency.ui.BaseActivity;
import com.ixrilix.residency.ui.FragmentDrawerLeft;
import com.ixrilix.residency.ui.FragmentMessagingInbox;

/**
 * This class acts as a container for both left and right fragments
 * that are displayed according to a {@link SlidingMenu} implementation.
 * 
 * Both left and right fields are implemented and functionality for them
 * is handled through the left fragment and the right fragment.
 * 
 */
public class SlidingMenuUtils {

	private SlidingMenu mSlidingMenu;
	private FragmentActivity mActivityContext;
	private FragmentManager mFm;

	/**
	 * MainActivity creates this after setContentView and setupTopBar. The menu attaches to the
	 * whole window with both drawer layouts, left and right.
	 */
	public SlidingMenuUtils(BaseActivity activityContext) {
		this.mActivityContext = activityContext;

		mSlidingMenu = new SlidingMenu(activityContext);
		mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// Shadow width in pixels.
		mSlidingMenu.setShadowWidth(80);
		mSlidingMenu.setShadowDrawable(R.drawable.shadow_left);
		mSlidingMenu.setSecondaryShadowDrawable(R.drawable.shadow_right);
		mSlidingMenu.attachToActivity(activityContext, SlidingMenu.SLIDING_WINDOW);
		mSlidingMenu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
		mSlidingMenu.setMenu(R.layout.dashboard_container_left);
		mSlidingMenu.setSecondaryMenu(R.layout.dashboard_container_right);

		// The drawer fragments are added on every construction. On recreation, replace swaps any
		// restored fragment in each container for a new instance.
		mFm = mActivityContext.getSupportFragmentManager();
		addDashboardFragment();
		addInboxFragment();
	}

	private void addDashboardFragment() {
		FragmentTransaction ft = mFm.beginTransaction();
		Fragment dashboardFrag = new FragmentDrawerLeft();
		// commit() is asynchronous, so the fragment is attached on a later pass of the main thread
		// and not on return.
		ft.replace(R.id.dashboard_left_container, dashboardFrag).commit();
	}

	private void addInboxFragment() {
		FragmentTransaction ft = mFm.beginTransaction();
		Fragment inboxFrag = new FragmentMessagingInbox();
		ft.replace(R.id.dashboard_right_container, inboxFrag).commit();
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}
	
	public boolean isOpened() {
		return mSlidingMenu.isMenuShowing();
	}
	
	public boolean isRightOpened() {
		return mSlidingMenu.isSecondaryMenuShowing();
	}

	/**
	 * toggle() opens or closes the primary, left menu.
	 */
	public void toggleLeftMenu() {
		mSlidingMenu.toggle();
	}

	/**
	 * Closes the right menu when it is showing and opens it otherwise.
	 */
	public void toggleRightMenu() {
		if (mSlidingMenu.isSecondaryMenuShowing()) {
			mSlidingMenu.showContent(true);
		} else {
			mSlidingMenu.showSecondaryMenu(true);
		}
	}

	public void setSlidingMenuFullscreen() {
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}

	public void setSlidingMenuMargin() {
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
	}

	public void setSlidingMenuNone() {
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	}

	public void setOnCloseListener(SlidingMenu.OnClosedListener onCloseListener) {
		mSlidingMenu.setOnClosedListener(onCloseListener);
	}

	public void setOnOpenListener(SlidingMenu.OnOpenedListener onOpenListener) {
		mSlidingMenu.setOnOpenedListener(onOpenListener);
	}
	
	/**
	 * Pass on the onback pressed event from the activity.
	 * We do not pop the backstack immediately so that
	 * the event does not exit the application.
	 * 
	 * @return 	True if the slidingmenu was open and is now closed.
	 * 			False if the menu was closed.
	 */
	public boolean onBackPressed() {
		boolean popped = true;
		
		// The left menu is checked first. Each branch closes whichever menu is open, so the press
		// is used up without popping the back stack.
		if (isOpened()) {
			toggleLeftMenu();
		} else if (isRightOpened()) {
			toggleRightMenu();
		} else {
			popped = false;
		}
		
		return popped;
	}
}
