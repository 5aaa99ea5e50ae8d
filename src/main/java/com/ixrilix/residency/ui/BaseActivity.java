/*
 * Hosts fragments in a single container and ties a top bar and optional sliding menus to them.
 * onCreate installs the host layout unless a subclass has already set its own. Subclasses then
 * call setupTopBar and, once mSmUtils is assigned, setupSlidingMenus. Every add, replace and
 * remove is one FragmentManager transaction on R.id.fragment_container, and they share one set of
 * slide animations. Back presses go first to an optional listener that may consume them, and
 * top-bar clicks toggle the menus while keeping the bar's selected state in step with whether a
 * menu is open.
 */
package com.ixrilix.residency.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ixrilix.residency.OnBackPressedListener;
import com.ixrilix.residency.R;
import com.ixrilix.residency.utils.SlidingMenuUtils;
import com.ixrilix.residency.widget.TopBar;

public class BaseActivity extends FragmentActivity implements TopBar.OnTopBarClickListener,
        SlidingMenu.OnClosedListener {
    protected Fragment mFragment;
    /**
     * A subclass sets this to true before super.onCreate runs, so the default host layout does not
     * replace its own.
     */
    protected boolean mContentViewSet;
    protected TopBar mTopBar;
    protected SlidingMenuUtils mSmUtils;
    private int enterAnimationId;
    private int exitAnimationId;
    protected OnBackPressedListener mBackPressedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);

        if (!mContentViewSet) {
            setContentView(R.layout.activity_fragment_host);
        }
    }
    
    /**
     * The content view must contain R.id.top_bar. After this call the bar's clicks arrive at
     * onLeftBtnClicked, onLogoBtnClicked and onRightBtnClicked.
     */
    protected void setupTopBar() {
        mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarClickListener(this);
    }
    
    /**
     * Precondition: a subclass must assign mSmUtils first, since this dereferences it. Afterwards
     * a closing menu calls onClosed.
     */
    protected void setupSlidingMenus() {
        mSmUtils.setOnCloseListener(this);
    }
    
    /**
     * Adds the fragment without a back stack entry, so back does not undo it. The tagged overload
     * below does the same but also lets the fragment be found by its tag.
     */
    protected void displayFragment(Fragment fragment, boolean animate) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if(animate) {
            setAnimation(ft);
        }
        ft.add(R.id.fragment_container, fragment);
        ft.commit();
    }
    
    protected void displayFragment(Fragment fragment, String tag, boolean animate) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if(animate) {
            setAnimation(ft);
        }
        ft.add(R.id.fragment_container, fragment, tag);
        ft.commit();
    }
    
    /**
     * Forward transactions slide in from the right and out to the left, and popping the back stack
     * uses the reverse pair. The same transaction is returned.
     */
    private FragmentTransaction setAnimation(FragmentTransaction ft) {
        
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        return ft;
    }
    
    /**
     * Unlike the other methods, this is always animated, and it is never recorded on the back
     * stack.
     */
    public void removeFragment(Fragment fragmentToRemove) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        setAnimation(ft);
        ft.remove(fragmentToRemove);
        ft.commit();
    }

    public void replaceFragment(Fragment newFragment, boolean addToBackStack) {
        replaceFragment(newFragment, null, addToBackStack, true);
    }
    
    public void replaceFragment(Fragment newFragment, String tag, boolean addToBackStack) {
        replaceFragment(newFragment, tag, addToBackStack, true);
    }
    
    /**
     * The tag also serves as the back stack entry name, so a null tag gives an unnamed entry.
     */
    public void replaceFragment(Fragment newFragment, String tag, boolean addToBackStack, boolean animate) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if(animate) {
            setAnimation(ft);
        }
        ft.replace(R.id.fragment_container, newFragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }

        ft.commit();
    }

    public void addFragment(Fragment newFragment, boolean addToBackStack) {
        addFragment(newFragment, null, addToBackStack, true);
    }
    
    public void addFragment(Fragment newFragment, String tag, boolean addToBackStack) {
        addFragment(newFragment, tag, addToBackStack, true);
    }
    
    /**
     * Unlike replaceFragment, this layers the new fragment over the current one. The back stack
     * entry is always unnamed, even when a tag is given.
     */
    public void addFragment(Fragment newFragment, String tag, boolean addToBackStack, boolean animate) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if(animate) {
            setAnimation(ft);
        }
        ft.add(R.id.fragment_container, newFragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }

        ft.commit();
    }
    
    /**
     * Pops the most recent back stack entry; the pop is queued rather than run immediately.
     */
    public void popBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack();
    }
    
    @Override
    public void onBackPressed() {
        // A listener returning true consumes the press. Otherwise, or with no listener, the
        // default handling pops the fragment back stack or finishes the activity.
        if (mBackPressedListener != null) {
            boolean override = mBackPressedListener.onBackPressed();
            if (override) {
                return;
            }
        }
        
        super.onBackPressed();
    }

    @Override
    public void onLeftBtnClicked() {
        // After the toggle, the left button's selected state follows whether a menu is now open.
        if (mSmUtils != null) {
            mSmUtils.toggleLeftMenu();
            if (mTopBar != null) {
                mTopBar.setLeftSelected(mSmUtils.isOpened());
            }
        }
    }

    @Override
    public void onLogoBtnClicked() {
        
        // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing MainActivity in the task
        // instead of piling another one on top of them.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onRightBtnClicked() {
        if (mSmUtils != null) {
            mSmUtils.toggleRightMenu();
            if (mTopBar != null) {
                mTopBar.setRightSelected(mSmUtils.isOpened());
            }
        }
    }
    
    @Override 
    public void onClosed() {
        // Whichever menu closed, both buttons are deselected.
        if (mTopBar != null) {
            mTopBar.setRightSelected(false);
            mTopBar.setLeftSelected(false);
        }
    }
    
    public OnBackPressedListener getOnBackPressedListener() {
        return mBackPressedListener;
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.mBackPressedListener = onBackPressedListener;
    }
    
    /**
     * Shows the count as badge text, e.g. 3 becomes "3"; setupTopBar must have run first.
     */
    public void setMessageCount(int messageCount) {
        mTopBar.setBadgeText(String.valueOf(messageCount));
    }
    
    public void showMessageCount(boolean show) {
        if (show) {
            mTopBar.showBadge();
        } else {
            mTopBar.hideBadge();
        }
    }
    
}
