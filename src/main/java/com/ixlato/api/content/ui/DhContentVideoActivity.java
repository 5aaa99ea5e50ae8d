/*
 * Full-screen player that streams the video URL from its intent in a VideoView with a
 * MediaController. The spinner stays up until onPrepared, which starts playback and seeks to the
 * remembered position. onPause records that position, and onStop reports it as a viewed duration
 * when a content id is present. User interaction shows the system UI and reschedules its hiding
 * through the handler.
 */
package com.ixlato.api.content.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.ixlato.api.content.DhBaseContentAnalyticsReceiver;
import com.ixlato.api.content.DhContentUtils;
import com.ixlato.api.content.R;

public class DhContentVideoActivity extends Activity implements MediaPlayer.OnPreparedListener {

    public static final String TAG = "DhContentVideoViewActivity";

    public static final String VIDEO_EXTRA_URL = "url";

    protected VideoView mVideo;

    protected ProgressBar mLoading;

    protected String mVideoUrl;

    protected String mContentId;

    protected String mContentType;

    protected int mVideoPosition = 0;

    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dh_content_activity_video_veiw);

        mHandler = new Handler(getMainLooper());

        mVideo = (VideoView) findViewById(R.id.video);
        mLoading = (ProgressBar) findViewById(R.id.video_loading);
        mLoading.setVisibility(View.VISIBLE);

        mVideo.setMediaController(new MediaController(this));
        mVideo.setOnPreparedListener(this);

        // The intent must carry extras, because getExtras is dereferenced directly.
        mVideoUrl = getIntent().getExtras().getString(VIDEO_EXTRA_URL);

        mContentId = getIntent().getStringExtra("content_id");

        mContentType = getIntent().getExtras().getString("content_type");


        // An empty or missing URL ends the activity at once instead of playing.
        if (!TextUtils.isEmpty(mVideoUrl)) {
            Uri uri = Uri.parse(mVideoUrl);
            mVideo.setVideoURI(uri);
            mVideo.start();
        } else {
            finish();
        }

        // This runs after setVideoURI, so the restored position takes effect only when onPrepared
        // seeks to it; the content type is not saved and is read from the intent again.
        if (savedInstanceState != null) {
            mVideoPosition = savedInstanceState.getInt("video_time");
            mVideoUrl = savedInstanceState.getString("videoUrl");
            mContentId = savedInstanceState.getString("content_id");
        }

        DhContentUtils.hideSystemUi(getWindow().getDecorView(), this);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("videoUrl", mVideoUrl);
        // Milliseconds kept in onPause, restored into mVideoPosition.
        outState.putInt("video_time", mVideoPosition);
        outState.putString("content_id", mContentId);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mLoading.setVisibility(View.GONE);
        // Seeking after start resumes at mVideoPosition, which is 0 on a fresh launch.
        mVideo.start();
        mVideo.seekTo(mVideoPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Captured in milliseconds here, before onSaveInstanceState and onStop read it.
        mVideoPosition = mVideo.getCurrentPosition();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!TextUtils.isEmpty(mContentId)) {
            // Integer division truncates, so 65,900 ms is reported as 65.
            DhBaseContentAnalyticsReceiver.sendVideoViewed(getApplicationContext()
                    ,  mVideoPosition / 1000 // we need to make sure to send in the time in seconds
                    , mContentId
                    , mContentType);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending hide so it cannot run against a destroyed window.
        mHandler.removeCallbacks(mHideSystemUiRunnable);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        DhContentUtils.showSystemUI(getWindow().getDecorView(), this);

        // Removing before posting keeps a single pending hide, so each touch restarts the full
        // delay.
        mHandler.removeCallbacks(mHideSystemUiRunnable);
        mHandler.postDelayed(mHideSystemUiRunnable, DhContentUtils.SYSTEM_UI_SHOW_DURATION);

    }

    private Runnable mHideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            DhContentUtils.hideSystemUi(getWindow().getDecorView(), DhContentVideoActivity.this);
        }
    };
}
