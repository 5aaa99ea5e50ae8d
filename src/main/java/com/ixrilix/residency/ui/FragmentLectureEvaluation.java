package com.ixrilix.residency.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ixrilix.residency.R;
import com.ixrilix.residency.model.Story;

/**
 * Loads the lecture's survey page in a WebView. When the page reports that the form is finished,
 * it goes back to the lectures list.
 */
public class FragmentLectureEvaluation extends BaseFragment {

    public static final String TAG = "FragmentLectureEvaluation";
    public static final String EXTRA_LECTURE = "extra_lecture";

    private Story mLecture;
    private WebView mWebView;

    public static FragmentLectureEvaluation newInstance(Story lecture) {
        FragmentLectureEvaluation fragment = new FragmentLectureEvaluation();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_LECTURE, lecture);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lecture_evaluation, container, false);
        mWebView = (WebView) view.findViewById(R.id.lecture_evaluation_web_view);
        // JavaScript must be on for the survey page to run and to call the "Android" bridge added
        // below.
        mWebView.getSettings().setJavaScriptEnabled(true);
        if ((getArguments() != null) && getArguments().containsKey(EXTRA_LECTURE))
            mLecture = getArguments().getParcelable(EXTRA_LECTURE);
        // Page scripts reach the handler as Android.onFormFinish(), so renaming "Android" breaks
        // that call.
        mWebView.addJavascriptInterface(new AndroidSubmitHandler(), "Android");
        mWebView.loadUrl(mLecture.getSurveyUrl());
        return view;
    }

    // ==============================================================================================
    // Form submission handler
    // ==============================================================================================

    /**
     * Called from the survey page's JavaScript once the form is finished; returns to the lectures list.
     */
    private class AndroidSubmitHandler {

        /**
         * Only public methods with this annotation can be called from page scripts.
         */
        @JavascriptInterface
        public void onFormFinish() {
            // Page scripts call this on the WebView's bridge thread, so the back stack changes on
            // the main thread, and only while this screen is showing.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Pops every entry above the one named FragmentLectures.TAG. Flag 0 keeps that
                    // entry, so the list ends up on top.
                    if (isResumed()) getFragmentManager().popBackStack(FragmentLectures.TAG, 0);
                }
            });
        }
    }
}
