/*
 * Provides a top bar with left, logo and right image buttons and a badge indicator, all inflated
 * from one layout into this RelativeLayout. The bar registers itself as the click listener of the
 * three images and forwards each click, chosen by view id, to a single OnTopBarClickListener.
 * Callers can also mark the side buttons selected and set, show or hide the badge.
 */
package com.ixrilix.residency.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixrilix.residency.R;

public class TopBar extends RelativeLayout implements View.OnClickListener {

    private ImageView    mBtnLeft;
    private ImageView    mBtnLogo;
    private ImageView    mBtnRight;
    private BadgeIndicatorView mBadge;

    private OnTopBarClickListener mOnTopBarClickListener;

    private boolean mLeftChecked;
    private boolean mRightChecked;

    public interface OnTopBarClickListener {
        void onLeftBtnClicked();

        void onLogoBtnClicked();

        void onRightBtnClicked();
    }

    public TopBar(Context context) {
        // Passes a null attribute set explicitly for bars created in code.
        super(context, null);
        init();
    }

    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public TopBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Attaches the inflated children to this bar so the findViewById lookups below search
        // them; each lookup relies on the layout containing that id.
        LayoutInflater.from(getContext()).inflate(R.layout.top_bar, this, true);
        mBtnLeft = (ImageView) findViewById(R.id.top_bar_img_left);
        mBtnLogo = (ImageView) findViewById(R.id.top_bar_img_logo);
        mBtnRight = (ImageView) findViewById(R.id.top_bar_img_right);
        mBadge = (BadgeIndicatorView) findViewById(R.id.top_bar_badge_indicator);
        mBtnLeft.setOnClickListener(this);
        mBtnLogo.setOnClickListener(this);
        mBtnRight.setOnClickListener(this);
    }

    public void setOnTopBarClickListener(OnTopBarClickListener listener) {
        mOnTopBarClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks are dropped; ids other than the three buttons fall through
        // the switch unhandled.
        if (null != mOnTopBarClickListener) {
            int vId = v.getId();
            switch (vId) {
                case R.id.top_bar_img_left:
                    mOnTopBarClickListener.onLeftBtnClicked();
                    break;
                case R.id.top_bar_img_right:
                    mOnTopBarClickListener.onRightBtnClicked();
                    break;
                case R.id.top_bar_img_logo:
                    mOnTopBarClickListener.onLogoBtnClicked();
                    break;
            }

        }
    }

    /**
     * Only sets the view's selected state, which a state-list drawable can render; the click
     * listener is not notified.
     */
    public void setLeftSelected(boolean checked) {
        mBtnLeft.setSelected(checked);
    }

    public void setRightSelected(boolean checked) {
        mBtnRight.setSelected(checked);
    }

    /**
     * Badge text and visibility are handled entirely by BadgeIndicatorView; this and the two
     * methods below just delegate to it.
     */
    public void setBadgeText(CharSequence text) {
        mBadge.setText(text);
    }

    public void showBadge() {
        mBadge.show();
    }

    public void hideBadge() {
        mBadge.hide();
    }
}
