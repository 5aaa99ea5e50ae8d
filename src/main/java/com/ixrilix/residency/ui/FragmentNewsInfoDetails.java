/*
 * Shows one story's details: its title, speaker, day, time, location, type, an optional header
 * image, an optional video thumbnail and an HTML body in a web view, plus a bookmark toggle. The
 * story comes either as a parcelable in the arguments or saved state, or as an id that starts a
 * network fetch whose success fills the views. onStart configures the web view, fills the views
 * when the story is already present and posts a loaded event, which onStop balances with a removed
 * event after blanking the web view. A thumbnail tap opens a video screen, and a bookmark tap
 * sends POST or DELETE and updates the story's flag only when the server reports success.
 */
package com.ixrilix.residency.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.ion.Ion;
import com.ixrilix.residency.DhFutureCallback;
import com.ixrilix.residency.R;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.api.responses.StoryResponseItem;
import com.ixrilix.residency.model.Story;
import com.ixrilix.residency.otto.BusProvider;
import com.ixrilix.residency.otto.NewsItemLoadedEvent;
import com.ixrilix.residency.utils.Utils;
import com.ixrilix.residency.widget.DhWebView;
import com.nostra13.universalimageloader.core.ImageLoader;

import timber.log.Timber;

public class FragmentNewsInfoDetails extends BaseFragment implements View.OnClickListener
{
    public static final String TAG = "FragmentNewsInfoDetails";

    private LinearLayout mLayout;
    private ScrollView mContentScrollView;
    private TextView mTvTitle,
                     mTvSpeaker,
                     mTvFood,
                     mTvDay,
                     mTvTime,
                     mTvLocation,
                     mTvType;
    private DhWebView mDetailsWebView;

    private ImageView mImageView;
    private RelativeLayout mThumbnailLayout;
    private ImageView mThumbnail;
    private ImageView mBtnBookmark;
    private String mHtmlContent;
    /**
     * Set by addVideo only when both a video URL and a thumbnail exist; while it is null or empty,
     * thumbnailClicked does nothing.
     */
    private String mVideoUrl;

    private Story mStory;
    /**
     * Direction of the last bookmark request: true for POST (adding) and false for DELETE
     * (removing). The request callback reads it to choose the new flag and the toast text.
     */
    private boolean mIsNew;

    /**
     * Passes a story that is already loaded under the "story" key, which buildStoryIfNeeded reads;
     * no network fetch follows.
     */
    public static FragmentNewsInfoDetails newInstance(Story story)
    {
        FragmentNewsInfoDetails frag = new FragmentNewsInfoDetails();
        Bundle args = new Bundle();
        args.putParcelable("story", story);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Passes only an id, so the views fill only when getStoryFromId succeeds. An id of 0 or below
     * leaves mStory null and starts no fetch.
     */
    public static FragmentNewsInfoDetails newInstance(int storyId)
    {
        FragmentNewsInfoDetails frag = new FragmentNewsInfoDetails();
        Bundle args = new Bundle();
        args.putInt("story_id", storyId);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Fails only when neither source exists; a bundle that holds neither key still passes and
        // leaves mStory null.
        if (args == null && savedInstanceState == null)
        {
            throw new IllegalStateException("You must pass in a Story object using FragmentNewsInfoDetails.newInstance(story)");
        }
        // Saved state takes priority when it holds the story as last kept, including a bookmark
        // flag changed on this screen. A story still being fetched by id is fetched again from the
        // arguments.
        if (savedInstanceState != null && savedInstanceState.getParcelable("story") != null)
        {
            buildStoryIfNeeded(savedInstanceState);
        }
        else
        {
            buildStoryIfNeeded(args);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_news_info_details, container, false);
        
        mImageView = (ImageView) v.findViewById(R.id.news_info_img);
        mTvTitle = (TextView) v.findViewById(R.id.news_info_title);
        mTvSpeaker = (TextView) v.findViewById(R.id.news_info_text_speaker);
        mTvDay = (TextView) v.findViewById(R.id.news_info_text_day);
        mTvTime = (TextView) v.findViewById(R.id.news_info_text_time);
        mTvLocation = (TextView) v.findViewById(R.id.news_info_text_location);
        mTvType = (TextView) v.findViewById(R.id.news_info_text_type);
        mTvFood = (TextView) v.findViewById(R.id.news_info_text_food);
        mDetailsWebView = (DhWebView) v.findViewById(R.id.news_info_webview_details);
        mLayout = (LinearLayout) v.findViewById(R.id.news_info_layout);
        mBtnBookmark = (ImageView) v.findViewById(R.id.subtitle_btn);
        mContentScrollView = (ScrollView) v.findViewById(R.id.news_info_scroll_view);
        
        mThumbnailLayout = (RelativeLayout) v.findViewById(R.id.news_info_thubnail_layout);
        mThumbnail = (ImageView) v.findViewById(R.id.news_info_thumbnail);
        
        // View.setLayerType exists only from API 11 onward, so the call is guarded by the version
        // check.
        if (Utils.isHoneycombOrGreater())
        {
            mContentScrollView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        // The bookmark button is looked up by the subtitle id, and a click listener is attached
        // only when the layout contains that view.
        if (mBtnBookmark != null)
        {
            mBtnBookmark.setOnClickListener(this);
        }
        mThumbnail.setOnClickListener(this);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the current story, including any bookmark flag changed by a successful request;
        // onCreate prefers it over the arguments on recreation. While an id fetch is pending the
        // saved value is null, so recreation fetches again.
        outState.putParcelable("story", mStory);
    }
    
    /**
     * Turns on JavaScript and on-demand plugins and attaches a plain WebChromeClient. onStart
     * calls it each time, before setupUi loads the body.
     */
    private void setupWebView()
    {
        WebSettings webSettings = mDetailsWebView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setJavaScriptEnabled(true);
        mDetailsWebView.setWebChromeClient(new WebChromeClient());
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Runs only when onCreate left mStory null. The bundle saved here never holds "story_id",
        // so a bundle whose story is null sets nothing.
        if (savedInstanceState != null && mStory == null)
        {
            buildStoryIfNeeded(savedInstanceState);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (mDetailsWebView != null)
        {
            setupWebView();
        }
        // While the story is still being fetched by id, setupUi runs from the fetch callback
        // instead.
        if (mStory != null)
        {
            setupUi();
        }
        // Paired with the NEWS_ITEM_REMOVED event posted in onStop.
        BusProvider.post(new NewsItemLoadedEvent(NewsItemLoadedEvent.Type.NEWS_ITEM_LOADED));
    }

    private void setupUi()
    {
        mTvSubtitle.setText(mStory.getTitle());
        mBtnBookmark.setImageResource(R.drawable.btn_bookmark);
        mTvSpeaker.setText(getString(R.string.news_info_speaker, mStory.getSpeaker()));
        mTvDay.setText(getString(R.string.news_info_day, Story.getDate(mStory.getDateObject())));
        mTvTime.setText(getString(R.string.news_info_time, Story.getTime(mStory.getDateObject())));
        mTvLocation.setText(getString(R.string.news_info_location, mStory.getLocation()));
        mTvType.setText(mStory.getType());

        String imageUrl = mStory.getImage();
        // An empty or null image URL hides the header image; otherwise Ion loads it into the view.
        if (TextUtils.isEmpty(imageUrl))
        {
            Utils.setViewVisibility(mImageView, false);
        }
        else
        {
            Ion.with(mImageView).load(imageUrl);
        }
        
        String html = mStory.getText();
        String video = mStory.getVideo();
        String thumbnail = mStory.getThumbnail();
        
        // The video section needs both a URL and a thumbnail. If either is missing, the whole
        // thumbnail layout is hidden and mVideoUrl stays unset, so taps do nothing.
        if (TextUtils.isEmpty(video) || TextUtils.isEmpty(thumbnail))
        {
            Utils.setViewVisibility(mThumbnailLayout, false);
        }
        else
        {
            addVideo(video, thumbnail);
        }
        
        // The story text is loaded as HTML into the web view, and the loading view is hidden after
        // that.
        Utils.loadHtmlData(mDetailsWebView, html, null, false);
        Utils.setViewVisibility(mLoadingView, false);
    }
    
    /**
     * Keeps the URL for thumbnailClicked, shows the thumbnail image through the shared ImageLoader
     * and makes the thumbnail visible.
     */
    private void addVideo(String url, String thumbnail)
    {
        mVideoUrl = url;
        ImageLoader.getInstance().displayImage(thumbnail, mThumbnail);
        Utils.setViewVisibility(mThumbnail, true);
    }

    /**
     * Takes the parcelable story if one is present and also fetches when the bundle holds a
     * positive id. Once mStory is set it does nothing, so the first bundle to supply a story wins.
     * Example: the arguments from newInstance(42) leave mStory null and start a fetch for 42.
     */
    private void buildStoryIfNeeded(Bundle bundle)
    {
        if (bundle != null && mStory == null)
        {
            mStory = bundle.getParcelable("story");
            int storyId = bundle.getInt("story_id", 0);
            if (storyId > 0)
            {
                getStoryFromId(storyId);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Replaces the page with an empty document and stops loading while the screen is hidden;
        // the next onStart reloads the body through setupUi when a story is present.
        mDetailsWebView.loadData("", "text/html", "utf-8");
        mDetailsWebView.stopLoading();

        BusProvider.post(new NewsItemLoadedEvent(NewsItemLoadedEvent.Type.NEWS_ITEM_REMOVED));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Releases the web view when the fragment is destroyed.
        mDetailsWebView.destroy();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.subtitle_btn :
                bookmarkClicked();
                break;
            case R.id.news_info_thumbnail :
                thumbnailClicked();
                break;
        }
    }
    
    /**
     * A URL that contains "youtube" anywhere opens YoutubeVideoView; any other URL opens
     * VideoViewActivity, each with its own extra key.
     */
    private void thumbnailClicked()
    {
        if (!TextUtils.isEmpty(mVideoUrl))
        {
            if (mVideoUrl.contains("youtube"))
            {
                Intent intent = new Intent(mActivity, YoutubeVideoView.class);
                intent.putExtra("youtube_video_url", mVideoUrl);
                mActivity.startActivity(intent);
            }
            else
            {
                Intent intent = new Intent(mActivity, VideoViewActivity.class);
                intent.putExtra("url", mVideoUrl);
                mActivity.startActivity(intent);
            }
        }
    }
    

    /**
     * Chooses the request from the story's current flag: a bookmarked story sends DELETE, any
     * other story sends POST, to the story's bookmark URL with the auth header. The flag changes
     * only after the server reports success, so a failed call leaves the story and its saved state
     * unchanged.
     */
    private void bookmarkClicked()
    {
        String url = MessagingApi.constructStoryBookmarksUrl(mStory.getId());
        String method;
        mIsNew = false;
        if (mStory.isBookmark())
        {
            method = "DELETE";
        }
        else
        {
            method = "POST";
            mIsNew = true;
        }
        
        MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity).load(method, url)).asJsonObject().setCallback(new DhFutureCallback<JsonObject>(url, mActivity)
        {
            @Override
            protected void onError()
            {
                Log.e(TAG, "Error with the bookmark network call. Bookmarking: "+mIsNew);
            }

            @Override
            protected void onException(Exception e)
            {
            }

            @Override
            protected void onSuccess(JsonObject result)
            {
                try
                {
                    // A null parse result counts as a failed call: the reply is logged along with
                    // the URL and then passed to onError.
                    StoryResponseItem response = mGson.fromJson(result, StoryResponseItem.class);
                    if (response == null)
                    {
                        Timber.tag(TAG).e("Error serializing bookmark response. JSON: %s", result.toString());
                        logUrl();
                        onError();
                    }
                    else
                    {
                        // Example: a story that is not bookmarked sends POST with mIsNew true. A
                        // successful reply sets the flag to true and shows the "added" toast; an
                        // unsuccessful reply keeps the flag and shows the failure toast.
                        if(response.success)
                        {
                            mStory.setBookmark(mIsNew);
                        }
                        if (!response.success)
                        {
                            Toast.makeText(mActivity, R.string.news_info_bookmark_failed, Toast.LENGTH_SHORT).show();
                        }
                        else if (mIsNew)
                        {
                            Toast.makeText(mActivity, getString(R.string.news_info_bookmark_added, mStory.getTitle()), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(mActivity, getString(R.string.news_info_bookmark_removed, mStory.getTitle()), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                catch(JsonSyntaxException e)
                {
                    // onException in this callback is empty, so a malformed reply is only logged.
                    Timber.tag(TAG).e(e, "Error serializing bookmark response. JSON: %s", result.toString());
                    onException(e);
                }
            }
        });
    }
    
    /**
     * Fetches the story by id as a string and parses it with mGson. Network errors and exceptions
     * finish the hosting activity, while an empty list or malformed JSON leaves the screen as it
     * is.
     */
    private void getStoryFromId(int storyId)
    {
        String url = MessagingApi.constructStoryUrl(storyId);
        MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, url)).asString().setCallback(new DhFutureCallback<String>(url, mActivity)
        {

            @Override
            protected void onException(Exception e)
            {
                mActivity.finish();
            }

            @Override
            protected void onError()
            {
                mActivity.finish();
            }

            @Override
            protected void onSuccess(String result)
            {
                Log.d("TEST", "result "+result);
                if (result != null)
                {
                    try
                    {
                        StoryResponseItem response = mGson.fromJson(result, StoryResponseItem.class);
                        if (response != null && response.getStories() != null && response.getStories().size() > 0)
                        {
                            // Only the first story of the response is used, and it replaces mStory
                            // before the views are filled.
                            mStory = response.getStories().get(0);
                            if (mStory != null)
                            {
                                setupUi();
                            }
                        }
                    }
                    catch (JsonSyntaxException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

        });
    }
}
