// Plain stand-in for the YouTube Android Player API (served by no registry): the player that
// YouTubePlayerView hands out.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	void loadVideo(String videoId);

	int getCurrentTimeMillis();
}
