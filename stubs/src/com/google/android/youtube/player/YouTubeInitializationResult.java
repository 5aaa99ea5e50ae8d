// Plain stand-in for the YouTube Android Player API (served by no registry): the results the app
// compares against.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	SUCCESS,
	CLIENT_LIBRARY_UPDATE_REQUIRED,
	SERVICE_VERSION_UPDATE_REQUIRED
}
