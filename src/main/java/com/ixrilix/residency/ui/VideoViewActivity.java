/*
 * Plays the URL passed in the url extra with standard media controls and shows a spinner until the
 * player is prepared. The playback position, in milliseconds, is saved across recreation and
 * applied in onPrepared, which runs after onCreate has set the source.
 */
package com.ixrilix.residency.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.ixrilix.residency.R;

/**
 * Plays a video specified by the url intent extra
 * 
 * 
 */
public class VideoViewActivity extends Activity implements MediaPlayer.OnPreparedListener{

	private static final String TAG = "VideoViewActivity";

	public static final String VIDEO_EXTRA_URL = "url";

	private ProgressBar mLoading;
	private VideoView mVideo;
	private String mVideoUrl;
	private int mVideoPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);
		mVideo = (VideoView) findViewById(R.id.video);
		mLoading = (ProgressBar) findViewById(R.id.video_loading);
		mLoading.setVisibility(View.VISIBLE);
		
		mVideo.setMediaController(new MediaController(this));
		mVideo.setOnPreparedListener(this);
		mVideoUrl = getIntent().getExtras().getString(VIDEO_EXTRA_URL);
		
		// A null or empty URL closes the activity at once, since there is nothing to play.
		if (!TextUtils.isEmpty(mVideoUrl)) {
			Uri uri = Uri.parse(mVideoUrl);
			mVideo.setVideoURI(uri);
			mVideo.start();
		} else {
			finish();
		}
		
		// Read after start() is called, which still takes effect because the seek only happens in
		// onPrepared.
		if (savedInstanceState != null) {
			mVideoPosition = savedInstanceState.getInt("video_time");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putString("videoUrl", mVideoUrl);
		savedInstanceState.putInt("video_time", mVideo.getCurrentPosition());
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mLoading.setVisibility(View.GONE);
		mVideo.start();
		// On a fresh start mVideoPosition is 0, so this seeks to the beginning; after a rotation
		// saved at 42000 it resumes 42 seconds in.
		mVideo.seekTo(mVideoPosition);
	}

}
