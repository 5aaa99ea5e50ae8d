/*
 * Shows a user's profile. getActivityIntent stores the user and whether it is the logged-in user.
 * onCreate rebuilds the profile fragment from those extras, or from null and true when the intent
 * has no extras.
 */
package com.ixrilix.residency.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ixrilix.residency.R;
import com.ixrilix.residency.messaging.User;

public class ActivityProfile extends BaseActivity {

    public static Intent getActivityIntent(Activity context, User user, boolean isLoggedInUserBool) {
        Intent intent = new Intent(context, ActivityProfile.class);
        if(user != null) {
            intent.putExtra("user", user);
            // is_user is stored only together with a user, so a null user gives an intent with no
            // extras, and onCreate then shows the own profile.
            intent.putExtra("is_user", isLoggedInUserBool);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContentViewSet = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host_no_title);

        // See if we're not being restored from a previous state before replacing a fragment.
        if (savedInstanceState == null) {
            Fragment aFragment = null;
            Bundle data = getIntent().getExtras();
            if(data != null) {
                User user = data.getParcelable("user");
                // If extras exist without these keys, user is null and the flag defaults to false.
                boolean isLoggedInUserBool = data.getBoolean("is_user");
                aFragment = FragmentProfile.newInstance(user, isLoggedInUserBool);
            } else {
                // user must want to view own profile
                aFragment = FragmentProfile.newInstance(null, true);
            }

            replaceFragment(aFragment, "FragmentProfile", false, false);
        }
    }
}
