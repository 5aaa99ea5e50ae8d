// Plain stand-in for the YouTube Android Player API (served by no registry): the stand-in
// player service is always available.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {

	private YouTubeApiServiceUtil() {
	}

	public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
		return YouTubeInitializationResult.SUCCESS;
	}
}
