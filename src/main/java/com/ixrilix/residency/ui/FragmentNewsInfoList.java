/*
 * Shows two tabs, all stories and the user's bookmarks, in one list whose adapter is refilled on
 * each tab click. Both lists come from the server through requests tagged with this fragment, so
 * onStop can cancel them and onStart can ask again for any list still empty. Tab redraws run
 * through performClick once data arrives, and updateLoadingProgress shows or hides the loading
 * view depending on whether the current tab's list is null. Opening a story starts the detail
 * activity and flags the fragment, so the bookmarks are fetched again on resume and pick up any
 * change made there.
 */
package com.ixrilix.residency.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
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
import java.util.List;

import timber.log.Timber;

public class FragmentNewsInfoList extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
    public static final String TAG = "FragmentNewsInfoList";

    /**
     * Values of mCurrentButton. They decide which list onClick and updateLoadingProgress work on.
     */
    public static final int BUTTON_STORIES = 0;
    public static final int BUTTON_BOOKMARKS = 1;
    private static final String GROUP_STORIES = "stories";
    private static final String GROUP_BOOKMARKS = "bookmarks";

    private TextView mTvEmpty, mTvTitle;
    private Button mBtnNews, mBtnBookmarks;
    private ListView mListView;
    private NewsInfoAdapter mAdapter;
    private List<Story> mBookmarks;
    private List<Story> mNewsInfo;
    
    /**
     * Starts as BUTTON_STORIES because int fields default to zero; only the tab clicks in onClick
     * change it.
     */
    private int mCurrentButton;
    /**
     * Set when a story's detail opens; its bookmark button may change the bookmarks.
     */
    private boolean mStoryOpened;
    /**
     * Set in onStop, which cancels the list requests; onStart then asks again for a list still empty.
     */
    private boolean mRequestsCancelled;
    
    /**
     * Both lists start empty and are created only if absent, so onActivityCreated treats them as
     * not yet loaded and fetches them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (mNewsInfo == null)
        {
            mNewsInfo = new ArrayList<Story>();
        }
        if (mBookmarks == null)
        {
            mBookmarks = new ArrayList<Story>();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_news_info_list, container, false);
        mBtnNews = (Button) v.findViewById(R.id.news_info_btn_news);
        mBtnBookmarks = (Button) v.findViewById(R.id.news_info_btn_bookmarks);
        mListView = (ListView)v.findViewById(R.id.news_info_list);
        mTvTitle = (TextView)v.findViewById(R.id.news_info_title);
        mTvEmpty = (TextView)v.findViewById(R.id.empty);
        mBtnNews.setOnClickListener(this);
        mBtnBookmarks.setOnClickListener(this);
        mTvTitle.setOnClickListener(this);
       
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created once and reused whenever the view is created again.
        if (mAdapter == null)
        {
            mAdapter = new NewsInfoAdapter(mActivity);
        }
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // These record that a request was just sent, so the fresh-start branch below does not send
        // it a second time. Example: on first creation both lists are empty, both requests go out
        // here, and the branch below adds none. If a list already has data and there is no saved
        // state, that list is requested again to refresh it.
        boolean newsInfoRetrieved = false;
        boolean bookmarksRetrieved = false;
        if (mNewsInfo == null || mNewsInfo.size() == 0)
        {
            makeStoriesRequest();
            newsInfoRetrieved = true;
        }
        if (mBookmarks == null || mBookmarks.size() == 0)
        {
            makeBookmarksRequest();
            bookmarksRetrieved = true;
        }
        if (savedInstanceState == null)
        {
            if (!newsInfoRetrieved)
            {
                makeStoriesRequest();
            }
            if (!bookmarksRetrieved)
            {
                makeBookmarksRequest();
            }
        }
        else
        {
           // On recreation, the tab held in mCurrentButton is redrawn from the lists already in
           // memory.
           if (mCurrentButton == BUTTON_STORIES)
           {
                mBtnNews.performClick();
           }
           else
           {
               mBtnBookmarks.performClick();
           }
        }
    }

    private void makeStoriesRequest()
    {
        String url = MessagingApi.constructStoriesUrl();
        // group(this) tags the request so that cancelAll(this) in onStop can cancel it.
        MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, url)).group(this).asJsonObject().setCallback(new DhFutureCallback<JsonObject>(url, mActivity)
        {

            @Override
            protected void onException(Exception e)
            {
                Timber.tag(TAG).e(e, "");
                updateLoadingProgress();
            }

            @Override
            protected void onError()
            {
                Log.e(TAG, "Error getting Stories.");
                updateLoadingProgress();
            }

            @Override
            protected void onSuccess(JsonObject result)
            {
                // A null result hides the loading view and leaves mNewsInfo as it was.
                if (result == null)
                {
                    Log.e(TAG, "The returned response for Stories was null.");
                    Utils.setViewVisibility(mLoadingView, false);
                }
                else
                {
                    // Cleared first, so a parse failure leaves it null. updateLoadingProgress
                    // reads null as still loading.
                    mNewsInfo = null;
                    try
                    {
                        // Parses with a Gson that fills only fields marked @Expose, while the
                        // bookmarks request parses with mGson.
                        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                        StoryResponseItem response = gson.fromJson(result, StoryResponseItem.class);
                        mNewsInfo = response.getStories();
                    }
                    catch(JsonSyntaxException e)
                    {
                        Timber.tag(TAG).e(e, "Error serializing Bookmarks response. JSON: %s", result.toString());
                        onException(e);
                        return;
                    }

                    // A null list hides the loading view without redrawing the tab.
                    if (mNewsInfo == null)
                    {
                        Log.w(TAG, "The returned list of Stories was null.");
                        Utils.setViewVisibility(mLoadingView, false);
                    }
                    else
                    {
                        // Redraws the stories tab and makes it the current tab, even if the
                        // bookmarks tab was showing.
                        mBtnNews.performClick();
                        Utils.setViewVisibility(mLoadingView, false);
                    }
                }
            }
        });
    }

    private void makeBookmarksRequest()
    {
        // Id 0 builds the URL that returns the whole bookmarks list.
        String url = MessagingApi.constructStoryBookmarksUrl(0);
        MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, url)).group(this).asJsonObject().setCallback(new DhFutureCallback<JsonObject>(url, mActivity)
        {

            @Override
            protected void onException(Exception e)
            {
                updateLoadingProgress();
                Timber.tag(TAG).e(e, "");
            }

            @Override
            protected void onError()
            {
                Log.e(TAG, "Error getting bookmarks.");
                updateLoadingProgress();
            }

            @Override
            protected void onSuccess(JsonObject result)
            {
                try
                {
                    StoryResponseItem response = mGson.fromJson(result, StoryResponseItem.class);
                    // A null parse result is logged along with the URL and then handled like a
                    // failed call, leaving mBookmarks unchanged.
                    if (response == null)
                    {
                        Timber.tag(TAG).e("Error serializing Bookmarks response. JSON: %s", result.toString());
                        logUrl();
                        onError();
                        return;
                    }
                    else
                    {
                        mBookmarks = response.getStories();
                        // A null list becomes an empty one, so the tab shows its empty text and
                        // updateLoadingProgress hides the loading view instead of waiting.
                        if (mBookmarks == null)
                        {
                            Log.d(TAG, "Bookmarks list response was null.");
                            mBookmarks = new ArrayList<Story>();
                        }

                        // Every fetched bookmark is marked as bookmarked, so the detail screen
                        // opened from this tab sends DELETE on its first bookmark tap.
                        for (Story story : mBookmarks)
                        {
                            story.setBookmark(true);
                        }
                    }
                }
                catch(JsonSyntaxException e)
                {
                    Timber.tag(TAG).e(e, "Error serializing Bookmarks response. JSON: %s", result.toString());
                    onException(e);
                    return;
                }

                // A showing bookmarks tab is redrawn; otherwise they appear the next time the
                // bookmarks tab is clicked.
                if (mCurrentButton == BUTTON_BOOKMARKS)
                {
                    mBtnBookmarks.performClick();
                }
                updateLoadingProgress();
            }

        });
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        // Runs only after onStop has cancelled requests, and asks only for the lists that are
        // still empty.
        if (mRequestsCancelled)
        {
            mRequestsCancelled = false;
            if (mNewsInfo == null || mNewsInfo.size() == 0)
            {
                makeStoriesRequest();
            }
            if (mBookmarks == null || mBookmarks.size() == 0)
            {
                makeBookmarksRequest();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A story detail may have added or removed a bookmark, so the bookmarks are fetched again
        // when the list returns to the foreground.
        if (mStoryOpened)
        {
            mStoryOpened = false;
            makeBookmarksRequest();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Cancels both list requests tagged with this fragment; onStart asks again for what they
        // left unloaded.
        Ion.getDefault(mActivity).cancelAll(this);
        mRequestsCancelled = true;
    }

    /**
     * Only the current tab's list decides: null means still loading and shows the loading view,
     * while any non-null list, even an empty one, hides it. Example: on the stories tab after a
     * parse failure left mNewsInfo null, the loading view stays visible.
     */
    private void updateLoadingProgress()
    {
        boolean loading = true;
        switch (mCurrentButton)
        {
            case BUTTON_STORIES :
                loading = mNewsInfo != null ? false : true;
                Utils.setViewVisibility(mLoadingView, loading);
                break;
            case BUTTON_BOOKMARKS :
                loading = mBookmarks != null ? false : true;
                Utils.setViewVisibility(mLoadingView, loading);
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // A tap on the title acts like the back button; the early return means the title is
            // never marked selected.
            case R.id.news_info_title : //When you press the title
                mActivity.onBackPressed();
                return;
            case R.id.news_info_btn_news :
                mCurrentButton = BUTTON_STORIES;
                mBtnBookmarks.setSelected(false);
                mBtnBookmarks.setTextAppearance(mActivity, R.style.Tab);
                mBtnNews.setTextAppearance(mActivity, R.style.Tab_Bold);
                mAdapter.addAll(mNewsInfo, true, true);
                // A null or empty list shows the stories empty text over the list; any story hides
                // it.
                if (mNewsInfo == null || mNewsInfo.size() == 0)
                {
                    mTvEmpty.setText(R.string.empty_news);
                    Utils.setViewVisibility(mTvEmpty, true);
                }
                else
                {
                    Utils.setViewVisibility(mTvEmpty, false);
                }
                updateLoadingProgress();
                break;
            case R.id.news_info_btn_bookmarks :
                mCurrentButton = BUTTON_BOOKMARKS;
                mBtnNews.setSelected(false);
                mBtnNews.setTextAppearance(mActivity, R.style.Tab);
                mBtnBookmarks.setTextAppearance(mActivity, R.style.Tab_Bold);
                mAdapter.addAll(mBookmarks, true, true);
                // A null or empty bookmarks list shows the bookmarks empty text; otherwise that
                // text is hidden.
                if (mBookmarks == null || mBookmarks.size() == 0)
                {
                    mTvEmpty.setText(R.string.empty_news_bookmarks);
                    Utils.setViewVisibility(mTvEmpty, true);
                }
                else
                {
                    Utils.setViewVisibility(mTvEmpty, false);
                }
                updateLoadingProgress();
                break;
        }
        // Marks the tapped tab as selected after the other tab was deselected above.
        v.setSelected(true);
    }
    
    /**
     * Scans mBookmarks in order for a story with the same id; a null list or no match gives false.
     */
    private boolean isBookmark(Story story)
    {
        boolean found = false;
        if (mBookmarks != null)
        {
            int storyId = story.getId();

            for (int i = 0, size = mBookmarks.size(); i < size; i++)
            {
                Story bookmark = mBookmarks.get(i);
                if (bookmark.getId() == storyId)
                {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
        Story story = mAdapter.getItem(pos);
        // Stories from the stories tab get their flag from an id match against mBookmarks; items
        // on the bookmarks tab were already marked true when fetched.
        if (mCurrentButton == BUTTON_STORIES)
        {
            story.setBookmark(isBookmark(story)); 
        }
        Intent intent = new Intent(mActivity, ActivityNewsInfoDetail.class);
        intent.putExtra("story", story);
        // Flags onResume to fetch the bookmarks again when the user comes back from the detail
        // screen.
        mStoryOpened = true;
        startActivity(intent);
    }

    /**
     * Fills each row with the story's title, location, formatted date and time, and a type icon
     * from the story's image resource.
     */
    private class NewsInfoAdapter extends NchBaseAdapter<Story>
    {
        private SimpleDateFormat mDateFormat, mTimeFormat;

        public NewsInfoAdapter(Context context)
        {
            super(context);
            items = new ArrayList<Story>();

            // The formats use the default locale: the full weekday name followed by
            // month/day/year, and the hour without a leading zero, as in 9:05, followed by the
            // AM/PM marker.
            mDateFormat = new SimpleDateFormat("EEEE, MM/dd/yyyy");
            mTimeFormat = new SimpleDateFormat("h:mm aaa");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            ViewHolder holder;
            // A recycled row reuses its ViewHolder from the tag, so the lookups run only once for
            // each inflated row.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.item_news_info_bookmark, parent, false);
                holder = new ViewHolder();
                holder.date = (TextView) convertView.findViewById(R.id.item_news_info_text_date);
                holder.title = (TextView) convertView.findViewById(R.id.item_news_info_text_title);
                holder.time = (TextView) convertView.findViewById(R.id.item_news_info_text_time);
                holder.location = (TextView) convertView.findViewById(R.id.item_news_info_text_location);
                holder.type = (ImageView) convertView.findViewById(R.id.item_news_info_img_type);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            Story story = items.get(position);
            holder.title.setText(story.getTitle());
            holder.location.setText(story.getLocation());
            setTimeAndDate(story, holder);

            holder.type.setImageResource(story.getImageResource());

            return convertView;
        }

        private void setTimeAndDate(Story story, ViewHolder holder)
        {
            // Both strings are formatted from the same date object, which supplies the date and
            // the time of day.
            String date = mDateFormat.format(story.getDateObject());
            String time = mTimeFormat.format(story.getDateObject());
            holder.date.setText(date);
            holder.time.setText(time);
        }

    }

    /**
     * Caches one row's views so getView skips findViewById on recycled rows.
     */
    static class ViewHolder
    {
        TextView date, title, time, location;
        ImageView type;
    }
}
