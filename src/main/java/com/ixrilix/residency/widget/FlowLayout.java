/*
 * Measures every child against the layout's width, then one routine, arrange, walks the children
 * left to right, wrapping to a new line when the next one would pass the right padding. onMeasure
 * runs it only to total the height, and onLayout runs it again with the final width to place the
 * children, so both passes share the same wrapping rules.
 */
package com.ixrilix.residency.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next child does not fit.
 * Each child's FlowLayout.LayoutParams give the space after it and below its line.
 */
public class FlowLayout extends ViewGroup {

    public static class LayoutParams extends ViewGroup.LayoutParams {

        public final int horizontalSpacing;
        public final int verticalSpacing;

        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            // The zero width and height are not read here; children are measured with the specs
            // built in onMeasure.
            super(0, 0);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit, Integer.MAX_VALUE means no child ever wraps and everything sits on
        // one line.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        // Children may be at most the width inside the padding, so none is measured wider than a
        // line; their height is left unconstrained.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight()),
                MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
        int height = arrange(width, false);
        setMeasuredDimension(resolveSize(MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        arrange(r - l, true);
    }

    /** Places the children within the width (laying them out when asked); returns the height used. */
    private int arrange(int width, boolean layout) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children take no space; INVISIBLE ones still do.
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // The x > getPaddingLeft() test keeps a child that is wider than the line on the
            // current line when it comes first, instead of wrapping to leave an empty line. With
            // width 100, no padding, three 40-wide children and spacing 10: they go at 0 and 50, x
            // becomes 100, and the third wraps because 100 + 40 > 100.
            if (x + w > width - getPaddingRight() && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            if (layout) {
                child.layout(x, y, x + w, y + h);
            }
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int hSpacing = lp instanceof LayoutParams ? ((LayoutParams) lp).horizontalSpacing : 0;
            int vSpacing = lp instanceof LayoutParams ? ((LayoutParams) lp).verticalSpacing : 0;
            x += w + hSpacing;
            // A line's height is the largest child height plus that child's vertical spacing, so
            // the last line's spacing is part of the returned height too.
            lineHeight = Math.max(lineHeight, h + vSpacing);
        }
        return y + lineHeight + getPaddingBottom();
    }
}
