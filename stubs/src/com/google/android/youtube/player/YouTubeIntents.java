// Plain stand-in for the YouTube Android Player API (served by no registry): the stand-in
// "YouTube app" is always there.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeIntents {

	private YouTubeIntents() {
	}

	public static boolean isYouTubeInstalled(Context context) {
		return true;
	}
}
