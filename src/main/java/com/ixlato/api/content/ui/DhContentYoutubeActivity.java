package com.ixlato.api.content.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.ixlato.api.content.DhBaseContentAnalyticsReceiver;
import com.ixlato.api.content.DhContentUtils;
import com.ixlato.api.content.R;

/**
 * Plays a YouTube video in the YouTube player. Extras: "youtube_video_id", "youtube_api_key",
 * and "content_id" / "content_type" for the viewed analytics sent when it stops.
 */
public class DhContentYoutubeActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    protected YouTubePlayer mPlayer;

    protected String mContentId;

    protected String mContentType;

    /**
     * The video id of a youtube.com or youtu.be url ("watch?v=", "embed/", youtu.be/{id}); an
     * empty string for any other url, which then plays in DhContentVideoActivity.
     */
    public static String extractYoutubeId(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return "";
        }
        if (host.equals("youtu.be")) {
            String id = uri.getLastPathSegment();
            return id == null ? "" : id;
        }
        if (host.equals("youtube.com") || host.endsWith(".youtube.com")) {
            return DhContentUtils.parseYoutubeVideoId(url);
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dh_content_activity_youtube_video_veiw);

        mContentId = getIntent().getStringExtra("content_id");
        mContentType = getIntent().getStringExtra("content_type");
        String apiKey = getIntent().getStringExtra("youtube_api_key");
        if (TextUtils.isEmpty(apiKey)) {
            apiKey = getString(R.string.dh_content_lib_youtube_api_key);
        }

        YouTubePlayerView playerView = (YouTubePlayerView) findViewById(R.id.dh_content_youtube_view);
        playerView.initialize(apiKey, this);
    }

    /**
     * The id of the video to play.
     */
    protected String getVideoId() {
        return getIntent().getStringExtra("youtube_video_id");
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        mPlayer = player;
        // A restored player goes on with the video it had.
        if (!wasRestored) {
            player.loadVideo(getVideoId());
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        Toast.makeText(this, "The YouTube player could not start: " + result, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mPlayer != null && !TextUtils.isEmpty(mContentId)) {
            DhBaseContentAnalyticsReceiver.sendVideoViewed(getApplicationContext(),
                    mPlayer.getCurrentTimeMillis() / 1000, mContentId, mContentType);
        }
    }
}
