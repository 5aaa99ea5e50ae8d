// Plain stand-in for the YouTube Android Player API and the YouTube app (served by no registry):
// instead of playing, the view shows "YouTube video <id>" for the video loaded into its player.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	private final TextView mText;

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mText = new TextView(context);
		addView(mText);
	}

	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationSuccess(this, new YouTubePlayer() {
			private long mStarted;

			@Override
			public void loadVideo(String videoId) {
				mStarted = SystemClock.elapsedRealtime();
				mText.setText("YouTube video " + videoId);
			}

			@Override
			public int getCurrentTimeMillis() {
				return mStarted == 0 ? 0 : (int) (SystemClock.elapsedRealtime() - mStarted);
			}
		}, false);
	}
}
