/*
 * Shows a two-tab list of lectures, where the schedule and completed tabs share one ListView and
 * one LecturesAdapter and mShowingLectures tracks the active tab. onResume clears both loaded
 * flags and fetches the active tab; each request callback parses the JSON with Gson into that
 * tab's list, sets its loaded flag and calls performClick on the tab's button. That makes onClick
 * the one place that swaps rows, the count and the loading, empty and list views. On the schedule
 * tab, scrollToCurrentDate jumps once to today's first lecture and afterwards restores a cached
 * position; tapping a row opens FragmentLectureDetail.
 */
package com.ixrilix.residency.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.ion.Ion;
import com.ixrilix.residency.DhFutureCallback;
import com.ixrilix.residency.NchBaseAdapter;
import com.ixrilix.residency.R;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.api.responses.StoryResponseItem;
import com.ixrilix.residency.model.Story;
import com.ixrilix.residency.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;

import timber.log.Timber;

public class FragmentLectures extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = "FragmentLectures";
    /**
     * onSaveInstanceState writes the live scroll position under EXTRA_SCROLL_POSITION, and
     * onCreate reads it back into mCachedScrollPosition, the value later restored on the schedule
     * tab.
     */
    private static final String EXTRA_HAS_MANUALLY_SCROLLED = "has_manually_scrolled";
    private static final String EXTRA_SCROLL_POSITION = "scroll_pos";

    private Button mScheduleButton;
    private Button mCompletedButton;
    private TextView mTotalLecturesTextView;
    private ListView mListView;
    private TextView mEmptyView;
    private View mLoadingView;
    private Button mAttendAnotherButton;

    /**
     * Picks which request onResume makes, gates each callback's performClick, and is passed to the
     * detail screen as its evaluation-button flag.
     */
    private boolean mShowingLectures = true;
    private LecturesAdapter mAdapter;
    private List<Story> mLectures;
    /**
     * The loaded flags are separate from the lists: a list can still hold rows from an earlier
     * load while its flag is false, and then onClick fetches again instead of redrawing.
     */
    private boolean mLecturesLoaded;
    private List<Story> mCompletedLectures;
    private boolean mCompletedLecturesLoaded;
    /**
     * Updated on every scroll of whichever rows the adapter holds, completed rows included.
     */
    private int mScrollPosition;
    /**
     * Holds a schedule-tab position only; it is copied from mScrollPosition when leaving that tab
     * or pausing on it.
     */
    private int mCachedScrollPosition;
    /**
     * Once true, later schedule displays restore mCachedScrollPosition instead of searching for
     * today; scrollToCurrentDate sets it after its first search, not on a user gesture.
     */
    private boolean mHasManuallyScrolled;

    private boolean mOverrideScrolling;

    /**
     * The arguments Bundle is empty; nothing is read from it.
     */
    public static FragmentLectures newInstance() {

        FragmentLectures fragment = new FragmentLectures();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-null only when the fragment is recreated; a first creation keeps false and 0.
        if (savedInstanceState != null) {
            mHasManuallyScrolled = savedInstanceState.getBoolean(EXTRA_HAS_MANUALLY_SCROLLED, false);
            mCachedScrollPosition = savedInstanceState.getInt(EXTRA_SCROLL_POSITION, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lectures, container, false);
        mScheduleButton = (Button) view.findViewById(R.id.fragment_lectures_schedule_button);
        mScheduleButton.setOnClickListener(this);
        mCompletedButton = (Button) view.findViewById(R.id.fragment_lectures_completed_button);
        mCompletedButton.setOnClickListener(this);
        mTotalLecturesTextView = (TextView) view.findViewById(R.id.fragment_lectures_total_lectures);
        mListView = (ListView) view.findViewById(R.id.fragment_lectures_list);
        mAttendAnotherButton = (Button) view.findViewById(R.id.fragment_lectures_attend_another_button);
        mAttendAnotherButton.setOnClickListener(this);
        mLoadingView = view.findViewById(R.id.fragment_lectures_loading_view);
        mEmptyView = (TextView) view.findViewById(R.id.fragment_lectures_empty_view);
        // Only the empty branches of onClick make this view visible.
        Utils.setViewVisibility(mEmptyView, false);

        // The schedule tab is selected first, matching the initial value of mShowingLectures.
        mScheduleButton.setSelected(true);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This is the top visible row of whichever tab is showing, so callers copy it into
                // the cache only while the schedule is active.
                mScrollPosition = firstVisibleItem;
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is kept across view recreation, so its rows are reattached to the new
        // ListView instead of being rebuilt.
        if (mAdapter == null) mAdapter = new LecturesAdapter(mActivity);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both flags reset on each resume, so each tab fetches again after returning; any cached
        // list is shown at once while the request runs.
        mLecturesLoaded = false;
        mCompletedLecturesLoaded = false;
        if (mShowingLectures) makeLecturesRequest();
        else makeCompletedRequest();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a schedule position is cached; pausing on the completed tab keeps the value stored
        // when the schedule was left.
        if (mShowingLectures) mCachedScrollPosition = mScrollPosition;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_HAS_MANUALLY_SCROLLED, mHasManuallyScrolled);
        // This is the completed tab's top row if that tab was showing at save time.
        outState.putInt(EXTRA_SCROLL_POSITION, mScrollPosition);
    }

    // ==============================================================================================
    // Event handling
    // ==============================================================================================

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The attend-another button is visible only after a schedule-tab click; a click on the
        // completed tab or on the button itself hides it.
        Utils.setViewVisibility(mAttendAnotherButton, id == R.id.fragment_lectures_schedule_button);
        switch (id) {
            case R.id.fragment_lectures_schedule_button:
                mShowingLectures = true;
                mScheduleButton.setSelected(true);
                mCompletedButton.setSelected(false);

                // When not loaded, the request's success later sets mLecturesLoaded and calls
                // performClick, which re-enters this case and takes the else branch.
                if (!mLecturesLoaded) makeLecturesRequest();
                else {
                    if ((mLectures != null) && !mLectures.isEmpty()) {
                        mAdapter.addAll(mLectures, true, true);
                        // The count is the list size as text; for example, 12 lectures show "12".
                        mTotalLecturesTextView.setText("" + mLectures.size());
                        Utils.setViewVisibility(mLoadingView, false);
                        Utils.setViewVisibility(mListView, true);
                        Utils.setViewVisibility(mEmptyView, false);
                        // The scroll runs after addAll, so the target index exists in the adapter.
                        scrollToCurrentDate();
                    } else {
                        // Clearing the adapter removes the completed rows left from the other tab,
                        // so the empty view is not drawn over stale data.
                        mAdapter.addAll(new ArrayList<Story>(), true, true);
                        mTotalLecturesTextView.setText("0");
                        Utils.setViewVisibility(mEmptyView, true);
                        Utils.setViewVisibility(mListView, false);
                        Utils.setViewVisibility(mLoadingView, false);
                    }
                }
                break;
            case R.id.fragment_lectures_completed_button:
                // Keeps the schedule position, when leaving the schedule, before the completed rows
                // replace it in the adapter and the listener starts tracking them.
                if (mShowingLectures) mCachedScrollPosition = mScrollPosition;
                mShowingLectures = false;
                mCompletedButton.setSelected(true);
                mScheduleButton.setSelected(false);

                // Same pattern as the schedule case: an unloaded tab fetches, and its callback
                // re-enters here with the flag set.
                if (!mCompletedLecturesLoaded) makeCompletedRequest();
                else {
                    if ((mCompletedLectures != null) && !mCompletedLectures.isEmpty()) {
                        mAdapter.addAll(mCompletedLectures, true, true);
                        mTotalLecturesTextView.setText("" + mCompletedLectures.size());
                        Utils.setViewVisibility(mListView, true);
                        Utils.setViewVisibility(mLoadingView, false);
                        Utils.setViewVisibility(mEmptyView, false);
                    } else {
                        mAdapter.addAll(new ArrayList<Story>(), true, true);
                        mTotalLecturesTextView.setText("0");
                        Utils.setViewVisibility(mEmptyView, true);
                        Utils.setViewVisibility(mListView, false);
                        Utils.setViewVisibility(mLoadingView, false);
                    }
                }
                break;
            case R.id.fragment_lectures_attend_another_button:
                mActivity.replaceFragment(FragmentAddCustomLecture.newInstance(), TAG, true, true);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter, so the Story comes from the tab now showing, and the
        // evaluation button appears only for schedule rows.
        mActivity.replaceFragment(FragmentLectureDetail.newInstance(mAdapter.getItem(position), mShowingLectures), FragmentLectureDetail.TAG, true, true);
    }

    // ==============================================================================================
    // Helper methods
    // ==============================================================================================

    private void makeLecturesRequest() {
        // Cached rows appear at once while the new request runs; a later success redraws them
        // through onClick.
        mScheduleButton.setSelected(true);
        if ((mLectures != null) && !mLectures.isEmpty()) mAdapter.addAll(mLectures, true, true);
        else {
            // The other tab's rows and count go, so a failed request shows no rows under this tab.
            mAdapter.addAll(new ArrayList<Story>(), true, true);
            mTotalLecturesTextView.setText("0");
            Utils.setViewVisibility(mLoadingView, true);
            Utils.setViewVisibility(mListView, false);
            Utils.setViewVisibility(mEmptyView, false);
        }

        // Final so the anonymous callback can log it in onError.
        final String url = MessagingApi.constructLecturesUrl();

        // The request carries the auth header from MessagingApi and is tagged with this fragment
        // as its Ion group; the callback updates the views through the fragment's fields.
        MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, url))
                .group(this)
                .asJsonObject()
                .setCallback(new DhFutureCallback<JsonObject>(url, mActivity) {
                    @Override
                    protected void onException(Exception e) {
                        // Each failure path ends with the list visible and the loading and empty
                        // views hidden, over whatever rows the adapter holds; mLecturesLoaded
                        // stays false, so the next tab click retries.
                        Timber.tag(TAG).e(e, "");
                        Utils.setViewVisibility(mListView, true);
                        Utils.setViewVisibility(mEmptyView, false);
                        Utils.setViewVisibility(mLoadingView, false);
                    }

                    @Override
                    protected void onError() {
                        Timber.tag(TAG).e("there was an error getting lectures: %s", url);
                        Utils.setViewVisibility(mListView, true);
                        Utils.setViewVisibility(mEmptyView, false);
                        Utils.setViewVisibility(mLoadingView, false);
                    }

                    @Override
                    protected void onSuccess(JsonObject result) {
                        if (result == null) {
                            Log.e(TAG, "The returned response for lectures was null.");
                            Utils.setViewVisibility(mListView, true);
                            Utils.setViewVisibility(mEmptyView, false);
                            Utils.setViewVisibility(mLoadingView, false);
                        } else {
                            // Cleared before parsing, so a failed parse leaves mLectures null
                            // rather than holding the previous load.
                            mLectures = null;

                            // Attempt to deserialize the response into a list of lectures
                            try {

                                // Gson reads only fields that carry its @Expose annotation; other
                                // fields of StoryResponseItem keep their defaults.
                                Gson gson = new GsonBuilder()
                                        .excludeFieldsWithoutExposeAnnotation()
                                        .create();

                                StoryResponseItem response = gson.fromJson(result, StoryResponseItem.class);
                                mLectures = response.getStories();
                            } catch (JsonSyntaxException e) {
                                Timber.tag(TAG).e(e, "Error serializing lectures response. JSON: %s", result.toString());
                                // Reuses the exception handler's view reset, and the return keeps
                                // mLecturesLoaded false.
                                onException(e);
                                return;
                            }

                            // If the response was null, something major went wrong
                            if (mLectures == null) {
                                Log.w(TAG, "The returned list of lectures was null.");
                                Utils.setViewVisibility(mListView, true);
                                Utils.setViewVisibility(mEmptyView, false);
                                Utils.setViewVisibility(mLoadingView, false);
                            }
                            // Show the response
                            else {
                                // An empty list still counts as loaded, and the click then shows
                                // the empty view with a count of "0". The rows are drawn only if the
                                // user has not switched to the completed tab meanwhile.
                                mLecturesLoaded = true;
                                // performClick calls onClick synchronously, and onClick now takes
                                // the loaded branch.
                                if (mShowingLectures) mScheduleButton.performClick();
                            }
                        }
                    }
                });
    }

    /**
     * Follows the same flow as makeLecturesRequest for the completed tab, except that its loading
     * and failure paths leave the empty view's visibility as it is.
     */
    private void makeCompletedRequest() {
        mCompletedButton.setSelected(true);
        if ((mCompletedLectures != null) && !mCompletedLectures.isEmpty())
            mAdapter.addAll(mCompletedLectures, true, true);
        else {
            mAdapter.addAll(new ArrayList<Story>(), true, true);
            mTotalLecturesTextView.setText("0");
            Utils.setViewVisibility(mLoadingView, true);
            Utils.setViewVisibility(mListView, false);
        }

        final String url = MessagingApi.constructCompletedLecturesUrl();

        MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, url))
                .group(this)
                .asJsonObject()
                .setCallback(new DhFutureCallback<JsonObject>(url, mActivity) {
                    @Override
                    protected void onException(Exception e) {
                        Timber.tag(TAG).e(e, "");
                        Utils.setViewVisibility(mLoadingView, false);
                        Utils.setViewVisibility(mListView, true);
                    }

                    @Override
                    protected void onError() {
                        Timber.tag(TAG).e("there was an error getting lectures: %s", url);
                        Utils.setViewVisibility(mLoadingView, false);
                        Utils.setViewVisibility(mListView, true);
                    }

                    @Override
                    protected void onSuccess(JsonObject result) {
                        if (result == null) {
                            Log.e(TAG, "The returned response for lectures was null.");
                            Utils.setViewVisibility(mLoadingView, false);
                            Utils.setViewVisibility(mListView, true);
                        } else {
                            mCompletedLectures = null;

                            // Attempt to deserialize the response into a list of lectures
                            try {

                                Gson gson = new GsonBuilder()
                                        .excludeFieldsWithoutExposeAnnotation()
                                        .create();

                                StoryResponseItem response = gson.fromJson(result, StoryResponseItem.class);
                                mCompletedLectures = response.getStories();
                            } catch (JsonSyntaxException e) {
                                Timber.tag(TAG).e(e, "Error serializing lectures response. JSON: %s", result.toString());
                                // The early return skips setting mCompletedLecturesLoaded, so a
                                // later click on the completed tab refetches.
                                onException(e);
                                return;
                            }

                            // If the response was null, something major went wrong
                            if (mCompletedLectures == null) {
                                Log.w(TAG, "The returned list of lectures was null.");
                                Utils.setViewVisibility(mLoadingView, false);
                                Utils.setViewVisibility(mListView, true);
                            }
                            // Show the response
                            else {
                                // Re-enters onClick with the loaded flag set, which draws the rows
                                // and the count, unless the user has gone back to the schedule tab.
                                mCompletedLecturesLoaded = true;
                                // performClick runs the completed case of onClick at once, drawing
                                // mCompletedLectures.
                                if (!mShowingLectures) mCompletedButton.performClick();
                            }
                        }
                    }
                });
    }

    /**
     * Called only from the schedule case of onClick. The first call walks mLectures in list order
     * for the first non-null lecture timed today in the default time zone; for example, lectures
     * yesterday, today at 09:00 and today at 14:00 give index 1. With no match the index stays 0.
     */
    private void scrollToCurrentDate() {
        if (mLectures != null) {
            if (!mHasManuallyScrolled) {
                // Joda's Interval includes its start and excludes its end, so today's midnight
                // matches and tomorrow's does not.
                Interval interval = new Interval(DateTime.now().withTimeAtStartOfDay(), DateTime.now().plusDays(1).withTimeAtStartOfDay());
                int index = 0;
                final int size = mLectures.size();

                for (int x = 0; x < size; x++) {
                    Story lecture = mLectures.get(x);
                    if (lecture != null) {
                        long millis = lecture.getDateInMilliseconds();
                        DateTime dt = new DateTime(millis);

                        if (interval.contains(dt)) {
                            index = x;
                            break;
                        }
                    }
                }

                scrollToPosition(index);
                // Set even when nothing matched today, so every later schedule display restores
                // the cached position instead.
                mHasManuallyScrolled = true;
            } else scrollToPosition(mCachedScrollPosition);
        }
    }

    /**
     * Position 0 and positions at or past the end of mLectures are ignored, leaving the list where
     * it is; with 10 lectures, 10 is skipped and 9 scrolls. The row is placed at the top with zero
     * offset, through post, so it runs after the current UI-thread work.
     */
    private void scrollToPosition(final int position) {
        if ((position != 0) && (position < mLectures.size())) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mListView.setSelectionFromTop(position, 0);
                    } catch (Exception exception) {
                        // Logs the target next to the adapter's count at the moment of the scroll.
                        Timber.e(exception,
                                 "Error scrolling to position. Attempted scroll: %d. Actual size: %d",
                                 position,
                                 mAdapter.getCount());
                    }
                }
            });
        }
    }

    // ==============================================================================================
    // Adapter
    // ==============================================================================================

    private static class LecturesAdapter extends NchBaseAdapter<Story> {

        private int viewHeight;

        public LecturesAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Only new rows are built, each inflating its own layout; every view created here is a
            // LectureView, so the cast below holds for the rows this adapter creates.
            if (convertView == null) {

                convertView = new LectureView(parent.getContext());
                if (viewHeight == 0) {
                    viewHeight = convertView.getHeight();
                }
            }

            LectureView lectureView = (LectureView) convertView;
            lectureView.bindData(getItem(position));

            return lectureView;
        }

    }

    /**
     * Builds one list row as a centered horizontal LinearLayout that inflates
     * view_lecture_list_item into itself and writes a Story's timestamp in four formats, plus its
     * title and location.
     */
    private static class LectureView extends LinearLayout {

        private static final String FULL_FORMAT_PATTERN = "EEE, MM/dd/yyyy";
        private static final String DAYS_FORMAT_PATTERN = "dd";
        private static final String MONTH_FORMAT_PATTERN = "MMM";
        private static final String TIME_FORMAT_PATTERN = "h:mm a";

        private TextView mDateMonth;
        private TextView mDateDays;
        private TextView mDetailTitle;
        private TextView mDetailLocation;
        private TextView mTime;
        private TextView mDetailDate;
        private SimpleDateFormat mDateFormat;

        public LectureView(Context context) {
            super(context);
            build(context);
        }

        public LectureView(Context context, AttributeSet attrs) {
            super(context, attrs);
            build(context);
        }

        public LectureView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            build(context);
        }

        private void build(final Context context) {
            setGravity(Gravity.CENTER);
            setOrientation(LinearLayout.HORIZONTAL);

            // Each row has one formatter that bindData re-patterns before each field;
            // SimpleDateFormat uses the default locale and time zone.
            mDateFormat = new SimpleDateFormat("");

            // With attachToRoot true, the inflated children join this layout and the returned view
            // is this LinearLayout, so the lookups below search its new children.
            View view = LayoutInflater.from(context).inflate(R.layout.view_lecture_list_item, this, true);

            mDateDays = (TextView) view.findViewById(R.id.lecture_list_item_date_day);
            mDateMonth = (TextView) view.findViewById(R.id.lecture_list_item_date_month);
            mDetailDate = (TextView) view.findViewById(R.id.lecture_list_item_detail_title);
            mDetailTitle = (TextView) view.findViewById(R.id.lecture_list_item_detail_name);
            mDetailLocation = (TextView) view.findViewById(R.id.lecture_list_item_detail_location);
            mTime = (TextView) view.findViewById(R.id.lecture_list_item_time);
        }

        public void bindData(final Story lecture) {
            // The four patterns each reformat this one Date: "dd" gives a two-digit day (day 5
            // shows "05"), "MMM" the short month name, and "h:mm a" a 12-hour time with an AM/PM
            // marker.
            final Date date = new Date(lecture.getDateInMilliseconds());

            mDateFormat.applyPattern(DAYS_FORMAT_PATTERN);
            mDateDays.setText(mDateFormat.format(date));

            mDateFormat.applyPattern(MONTH_FORMAT_PATTERN);
            mDateMonth.setText(mDateFormat.format(date));

            mDateFormat.applyPattern(FULL_FORMAT_PATTERN);
            mDetailDate.setText(mDateFormat.format(date));

            mDetailTitle.setText(lecture.getTitle());
            mDetailLocation.setText(lecture.getLocation());

            mDateFormat.applyPattern(TIME_FORMAT_PATTERN);
            mTime.setText(mDateFormat.format(date));
        }

    }
}
