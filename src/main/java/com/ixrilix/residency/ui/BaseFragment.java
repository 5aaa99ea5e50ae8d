package com.ixrilix.residency.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ixrilix.residency.R;

/**
 * Base of the app's fragments: keeps the host activity and binds the loading view (R.id.loading)
 * and the subtitle (R.id.subtitle) when the fragment's layout has them.
 */
public class BaseFragment extends Fragment {

    protected BaseActivity mActivity;
    protected View mLoadingView;
    protected TextView mTvSubtitle;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BaseActivity) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingView = view.findViewById(R.id.loading);
        mTvSubtitle = (TextView) view.findViewById(R.id.subtitle);
    }
}
