/*
 * Hosts the login and activation fragment in a title-less layout. It adds the fragment only on
 * first creation, so a restored instance keeps its existing one.
 */
package com.ixrilix.residency.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ixrilix.residency.R;
import com.ixrilix.residency.utils.PreferenceUtils;

public class ActivityLogin extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host_no_title);

        if (savedInstanceState == null) {
            Fragment login = new FragmentLoginActivation();
            addFragment(login, "FragmentSplash", false, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to this screen clears the stored in-chat flag.
        PreferenceUtils.setIsInChat(this.getApplicationContext(), false);
    }
}
