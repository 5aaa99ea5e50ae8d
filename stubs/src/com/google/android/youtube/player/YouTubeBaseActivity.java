// Plain stand-in for the YouTube Android Player API (served by no registry): the activity base
// class that hosts a YouTubePlayerView.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
