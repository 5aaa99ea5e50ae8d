// Plain stand-in for the YouTube Android Player API (served by no registry): a thumbnail view
// that loads nothing (no caller in the app implements its listener).
package com.google.android.youtube.player;

import android.content.Context;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {

	public interface OnInitializedListener {
	}

	public YouTubeThumbnailView(Context context) {
		super(context);
	}

	public void initialize(String developerKey, OnInitializedListener listener) {
	}
}
