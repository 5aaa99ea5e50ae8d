package com.ixlato.api.content;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubeThumbnailView;

/**
 * General utility methods
 */
public class DhContentUtils {

    public static final long SYSTEM_UI_SHOW_DURATION = 3000;

    /**
     * Returns true if the currently running SDK is Gingerbread or greater.
     *
     * @return true if >= Gingerbread, false otherwise
     */
    public static boolean isGingerBreadOrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Returns true if the currently running SDK is Gingerbread Mr1 or greater.
     *
     * @return true if >= Gingerbread Mr1, false otherwise
     */
    public static boolean isGingerBreaMr1dOrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    /**
     * Returns true if the currently running SDK is Honeycomb or greater.
     *
     * @return true if >= Honeycomb, false otherwise
     */
    public static boolean isHoneycombOrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Returns true if the currently running SDK is Honeycomb MR1 or greater.
     *
     * @return true if >= Honeycomb MR1, false otherwise
     */
    public static boolean isHoneycombMr1OrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * Returns true if the currently running SDK is Honeycomb MR2 or greater.
     *
     * @return true if >= Honeycomb MR2, false otherwise
     */
    public static boolean isHoneycombMr2OrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;    }

    /**
     * Returns true if the currently running SDK is ICS or greater.
     *
     * @return true if >= ICS, false otherwise
     */
    public static boolean isIcsOrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Returns true if the currently running SDK is ICS Mr1 or greater.
     *
     * @return true if >= ICS Mr1, false otherwise
     */
    public static boolean isIcsMr1OrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * Returns true if the currently running SDK is JellyBean or greater.
     *
     * @return true if >= JellyBean, false otherwise
     */
    public static boolean isJellyBeanOrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Returns true if the currently running SDK is JellyBean Mr1 or greater.
     *
     * @return true if >= JellyBean Mr1, false otherwise
     */
    public static boolean isJellyBeanMr1OrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * True only when YouTube is installed and its API service reports SUCCESS. A toast explains a
     * missing app or a needed update; any other failure returns false without a message.
     */
    public static boolean canUseYoutube(Context context){
        if(YouTubeIntents.isYouTubeInstalled(context)){
            // check that the YouTube API service is usable on this device
            YouTubeInitializationResult initResult = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context);
            String toastMsg = null;
            if(initResult == YouTubeInitializationResult.SUCCESS){
                return true;
            } else if (initResult == YouTubeInitializationResult.CLIENT_LIBRARY_UPDATE_REQUIRED ||
                    initResult == YouTubeInitializationResult.SERVICE_VERSION_UPDATE_REQUIRED ){
                toastMsg = "You must update the YouTube Application in order to view videos.";
            }
            if(toastMsg != null){
                Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, "You must have the YouTube application installed to view these videos.", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Creates a {@link com.google.android.youtube.player.YouTubeThumbnailView} from the information given.
     *
     * @param context the caller context
     * @param onInitializedListener the listener notified when the thumbnail view is initialized
     * @return the new thumbnail view
     * @throws android.content.pm.PackageManager.NameNotFoundException
     */
    public static YouTubeThumbnailView createYoutubeThumbnailView(Context context, YouTubeThumbnailView.OnInitializedListener onInitializedListener) throws PackageManager.NameNotFoundException, NullPointerException{
        YouTubeThumbnailView youTubeThumbnailView = new YouTubeThumbnailView(context);
        // Throws NameNotFoundException if the package lookup fails, and NullPointerException when
        // the manifest declares no meta-data at all.
        youTubeThumbnailView.initialize(getApiKey(context), onInitializedListener);
        // 160 dp scaled to the screen, e.g. 480 px at 480 dpi.
        int height = (int) DhContentUtils.convertDpToPixel(160, context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // The 10 bottom margin is raw pixels, not scaled like the height.
        lp.setMargins(0, 0, 0, 10);
        youTubeThumbnailView.setLayoutParams(lp);
		return youTubeThumbnailView;
    }

    /**
     * Handles embed and watch links: ".../embed/abc123?rel=0" gives "abc123", and
     * "watch?v=abc123&t=5" gives "abc123". Input with neither marker, or an embed part not
     * followed by '/', returns an empty string.
     */
    public static final String parseYoutubeVideoId(String videoId) {
        String video = "";
        if(videoId.contains("embed")){
            String parts[] = videoId.split("embed");
            String next = parts[1];
            if(next != null && next.length() > 0 && next.charAt(0) == '/'){
                video = next.substring(1);
                int queryIndex = video.indexOf('?');
                if(queryIndex != -1){
                    video = video.substring(0, queryIndex);
                }
            }
        } else if(videoId.contains("v=")) {
            String parts[] = videoId.split("v=");
            String next = parts[1];
            int ampIndex = next.indexOf('&');
            if(ampIndex != -1){
                next = next.substring(0, ampIndex);
            }
            video = next;
        }
        return video;
    }

    /**
     * Magic method to convert dips to pixels.
     *
     * @param dp the value in dips
     * @param context the context used to read the display metrics
     * @return the value in pixels
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline where one dp equals one pixel, so 10 dp at 320 dpi gives 20 px.
        // The result is not rounded.
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public static final String GOOGLE_API_KEY = "google_api_key";
    public static final String GOOGLE_API_KEY_DEBUG = "google_api_key_debug";

    /**
     * this is the google api key found in the manifest or exception if not found
     * @param context the caller context
     * @return the api key from the application meta data
     * @throws android.content.pm.PackageManager.NameNotFoundException
     */
    public static String getApiKey(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        // Returns null when the meta-data exists but holds no google_api_key entry.
        return appInfo.metaData.getString(GOOGLE_API_KEY);
    }

    /**
     * hides the status bar and the navigation bar, and the action bar on older devices.
     *
     * @param inThisView the view whose system UI visibility is changed
     * @param activity the activity whose action bar is hidden, may be null
     */
    @SuppressLint("NewApi")
    public static void hideSystemUi(View inThisView, Activity activity) {
        // Set the sticky IMMERSIVE flag.
        // Set the content to appear under the system bars.
        // Hide the nav bar and status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Sticky immersive keeps the bars hidden again after the user swipes them in.
            inThisView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // In a more future approach deal with older JB generation devices and hide SystemUI manually
            inThisView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            // Before KitKat there is no immersive mode, so the action bar is hidden by hand; a
            // null activity skips this. Below Jelly Bean the method changes nothing.
            if(activity != null){
                ActionBar actionBar = activity.getActionBar();
                if(actionBar != null)actionBar.hide();
            }
        }
    }

    /**
     * Shows the system UI again.
     *
     * @param inThisView any view.
     * @param activity the activity whose action bar is shown, may be null
     */
    @SuppressLint("NewApi")
    public static void showSystemUI(View inThisView, Activity activity) {

        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Only the hide and fullscreen flags are dropped, which brings the bars back; the
            // layout flags stay as hideSystemUi set them.
            inThisView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            inThisView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            // Mirrors the Jelly Bean branch of hideSystemUi; below Jelly Bean this method changes
            // nothing.
            if(activity != null){
                ActionBar actionBar = activity.getActionBar();
                if(actionBar != null)actionBar.show();
            }
        }
    }

}
