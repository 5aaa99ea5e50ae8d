/*
 * A LinearLayout subclass for a message row whose three constructors only forward to the
 * superclass; it declares two TextView fields but inflates no children itself.
 */
package com.ixrilix.residency.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MessageRowItem extends LinearLayout {

    private TextView mTvInfo;
    private TextView mTvMessage;

    public MessageRowItem(Context context) {
        super(context);
    }

    public MessageRowItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageRowItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



}
