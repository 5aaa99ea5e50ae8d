/*
 * Opens content from a deep link. onCreate reads the intent's data URI and passes it to
 * handleDataUri, which accepts only the app link scheme with either the content or the category
 * authority and a non-negative integer last path segment. A content link yields a details fragment
 * and a category link yields a list fragment. Any other URI yields null, and the activity then
 * finishes on first creation.
 */
package com.ixrilix.residency.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.ixrilix.residency.R;
import com.ixrilix.residency.utils.SlidingMenuUtils;

public class ActivityContent extends BaseActivity {

    public static final String TAG = "ActivityContent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already true while the base class's onCreate
        // runs.
        mContentViewSet = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        setupTopBar();
        mSmUtils = new SlidingMenuUtils(this);
        setupSlidingMenus();

        Intent intent = this.getIntent();
        final Uri intentData = intent.getData();
        Log.d("TEST", String.valueOf(intentData));

        // Runs on every creation, including recreation, so mFragment is filled even when the
        // fragment manager restores the fragment rather than this code adding it.
        mFragment = handleDataUri(intentData);

        // On recreation the fragment manager restores the fragment it already holds, so adding
        // only on first creation avoids a duplicate.
        if (savedInstanceState == null) {
            if(mFragment != null) {
                addFragment(mFragment, "FragmentContentDetails2", false, false);
            } else {
                this.finish();
            }
        }
    }

    /**
     * Builds the fragment for a data URI with the app link scheme, or returns null
     * when the URI can't be handled.
     */
    private Fragment handleDataUri(Uri uri) {
        Fragment myFragment = null;
        if(uri != null) {
            String passedInScheme = uri.getScheme();
            String appScheme = getString(R.string.app_link_scheme);
            Log.d("TEST", "passed scheme " + passedInScheme);
            if(TextUtils.equals(passedInScheme, appScheme)) {
                String authority = uri.getAuthority();
                String pathString = uri.getLastPathSegment();
                int path = -1;
                if(TextUtils.equals(authority, getString(R.string.app_link_content))) {
                    Log.d("TEST", "pathString scheme " + pathString);
                    try {
                        // A missing or non-numeric segment such as "abc" throws
                        // NumberFormatException and is caught below, leaving the result null. "-3"
                        // parses but fails the check and also leaves it null.
                        path = Integer.valueOf(pathString);
                        if(path > -1) {
                            // The id goes back through Integer.toString, so a segment such as
                            // "007" reaches the fragment as "7".
                            myFragment = mFragment = FragmentContentDetails.newInstance(Integer.toString(path));
                        }
                    } catch(NumberFormatException e) {
                        Log.e(TAG, "Error converting path to an in: " + pathString);
                    }
                } else if(TextUtils.equals(authority, getString(R.string.app_link_category))) {
                    Log.d("TEST", "pathString scheme " + pathString);
                    try {
                        path = Integer.valueOf(pathString);
                        if(path > -1) {
                            // Unlike the content branch, the raw segment is passed on, so "007"
                            // stays "007". Parsing here only checks that it is a non-negative
                            // integer.
                            myFragment = mFragment = FragmentContentList.newInstance(pathString);
                        }
                    } catch(NumberFormatException e) {
                        Log.e(TAG, "Error converting path to an in: " + pathString);
                    }
                }
            }
        }
        return myFragment;
    }
}
