/*
 * Shows the news and info list in a title-less host. On Honeycomb or later it stretches the window
 * to fill the screen, and it adds the list fragment only on first creation.
 */
package com.ixrilix.residency.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.ixrilix.residency.R;
import com.ixrilix.residency.messaging.User;
import com.ixrilix.residency.utils.Utils;

public class ActivityNewsInfo extends BaseActivity {

    public static Intent getActivityIntent(Activity context, User user) {
        Intent intent = new Intent(context, ActivityNewsInfo.class);
        // The user extra is written only for a non-null user, so a null user leaves the intent
        // without extras.
        if(user != null) {
            intent.putExtra("user", user);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContentViewSet = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host_no_title);

        if ((Utils.isHoneycombOrGreater())) {
            stretchWindowToScreen();
        }

        if (savedInstanceState == null) {
            // See if we're not being restored from a previous state before replacing a fragment.
            replaceFragment(new FragmentNewsInfoList(), "FragmentNewsInfoList", false, false);
        }
    }

    /**
     * TargetApi marks this method for lint as Honeycomb code. Its only call is guarded by the
     * version check in onCreate.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void stretchWindowToScreen() {
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }
}
