/*
 * Forwards each content analytics event to the analytics service as a start intent.
 */
package com.ixrilix.residency.api;

import android.content.Context;

import com.ixlato.api.content.DhBaseContentAnalyticsReceiver;
import com.ixrilix.residency.AnalyticsIntentService;
import com.ixrilix.residency.NchApplication;

public class ContentAnalyticsReceiver extends DhBaseContentAnalyticsReceiver {

    @Override
    public void sendEvent(Context context, String eventName, String eventData) {
        // Passes the event name, its data and the application debug flag through the service's
        // launch intent.
        context.startService(AnalyticsIntentService.getLaunchServiceIntent(context, eventName, eventData, NchApplication.DEBUG));
    }
}
