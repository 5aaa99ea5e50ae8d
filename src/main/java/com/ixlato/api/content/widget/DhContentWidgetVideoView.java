package com.ixlato.api.content.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixlato.api.content.R;
import com.ixlato.api.content.ui.DhContentVideoActivity;
import com.ixlato.api.content.ui.DhContentYoutubeActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * 
 * Widget implementation to display videos inside apps.
 * 
 * Generic videos (vimeo, dac, etc) will be display inside {@linkplain DhContentVideoActivity}
 * Youtube videos will use the {@linkplain DhContentYoutubeActivity}
 * 
 *
 */
public class DhContentWidgetVideoView extends RelativeLayout {
	
	public static final String TAG = "DhContentWidgetVideoView";
	
	//-------------------------------------------------------------------------
	//
	//------------------------------------ Widgets
	//
	//-------------------------------------------------------------------------
	private ImageView mVideoThumbnail;
	private View mLoadingVideoPlayer;
	private View mPlayBtn;
	
	//-------------------------------------------------------------------------
	//
	//------------------------------------ Vars
	//
	//-------------------------------------------------------------------------
	private Activity mActivity;
	private String mUrlVideo;
	/**
	 * Stays null until setYoutubeApiKey is called and is passed on unchanged.
	 */
	private String mApiKey;
	private Context mContext;
	/**
	 * A null custom class means the default activity for that video kind is started.
	 */
	private Class<? extends DhContentVideoActivity> mCustomVideoActivity;
	private Class<? extends DhContentYoutubeActivity> mCustomYoutubeActivity;
	
	private String mContentId;
	private String mContentType;
	
	public DhContentWidgetVideoView(Context context) {
		super(context);
		mContext = context;
		build();
	}
	
	public DhContentWidgetVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		build();
	}
	
	public DhContentWidgetVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		build();
	}
	
	private void build() {
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		View view = layoutInflater.inflate(R.layout.dh_content_widget_video_view, this, true);
		view.setBackgroundColor(getResources().getColor(R.color.dh_content_white));
		
		mVideoThumbnail = (ImageView) view.findViewById(R.id.dh_content_video_thumbnail);
		mLoadingVideoPlayer = view.findViewById(R.id.dh_content_video_loading);
		mPlayBtn = view.findViewById(R.id.dh_content_video_btn_play);
	}
	
	/**
	 * Define a custom implementation for the activity that will display the youtube videos
	 * @param youtubeActivity
	 */
	public void setCustomYoutubeActivity(Class<? extends DhContentYoutubeActivity> youtubeActivity) {
		mCustomYoutubeActivity = youtubeActivity;
	}
	
	/**
	 * Define a custom implementation for the activity that will display the vimeo, dac, ets videos
	 * @param videoActivity
	 */
	public void setCustomVideoActivity(Class<? extends DhContentVideoActivity> videoActivity) {
		mCustomVideoActivity = videoActivity;
	}
	
	/**
	 * Content Id, using to Content Analytics
	 * @param contentId
	 */
	public void setContentId(String contentId) {
		mContentId = contentId;
	}
	
	/**
	 * Content Type, using to Content Analytics
	 * @param contentType
	 */
	public void setContentType(String contentType) {
		mContentType = contentType;
	}
	
	/**
	 * This method is called when the widget was clicked
	 * This method will check if the url is a valid youtube video and then start the {@linkplain DhContentYoutubeActivity} or not and start the {@linkplain DhContentVideoActivity}
	 */
	private void btnThumbnailClicked(){
		// check if has a valid activity and url
		if(mActivity != null && !TextUtils.isEmpty(mUrlVideo)) {
			// extract youtube id from url
			String youtubeId = DhContentYoutubeActivity.extractYoutubeId(mUrlVideo);

			// check if youtube id could be extracted, if its true start youtube activity
			if(!TextUtils.isEmpty(youtubeId)) {
				
				// A non-empty result from extractYoutubeId is the only test for the YouTube path.
				// Every other url goes to the generic player.
				Intent intent = null;
				
				if(mCustomYoutubeActivity != null) {
					intent = new Intent(mActivity, mCustomYoutubeActivity);
				}
				else {
					// start default youtube activity
					intent = new Intent(mActivity, DhContentYoutubeActivity.class);
				}
				
				intent.putExtra("youtube_video_id", youtubeId);
				intent.putExtra("youtube_api_key", mApiKey);
				intent.putExtra("content_id", mContentId);
				intent.putExtra("content_type", mContentType);
				
				// Content id and type travel as extras to the started activity. This widget sends
				// no analytics event itself.
				mActivity.startActivity(intent);
			}
			// if not then try with the generic video player
			else {
				Intent intent = null;
				
				if(mCustomVideoActivity != null) {
					intent = new Intent(mActivity, mCustomVideoActivity);
				}
				else {
					// start default video player activity
					intent = new Intent(mActivity, DhContentVideoActivity.class);
				}
				
				intent.putExtra(DhContentVideoActivity.VIDEO_EXTRA_URL, mUrlVideo);
				intent.putExtra("content_id", mContentId);
				intent.putExtra("content_type", mContentType);
				
				mActivity.startActivity(intent);
			}
		}
	}
	
	/**
	 * Youtube api key
	 */
	public void setYoutubeApiKey(String apiKey) {
		mApiKey = apiKey;
	}
	
	/**
	 * Show or Hide the loading resource
	 * @param show
	 */
	public void showLoading(boolean show) {
		mLoadingVideoPlayer.setVisibility(show ? View.VISIBLE : View.GONE);
		// Here the play button is GONE, not INVISIBLE, while loading, so the layout may shift when
		// loading ends.
		mPlayBtn.setVisibility(!show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Setup the video player to show the thumbnail and responds to click on the widget, in case that video url is empty, just hide the widget
	 * @param videoUrl
	 * @param activity
	 * @param thumbnailUrl
	 */
	public void setupVideoPlayerSource(String videoUrl, Activity activity, String thumbnailUrl) {
		if(!TextUtils.isEmpty(videoUrl)) {
			this.setVisibility(View.VISIBLE);
			mUrlVideo = videoUrl;
			mActivity = activity;
			if(!TextUtils.isEmpty(thumbnailUrl)) {
				// Loading is hidden on success and on error alike, so the play button always comes
				// back.
				Picasso.with(mActivity).load(thumbnailUrl).into(mVideoThumbnail, new Callback() {
				
					@Override
					public void onSuccess() {
						showLoading(false);
					}
					
					@Override
					public void onError() {
						showLoading(false);
					}
				});
			} else {
				// With no thumbnail, only the loading view is hidden. The play button keeps
				// whatever visibility it already had.
				mLoadingVideoPlayer.setVisibility(View.GONE);
			}
			// open the video when the widget is clicked
			this.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					btnThumbnailClicked();
				}
			});
		}
		else {
			// An empty video url hides the widget. Earlier url, activity and listener stay set.
			this.setVisibility(View.GONE);
		}
	}
}
