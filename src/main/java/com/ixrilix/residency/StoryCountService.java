/*
 * Runs on the IntentService worker thread. It reads the stored timestamp and makes a blocking,
 * authorised request for the stories after it. On a successful answer it updates the stored count
 * and timestamp, then posts the new count to the bus from the main thread. Without a stored auth
 * token it returns at once.
 */
package com.ixrilix.residency;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.otto.BusProvider;
import com.ixrilix.residency.utils.PreferenceUtils;

/**
 * Counts the stories dated after the last check (GET stories/{timestamp}), adds them to the stored
 * unread count, keeps the newest story date as the next timestamp and posts the new count on the bus.
 */
public class StoryCountService extends IntentService {

	public static final String TAG = "StoryCountService";

	public StoryCountService() {
		super(TAG);
	}

	public static void launchService(Context context) {
		context.startService(new Intent(context, StoryCountService.class));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (TextUtils.isEmpty(PreferenceUtils.getAuthToken(this))) {
			return;
		}
		long timestamp = PreferenceUtils.getStoryTimestamp(this);
		String url = MessagingApi.constructStoriesWithTimestampUrl(timestamp);
		try {
			JsonObject result = MessagingApi.addAuthHeader(this, Ion.with(getApplicationContext()).load(url)).asJsonObject().get();
			JsonArray stories = result.getAsJsonArray("stories");
			if (result.get("success").getAsBoolean() && stories != null) {
				// The stored count grows by the number returned: 3 unread plus 2 new stories gives
				// 5.
				final int count = PreferenceUtils.getStoryCount(this) + stories.size();
				PreferenceUtils.setStoryCount(this, count);
				for (JsonElement story : stories) {
					// Keeps the largest date seen: with a stored 1000 and dates 1200 and 1100, the
					// next request uses 1200.
					timestamp = Math.max(timestamp, story.getAsJsonObject().get("date").getAsLong());
				}
				PreferenceUtils.setStoryTimestamp(this, timestamp);
				// The bus post is moved to the main thread because onHandleIntent runs on a worker
				// thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						BusProvider.post(new StoryCountAlteredEvent(count));
					}
				});
			}
		} catch (Exception e) {
			// Any failure, from the request, the parse or a missing field, is logged with the url
			// and is not retried.
			Log.e(TAG, "Could not count the new stories. Url: " + url, e);
		}
	}
}
