package com.ixlato.api.content.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.ixlato.api.content.DhContentUtils;
import com.ixlato.api.content.R;
import com.ixlato.api.content.model.DhContent;
import com.ixlato.api.content.model.DhContentMedia;
import com.ixlato.api.content.model.DhContentMediaImpl;
import com.ixlato.api.content.ui.DhContentActivityGestureImageView;
import com.ixlato.api.content.ui.DhContentVideoActivity;
import com.ixlato.api.content.ui.DhContentYoutubeActivity;

import java.util.ArrayList;

/**
 * A view user widget to encapsulate the standard views used in a piece of content.
 * This is a scroll view that contains a web view and optional views for images,
 * pdfs, videos, audio.
 * Flesh out the widget by setting the content Id, content type, and calling
 * {@link DhContentView#addContentMedia(DhContent, android.app.Activity)}
 * <p>A place holder loading page can also be set, that is displayed until the webview has finished
 * loading its html</p>
 * <p>Custom video player and images view get start if the user would like a
 * full screen image.</p>
 * Clients are responsible for calling onResume, onStop, and onDestroy
 * in the corresponding activity that uses the DhContentView for proper use of the audio player.
 * <p>
 * Youtube API key must be set.
 * <p>
 * <pre>
 * {@code
 * DhContentView contentView = new DhContentView(getActivity());
 * contentView.setCustomVideoActivity(CustomVideoActivity.class);
 * contentView.setContentId(myContentId);
 * contentView.setContentType(DhContentConstants.INFO);
 * contentView.setLoadingPageView(mLoadingPage);
 * contentView.setYoutubeApiKey(GOOGLE_PLAY_KEY);
 * contentView.addContentMedia(mContentApplicantInfo,getActivity());
 * }
 * </pre>
 * </p>
 *
 */

public class DhContentView extends ScrollView {

    public static final String TAG = DhContentView.class.getSimpleName();

    private Context mContext;
    private WebView mContentWebView;
    private FrameLayout mHeaderView,mFooterView;
    private DhContentWidgetVideoView mVideoView;
    private DhContentWidgetAudioPlayer mAudioPlayer;
    private DhContentWidgetPdfButton mPdfBtn;
    private DhContentWidgetImageView mImageView;
    private View mLoadingPage;

    private String mContentType;
    private String mContentId = "";

    private Activity mActivity;

    /*Media urls for content to to reference*/
    private String mUrlAudio;
    private String mUrlImage;
    private String mUrlVideo;
    private String mUrlPdf;
    private String mUrlThumbnail;

    public DhContentView(Context context) {
        super(context);
        mContext = context;
        build();
    }

    /**
     * build() must run first, because setContentId writes into the sub views that build() looks
     * up.
     */
    public DhContentView(Context context, int contentId) {
        super(context);
        mContext = context;
        build();
        setContentId(String.valueOf(contentId));
    }

    public DhContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        build();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public DhContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        build();
    }

    /**
     * Sets the view that is to be shown for loading until the webview finishes its loading of the html
     * @param view
     */
    public void setLoadingPageView(View view){
        mLoadingPage = view;
    }

    /**
     * Sets the encapsulated content id in all the sub views
     * @param contentId
     */
    public void setContentId(String contentId) {
        // Pushes the id into all four media sub views. The audio player sends its viewed analytics
        // only when this id is non-empty.
        mContentId = contentId;
        mPdfBtn.setContentId(mContentId);
        mVideoView.setContentId(mContentId);
        mAudioPlayer.setContentId(mContentId);
        mImageView.setContentId(mContentId);
    }

    /**
     * Sets the encapsulated content type in all the sub views
     * type must be constant with one in {@link com.ixlato.api.content.DhContentConstants}
     * @param contentType
     */
    public void setContentType(String contentType) {
        mContentType = contentType;
        mPdfBtn.setContentType(mContentType);
        mVideoView.setContentType(mContentType);
        mAudioPlayer.setContentType(mContentType);
        mImageView.setContentType(mContentType);
    }

    @SuppressLint("NewApi")
    private void build() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.dh_content_widget_content, this, true);
        v.setBackgroundColor(getResources().getColor(R.color.dh_content_white));

        // Stretches the content to at least the viewport height when the html is short.
        setFillViewport(true);

        mContentWebView = (WebView) v.findViewById(R.id.dh_content_web_view);
        mAudioPlayer = (DhContentWidgetAudioPlayer) v.findViewById(R.id.dh_content_podcast_player);
        mVideoView = (DhContentWidgetVideoView) v.findViewById(R.id.dh_content_video_view);
        mPdfBtn = (DhContentWidgetPdfButton) v.findViewById(R.id.dh_content_pdf_btn);
        mImageView = (DhContentWidgetImageView) v.findViewById(R.id.dh_content_image_view);
        mHeaderView = (FrameLayout) v.findViewById(R.id.dh_content_header_view);
        mFooterView = (FrameLayout) v.findViewById(R.id.dh_content_footer_view);

        // A software layer on this scroll view also covers the web view and media views drawn
        // inside it. setLayerType only exists from Honeycomb on.
        if (DhContentUtils.isHoneycombOrGreater()) {
            setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Adds html and all necessary media into the view
     * @param content
     * @param activity
     */
    public void addContentMedia(DhContent content, Activity activity) {
        // A null content leaves the view untouched, including any loading page that is showing.
        if (content != null) {
            mActivity = activity;
            String htmlData = content.getContent();
            ArrayList<DhContentMedia> mediaList = content.getMedia();

            setupWebView(mediaList);

            // Fields are never cleared, so on a second call a media type missing from the new list
            // keeps its URL from the earlier call. When a type repeats, the last entry wins, and
            // unknown types are skipped.
            if (mediaList != null) {
                for (DhContentMedia media : mediaList) {
                    if (TextUtils.equals(media.getType(), DhContentMediaImpl.TYPE_IMAGE)) {
                        mUrlImage = media.getUrl();
                    } else if (TextUtils.equals(media.getType(), DhContentMediaImpl.TYPE_VIDEO)) {
                        mUrlVideo = media.getUrl();
                        mUrlThumbnail = media.getThumbnail();
                    } else if (TextUtils.equals(DhContentMediaImpl.TYPE_AUDIO, media.getType())) {
                        mUrlAudio = media.getUrl();
                    } else if (TextUtils.equals(DhContentMediaImpl.TYPE_PDF, media.getType())) {
                        mUrlPdf = media.getUrl();
                    }
                }
            }

            // Each sub view gets its URL even when it is null. The audio player hides itself when
            // its URL is empty.
            mImageView.setImage(mUrlImage, mActivity);
            mPdfBtn.setPdfContent(mUrlPdf, mActivity);
            mAudioPlayer.setAudioPlayerSource(mUrlAudio);
            mVideoView.setupVideoPlayerSource(mUrlVideo, mActivity, mUrlThumbnail);
            // This replaces any client passed to setWebViewClient earlier. A client set afterwards
            // replaces this one, and the loading page is then no longer hidden when the page
            // finishes.
            mContentWebView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url){
                    if(mLoadingPage != null){
                        mLoadingPage.setVisibility(GONE);
                    }
                }
            });
            // With empty html nothing is loaded, so onPageFinished never runs and the loading page
            // stays visible.
            loadHtmlData(mContentWebView, htmlData, null, false);
        }
    }

    private void setupWebView(ArrayList<DhContentMedia> mediaList) {
        final WebSettings webSettings = mContentWebView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setJavaScriptEnabled(true);

        // A WebChromeClient is installed only when there is media. In that case it replaces any
        // client given to setWebChromeClient before this call.
        if (mediaList != null && mediaList.size() > 0) {
            mContentWebView.setWebChromeClient(new WebChromeClient());
        }
    }

    /**
     * If a DhContentYoutubeActivity is set, the video will open the activity instead of the
     * DhContentYoutubeActivity in the widget package
     *
     * @param youtubeActivity
     */
    public void setCustomYoutubeActivity(Class<? extends DhContentYoutubeActivity> youtubeActivity) {
        mVideoView.setCustomYoutubeActivity(youtubeActivity);
    }

    /**
     * If a DhContentVideoActivity is set, the video will open the activity instead of the
     * DhContentVideoActivity in the widget package
     *
     * @param videoActivity
     */
    public void setCustomVideoActivity(Class<? extends DhContentVideoActivity> videoActivity) {
        mVideoView.setCustomVideoActivity(videoActivity);
    }

    /**
     * If a DhContentActivityGestureImageView is set, the image will open the activity instead of the
     * DhContentActivityGestureImageView in the widget package
     *
     * @param activity
     */
    public void setCustomActivity(Class<? extends DhContentActivityGestureImageView> activity) {
        mImageView.setCustomActivity(activity);
    }

    /**
     * Scroll to the bottom of this view
     */
    public void scrollToBottom() {
        // ScrollView clamps the y offset to its content range.
        scrollTo(0, getChildAt(0).getHeight());
    }

    /**
     * Call via activity onResume()
     */
    public void onResume() {
        mAudioPlayer.onResume();
    }

    /**
     * Call via activity onDestroy()
     */
    public void onDestroy() {
        mAudioPlayer.onDestroy();
    }

    /**
     * Call via activity onStop()
     */
    public void onStop() {
        mAudioPlayer.onStop();
    }

    /**
     * Get the current web view that exists in the view for interacting with.
     *
     * @return The current web view in the view
     */
    public WebView getWebView() {
        return mContentWebView;
    }

    /**
     * Sets the youtube api key for the video view that is being used
     * This is the youtube api key registered with google play
     *
     * @param apiKey
     */
    public void setYoutubeApiKey(String apiKey) {
        if (mVideoView != null) {
            mVideoView.setYoutubeApiKey(apiKey);
        }
    }

    /**
     * Sets the footer of the main scroll of the view and displays it at the bottom of the view,
     * replacing any footer already set.
     *
     * @param footerView
     */
    public void setFooterView(View footerView) {
        // addView throws if footerView already has a parent, so pass a detached view.
        if (mFooterView != null) {
            if (mFooterView.getChildCount() > 0) {
                mFooterView.removeAllViews();
            }
            mFooterView.addView(footerView);
            mFooterView.setVisibility(VISIBLE);
        }
    }

    /**
     * Sets the header of the main scroll of the view and displays it at the very top of the view,
     * replacing any header already set.
     *
     * @param headerView
     */
    public void setHeaderView(View headerView) {
        // addView throws if headerView already has a parent, so pass a detached view.
        if (mHeaderView != null) {
            if (mHeaderView.getChildCount() > 0) {
                mHeaderView.removeAllViews();
            }
            mHeaderView.addView(headerView);
            mHeaderView.setVisibility(VISIBLE);
        }
    }

    /**
     * Remove all header views if the header container exists
     */
    public void removeHeaderViews() {
        // The container stays VISIBLE after being emptied.
        if(mHeaderView != null) {
            mHeaderView.removeAllViews();
        }
    }

    /**
     * Remove all footer views if the footer container exists
     */
    public void removeFooterViews(){
        if(mFooterView != null){
            mFooterView.removeAllViews();
        }
    }


    /**
     * Sets the {@link android.webkit.WebChromeClient} for the internal webview of the view
     *
     * @param client The client to associate with the web view.
     * @throws NullPointerException if the internal web view is null
     */
    public void setWebChromeClient(WebChromeClient client) {
        if (mContentWebView == null) {
            throw new NullPointerException("You are attempting to set the WebChromeClient to the webview that is null.");
        }
        mContentWebView.setWebChromeClient(client);
    }

    /**
     * Sets the {@link android.webkit.WebViewClient} for the internal webview of the view
     *
     * @param client The client to associate with the web view.
     * @throws NullPointerException if the internal web view is null
     */
    public void setWebViewClient(WebViewClient client) {
        if (mContentWebView == null) {
            throw new NullPointerException("You are attempting to set the WebViewClient to the webview that is null.");
        }
        mContentWebView.setWebViewClient(client);
    }

    /**
     * Wraps desc in a font tag only when a color is given, and bold only applies together with a
     * color. For example, color "#333" with bold gives <font color="#333"
     * style="font-weight:bold">desc</font>. Every caller passes null, so the html loads
     * unchanged.
     */
    public static void loadHtmlData(WebView webView, String desc, String color,
                                     boolean bold) {
        String content;

        if (!TextUtils.isEmpty(desc)) {
            if (color != null) {
                content = "<font color=\"" + color + "\"";
                if (bold) {
                    content += " style=\"font-weight:bold\"";
                }
                content += ">" + desc + "</font>";
            } else {
                content = desc;
            }
            webView.loadDataWithBaseURL("", content, "text/html", "utf-8", "");

            // Every branch sets a fully transparent color, so the white background set
            // in build() shows through the web view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    webView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    webView.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                webView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Get the audio player that is contained in the view,
     *
     * @return
     */
    public DhContentWidgetAudioPlayer getAudioPlayer() {
        return mAudioPlayer;
    }

    /**
     * Get the video view that is contained in the view
     *
     * @return
     */
    public DhContentWidgetVideoView getVideoView() {
        return mVideoView;
    }

    /**
     * Get the pdf button that is contained in the view
     *
     * @return
     */
    public DhContentWidgetPdfButton getPdfBtn() {
        return mPdfBtn;
    }

    /**
     * Get the image view that is contained in the view
     *
     * @return
     */
    public DhContentWidgetImageView getImageView() {
        return mImageView;
    }
}
