/*
 * Builds intents that carry an analytics event name, a string payload and a debug flag. On the
 * service's worker thread it writes the three extras of each received intent to the log at info
 * level. The int overload turns its value into a string first, so both builders give
 * onHandleIntent the same extra types.
 */
package com.ixrilix.residency;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the app's analytics events (an event name and its data) and logs them.
 */
public class AnalyticsIntentService extends IntentService {

	public static final String TAG = "AnalyticsIntentService";
	public static final String EXTRA_EVENT = "event";
	public static final String EXTRA_DATA = "data";
	public static final String EXTRA_DEBUG = "debug";

	public AnalyticsIntentService() {
		super(TAG);
	}

	public static Intent getLaunchServiceIntent(Context context, String event, int data, boolean debug) {
		return getLaunchServiceIntent(context, event, String.valueOf(data), debug);
	}

	public static Intent getLaunchServiceIntent(Context context, String event, String data, boolean debug) {
		Intent intent = new Intent(context, AnalyticsIntentService.class);
		intent.putExtra(EXTRA_EVENT, event);
		intent.putExtra(EXTRA_DATA, data);
		intent.putExtra(EXTRA_DEBUG, debug);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "Event: " + intent.getStringExtra(EXTRA_EVENT) + ", data: " + intent.getStringExtra(EXTRA_DATA)
				+ ", debug: " + intent.getBooleanExtra(EXTRA_DEBUG, false));
	}
}
