package com.ixrilix.residency.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the main content (first child) and a panel (second child) that sits collapsed at the
 * bottom, showing only its top panel height, or expanded over the whole layout. A click on the
 * drag view expands or collapses the panel; the listener hears each change.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelExpanded(View panel);

        void onPanelCollapsed(View panel);
    }

    private int mPanelHeight;
    private boolean mExpanded;
    private PanelSlideListener mListener;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragView(View dragView) {
        dragView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!collapsePane()) {
                    setExpanded(true);
                }
            }
        });
    }

    public void setPanelHeight(int height) {
        mPanelHeight = height;
        requestLayout();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mListener = listener;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    /** Returns true when the panel was expanded and is now collapsed. */
    public boolean collapsePane() {
        if (!mExpanded) {
            return false;
        }
        setExpanded(false);
        return true;
    }

    private void setExpanded(boolean expanded) {
        mExpanded = expanded;
        requestLayout();
        View panel = getChildAt(1);
        if (mListener != null) {
            mListener.onPanelSlide(panel, expanded ? 1f : 0f);
            if (expanded) {
                mListener.onPanelExpanded(panel);
            } else {
                mListener.onPanelCollapsed(panel);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height - mPanelHeight), MeasureSpec.EXACTLY));
        getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        getChildAt(0).layout(0, 0, width, Math.max(0, height - mPanelHeight));
        int panelTop = mExpanded ? 0 : height - mPanelHeight;
        getChildAt(1).layout(0, panelTop, width, panelTop + height);
    }
}
