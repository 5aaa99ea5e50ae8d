package com.ixrilix.residency.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.ixrilix.residency.R;
import com.ixrilix.residency.utils.SlidingMenuUtils;

public class ActivityGlossary extends BaseActivity {

    public static final String TAG = "ActivityGlossary";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContentViewSet = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        setupTopBar();
        mSmUtils = new SlidingMenuUtils(this);
        setupSlidingMenus();

        // check for a defined fragment to load
        Intent intent = this.getIntent();
        // A fragment built from the URI takes priority. The "fragment_to_display" extra is used
        // only when the URI gave none.
        mFragment = handleDataUri(intent.getData());

        // Defaults to 1 when the extra is absent.
        int contentIdToDisplay = intent.getIntExtra("fragment_to_display", 1);

        if (savedInstanceState == null) {
            if(mFragment == null) {
                mFragment = FragmentGlossaryList.newInstance(contentIdToDisplay);
            }
            // check to make sure the mFragment is still null for either case above
            // in cases where it's null, finish the activity
            if(mFragment != null) {
                addFragment(mFragment, "FragmentGlossaryList", false, false);
            } else {
                this.finish();
            }

        }
    }

    /**
     * Builds the glossary details fragment for a data URI with the app link scheme, or
     * returns null when the URI can't be handled.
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
                if(TextUtils.equals(authority, getString(R.string.app_link_glossary))) {
                    Log.d("TEST", "pathString scheme " + pathString);
                    try {
                        // A null or non-numeric last segment throws here and is caught below, so
                        // the glossary list is shown instead.
                        path = Integer.valueOf(pathString);
                        if(path > -1) {
                            // Takes the parsed int, so "007" becomes 7. Negative values are
                            // rejected by the check above.
                            myFragment = mFragment = FragmentGlossaryDetails.newInstance(path);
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
