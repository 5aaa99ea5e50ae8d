package com.ixlato.api.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * This is a base receiver to receive duet content analytics events and send them off to
 * a analytics provider.
 *
 * This is a very dumb receiver that just sends data on provided by the content sdk intent.
 */
public abstract class DhBaseContentAnalyticsReceiver extends BroadcastReceiver {

    public static final String TAG = "DhContentAnalyticsReceiver";

    /*
     * event names that should come in as extras of the intent
     */
    private static final String VIDEO_VIEWED = "video_viewed";
    private static final String AUDIO_VIEWED = "audio_viewed";
    private static final String PDF_CLICKED = "pdf_clicked";
    private static final String PHOTO_CLICKED = "photo_clicked";

    /**
     * The receiver reads only these two extras; a broadcast where either is missing or empty is
     * dropped.
     */
    private static final String DH_CONTENT_NAME = "dh_content_name";
    private static final String DH_CONTENT_ACTION = "dh_content_action";

    /**
     * Sends a video_viewed event. The action carries the calling app's package name, so only
     * receivers expecting that prefix accept it.
     */
    public static void sendVideoViewed(Context context, int duration, String contentId, String contentType) {
        Intent intent = new Intent();
        intent.setAction(context.getPackageName() + DhContentIntent.DH_CONTENT_ANALYTICS_INTENT);
        intent.putExtra(DH_CONTENT_NAME, VIDEO_VIEWED);
        intent.putExtra(DH_CONTENT_ACTION, buildActionJsonVideoAudio(duration, contentId, contentType));
        sendBroadcast(context, intent);
    }

    public static void sendAudioViewed(Context context, int duration, String contentId, String contentType) {
        Intent intent = new Intent();
        intent.setAction(context.getPackageName() + DhContentIntent.DH_CONTENT_ANALYTICS_INTENT);
        intent.putExtra(DH_CONTENT_NAME, AUDIO_VIEWED);
        intent.putExtra(DH_CONTENT_ACTION, buildActionJsonVideoAudio(duration, contentId, contentType));
        sendBroadcast(context, intent);
    }

    public static void sendPdfClicked(Context context, String contentId, String contentType) {
        Intent intent = new Intent();
        intent.setAction(context.getPackageName() + DhContentIntent.DH_CONTENT_ANALYTICS_INTENT);
        intent.putExtra(DH_CONTENT_NAME, PDF_CLICKED);
        intent.putExtra(DH_CONTENT_ACTION, buildActionJsonPhotoPdf(contentId, contentType));
        sendBroadcast(context, intent);
    }

    public static void sendPhotoClicked(Context context, String contentId, String contentType) {
        Intent intent = new Intent();
        intent.setAction(context.getPackageName() + DhContentIntent.DH_CONTENT_ANALYTICS_INTENT);
        intent.putExtra(DH_CONTENT_NAME, PHOTO_CLICKED);
        intent.putExtra(DH_CONTENT_ACTION, buildActionJsonPhotoPdf(contentId, contentType));
        sendBroadcast(context, intent);
    }


    /**
     * contentId goes in unquoted, so it must already be a JSON literal such as a number. With no
     * content type the duration is a bare number; with one it becomes a string: 42, 30, "video"
     * gives {"content_id":42,"duration":"30","content_type":"video"}.
     */
    private static String buildActionJsonVideoAudio(int duration, String contentId, String contentType){
        return TextUtils.isEmpty(contentType) ?
                "{\"content_id\":" + contentId + ",\"duration\":" + duration + "}"
                :"{\"content_id\":" + contentId + ",\"duration\":\"" + duration + "\",\"content_type\":\"" + contentType + "\"}";
    }

    /**
     * contentId follows the same unquoted rule; a null or empty contentType leaves the
     * content_type key out.
     */
    private static String buildActionJsonPhotoPdf(String contentId, String contentType){
        return TextUtils.isEmpty(contentType) ?
                "{\"content_id\":" + contentId + "}"
                : "{\"content_id\":" + contentId + ",\"content_type\":\"" + contentType + "\"}";
    }

    private static void sendBroadcast(Context context, Intent intent){
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the action built by the send methods for this app's package passes; any other
        // action is ignored.
        if(!TextUtils.equals(intent.getAction(), context.getPackageName() + DhContentIntent.DH_CONTENT_ANALYTICS_INTENT)) {
            return;
        }

        Bundle b = intent.getExtras();
        if(intent != null && b != null) {
            String contentName = b.getString(DH_CONTENT_NAME);
            String contentAction = b.getString(DH_CONTENT_ACTION);
            // Events lacking either the name or the JSON payload never reach sendEvent.
            if(!(TextUtils.isEmpty(contentName) || TextUtils.isEmpty(contentAction))){
                sendEvent(context, contentName, contentAction);
            }

        }
    }

    /**
     * This dumb receiver is full of if correct then don't care thinking.  What ever you do in here is up to you...
     * create a subclass and override this method
     *
     * @param context the receiving context
     * @param eventName the content event name
     * @param eventAction the event data as a JSON string
     */
    public abstract void sendEvent(Context context, String eventName, String eventAction);

}
