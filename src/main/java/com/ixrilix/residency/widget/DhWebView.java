package com.ixrilix.residency.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that detail screens declare in their layouts.
 */
public class DhWebView extends WebView {

    public DhWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
