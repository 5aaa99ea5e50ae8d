/*
 * Shows the details of one news story, chosen either by a numeric story id or by a story object
 * passed in the intent.
 */
package com.ixrilix.residency.ui;

import android.content.Intent;
import android.os.Bundle;

import com.ixrilix.residency.R;
import com.ixrilix.residency.model.Story;
import com.ixrilix.residency.utils.SlidingMenuUtils;

public class ActivityNewsInfoDetail extends BaseActivity{

    private int mStoryId;
    private Story mStory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContentViewSet = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        setupTopBar();
        mSmUtils = new SlidingMenuUtils(this);
        setupSlidingMenus();

        Intent i = getIntent();
        mStoryId = i.getIntExtra("story_id", 0);
        mStory = i.getParcelableExtra("story");

        if (savedInstanceState == null) {

            // The id defaults to 0 when it is absent, so any id of 0 or below falls back to the
            // passed story. That story is itself null when no story extra was sent.
            if(mStoryId > 0) {
                mFragment = FragmentNewsInfoDetails.newInstance(mStoryId);
            } else {
                mFragment = FragmentNewsInfoDetails.newInstance(mStory);
            }
            addFragment(mFragment, false);
        }
    }
}
