/*
 * Shows one lecture passed in through the fragment arguments. onCreateView binds the layout's
 * views, then reads the Story and the button flag from the Bundle filled by newInstance, and
 * setupUi copies the lecture's fields into those views. Tapping the evaluation button pushes
 * FragmentLectureEvaluation for the same Story. The button's visibility comes only from the flag,
 * which the lectures list sets from whether its schedule tab is active.
 */
package com.ixrilix.residency.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixrilix.residency.R;
import com.ixrilix.residency.model.Story;
import com.ixrilix.residency.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FragmentLectureDetail extends BaseFragment implements View.OnClickListener {

    /**
     * Both patterns are applied in turn to one shared SimpleDateFormat, so the same millisecond
     * timestamp yields both the date line and the clock line.
     */
    private static final String DATE_FORMAT = "EEE, MM/dd/yyyy";
    private static final String TIME_FORMAT = "h:mm a";

    public static final String TAG = "FragmentLectureDetail";

    public static final String EXTRA_LECTURE   = "extra_lecture";
    /**
     * Read back with getBoolean, so a Bundle without this key yields false and the button is
     * hidden.
     */
    public static final String EXTRA_SHOW_EVALUATION_BUTTON = "extra_complted";

    private TextView mSubtitle;
    private TextView mTitle;
    private TextView mDate;
    private TextView mLocation;
    private TextView mTime;
    private TextView mDetails;
    private Button   mEvaluationButton;

    private Story           mLecture;
    private SimpleDateFormat mDateFormat;
    private boolean         mShowEvaluationButton;

    /**
     * onCreateView reads the lecture only from these arguments; a fragment built without them
     * keeps every view as inflated.
     */
    public static FragmentLectureDetail newInstance(Story lecture, boolean showEvaluationButton) {

        FragmentLectureDetail fragment = new FragmentLectureDetail();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_LECTURE, lecture);
        args.putBoolean(EXTRA_SHOW_EVALUATION_BUTTON, showEvaluationButton);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lecture_detail, container, false);
        mSubtitle = (TextView) view.findViewById(R.id.lecture_detail_subtitle);
        mTitle = (TextView) view.findViewById(R.id.lecture_detail_title);
        mDate = (TextView) view.findViewById(R.id.lecture_detail_date);
        mLocation = (TextView) view.findViewById(R.id.lecture_detail_location);
        mTime = (TextView) view.findViewById(R.id.lecture_detail_time);
        mDetails = (TextView) view.findViewById(R.id.lecture_detail_details);
        mEvaluationButton = (Button) view.findViewById(R.id.lecture_detail_evaluation);
        mEvaluationButton.setOnClickListener(this);

        // Read after the views are bound because setupUi writes into them; without EXTRA_LECTURE
        // the fields stay null and false, and setupUi does nothing.
        Bundle args = getArguments();
        if ((args != null) && args.containsKey(EXTRA_LECTURE)) {
            mLecture = args.getParcelable(EXTRA_LECTURE);
            mShowEvaluationButton = args.getBoolean(EXTRA_SHOW_EVALUATION_BUTTON);
        }
        setupUi();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lecture_detail_evaluation:
                mActivity.replaceFragment(FragmentLectureEvaluation.newInstance(mLecture), FragmentLectureEvaluation.TAG, true, true);
                break;
        }
    }

    // ==============================================================================================
    // Helper methods
    // ==============================================================================================

    private void setupUi() {
        if (mLecture != null) {
            // Created once with an empty pattern; applyPattern runs before each format call, so
            // the result depends on calling them in this order.
            if (mDateFormat == null) mDateFormat = new SimpleDateFormat("");
            mSubtitle.setText(mLecture.getTitle());
            mTitle.setText(mLecture.getTitle());
            mDateFormat.applyPattern(DATE_FORMAT);
            mDate.setText(mDateFormat.format(new Date(mLecture.getDateInMilliseconds())));
            mLocation.setText(mLecture.getLocation());
            mDateFormat.applyPattern(TIME_FORMAT);
            mTime.setText(mDateFormat.format(new Date(mLecture.getDateInMilliseconds())));
            // The lecture text is parsed as HTML, so its tags render as styling rather than as
            // literal text.
            mDetails.setText(Html.fromHtml(mLecture.getText()));
            Utils.setViewVisibility(mEvaluationButton, mShowEvaluationButton);
        }
    }
}
