package com.ixrilix.residency.ui;

import com.ixlato.api.content.ui.DhContentYoutubeActivity;

/**
 * Plays a news story's YouTube video, given as the whole url in the "youtube_video_url" extra.
 */
public class YoutubeVideoView extends DhContentYoutubeActivity {

	@Override
	protected String getVideoId() {
		return extractYoutubeId(getIntent().getStringExtra("youtube_video_url"));
	}
}
