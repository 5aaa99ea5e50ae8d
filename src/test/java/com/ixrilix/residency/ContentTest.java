/*
 * Exercises the content library under Robolectric, signed in to the test portal: tests open
 * MainActivity, click home buttons and list rows, then poll with TestPortal.waitFor while the
 * fragment in fragment_container loads lists and items. Most helpers find the current fragment's
 * view through shown, which idles the main looper first, and read list rows by inflating each
 * row's caret text. Media is driven through shadows: ShadowMediaPlayer gets durations before a
 * player opens, looper time moves with idleFor, and analytics are checked by draining the
 * started-service queue for the last AnalyticsIntentService intent.
 */
package com.ixrilix.residency;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixlato.api.content.ui.DhContentActivityGestureImageView;
import com.ixlato.api.content.ui.DhContentVideoActivity;
import com.ixlato.api.content.ui.DhContentYoutubeActivity;
import com.ixlato.api.content.widget.DhContentView;
import com.ixlato.api.content.widget.DhContentWidgetAudioPlayer;
import com.ixrilix.residency.bookmark.BookmarkQueries;
import com.ixrilix.residency.sync.DownloadContentIntentService;
import com.ixrilix.residency.ui.ActivityContent;
import com.ixrilix.residency.ui.BaseActivity;
import com.ixrilix.residency.ui.MainActivity;
import com.ixrilix.residency.utils.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The content library: a service line from its home button, search, an item with HTML, image,
 * video, YouTube, audio and PDF, bookmarks, offline content.json, the app link and the content analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    private Context mContext;
    /**
     * Base URL of the portal's content media; the expected image, video, audio and PDF urls are
     * built on it.
     */
    private String mMedia;

    @Before
    public void setUp() throws Exception {
        // prefs is a static field and so outlives a single test; it is cleared before signIn
        // writes this test's session.
        PreferenceUtils.prefs = null;
        mContext = RuntimeEnvironment.getApplication();
        mMedia = TestPortal.server().url() + "media/content/";
        // Signs in before any screen is built, so the content requests the tests trigger carry the
        // session.
        TestPortal.signIn(mContext, "jane@example.com", "resident1");
    }

    @Test
    public void homeButtonsBrowseServiceLinesTopicsAndItems() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The four arrays run in parallel: button i opens the service line titled titles[i], whose
        // first row is firstRows[i].
        int[] buttons = {R.id.home_btn_quick_guide, R.id.home_btn_nicu_cards, R.id.home_btn_my_schedule,
                R.id.home_btn_well_baby_handbook};
        String[] titles = {"Quick Guide", "NICU Cards", "My schedule", "Well Baby Handbook"};
        String[] firstRows = {"Respiratory", "Neonatal Resuscitation", "Block Schedule", "Newborn Care"};
        for (int i = 0; i < buttons.length; i++) {
            if (i > 0) {
                // After the first pass, back returns to home before the next button is looked up;
                // shown idles so that screen is attached.
                main.onBackPressed();
            }
            shown(main).findViewById(buttons[i]).performClick();
            ListView list = waitForList(main);
            assertEquals(titles[i], subtitle(main));
            assertEquals(firstRows[i], rows(list).get(0));
        }
        // The loop ends on the Well Baby Handbook, the last button.
        ListView handbook = waitForList(main);
        assertEquals(Arrays.asList("Newborn Care", "Well Visits", "Immunization Schedule"), rows(handbook));

        click(handbook, "Newborn Care");
        // A topic opens its item list with another request, hence the wait for Jaundice and
        // Feeding.
        TestPortal.waitFor(() -> rows(list(main)).equals(Arrays.asList("Jaundice", "Feeding")));
        assertEquals("Newborn Care", subtitle(main));

        click(list(main), "Jaundice");
        TestPortal.waitFor(() -> "Newborn Jaundice".equals(subtitle(main)));
        assertTrue(html(main).contains("hour-specific chart"));
        // Opening an item sends a contentView analytics event with the item's id, 3011, as its
        // data.
        assertAnalytics("contentView", "3011");
    }

    @Test
    public void searchFindsWithinTheServiceLineAndClearingRestoresTheList() throws Exception {
        MainActivity main = handbook();
        EditText search = shown(main).findViewById(R.id.search_field);

        search.setText("feed");
        // Search asks the portal, restricted to the open service line.
        TestPortal.waitFor(() -> rows(list(main)).equals(Arrays.asList("Feeding")));
        // "Bronchiolitis" is in another service line
        search.setText("bronch");
        TestPortal.waitFor(() -> rows(list(main)).isEmpty());
        // An empty term brings back the service line's own list synchronously, with no wait.
        search.setText("");
        assertEquals(Arrays.asList("Newborn Care", "Well Visits", "Immunization Schedule"), rows(list(main)));

        search.setText("well");
        TestPortal.waitFor(() -> rows(list(main)).equals(Arrays.asList("Well Visits")));
        // A search result that is a topic opens its items, as an unfiltered row does.
        click(list(main), "Well Visits");
        TestPortal.waitFor(() -> rows(list(main)).equals(Arrays.asList("Two-Month Visit")));
    }

    @Test
    public void imageOpensFullScreen() throws Exception {
        MainActivity main = item("Newborn Care", "Jaundice");
        View image = shown(main).findViewById(com.ixlato.api.content.R.id.dh_content_image_image_view);
        View loading = shown(main).findViewById(com.ixlato.api.content.R.id.dh_content_image_loading);
        // Picasso loads it from the media host (its dispatcher batches for 200 ms of the clock); only then does a
        // tap open it
        TestPortal.waitFor(() -> idleFor(50) && loading.getVisibility() == View.GONE);
        image.performClick();
        // The tap sends photo_clicked with the item id as JSON data.
        assertAnalytics("photo_clicked", "{\"content_id\":3011}");
        Intent intent = nextActivity(main, DhContentActivityGestureImageView.class);
        assertEquals(mMedia + "bilirubin_chart.png", intent.getStringExtra("url"));

        // The full-screen activity downloads the same url again and hides its own loading view
        // once it arrives.
        DhContentActivityGestureImageView full = Robolectric.buildActivity(DhContentActivityGestureImageView.class,
                intent).setup().get();
        View fullLoading = full.findViewById(com.ixlato.api.content.R.id.dh_content_gesture_loading);
        TestPortal.waitFor(() -> idleFor(50) && fullLoading.getVisibility() == View.GONE);
    }

    @Test
    public void videoPlaysInTheVideoActivityAndReportsItsViewing() throws Exception {
        MainActivity main = item("Well Visits", "Two-Month Visit");
        View widget = shown(main).findViewById(com.ixlato.api.content.R.id.dh_content_video_view);
        assertEquals(View.VISIBLE, widget.getVisibility());
        widget.performClick();
        Intent intent = nextActivity(main, DhContentVideoActivity.class);
        assertEquals(mMedia + "two_month_visit.mp4", intent.getStringExtra("url"));

        ActivityController<DhContentVideoActivity> video = Robolectric.buildActivity(DhContentVideoActivity.class,
                intent).setup();
        VideoView view = video.get().findViewById(com.ixlato.api.content.R.id.video);
        // The VideoView is given the media url directly rather than a downloaded file.
        assertEquals(mMedia + "two_month_visit.mp4", shadowOf(view).getVideoURIString());
        video.pause().stop();
        // The video never plays under the shadow, so the viewing reported on stop has a duration
        // of 0.
        assertAnalytics("video_viewed", "{\"content_id\":3021,\"duration\":0}");
    }

    @Test
    public void youtubeVideoPlaysInTheYoutubePlayer() throws Exception {
        MainActivity main = handbook();
        // Immunization Schedule is an item at the service line's top level, so clicking it opens
        // content at once; the wait covers the subtitle and the loading view.
        click(list(main), "Immunization Schedule");
        TestPortal.waitFor(() -> "Immunization Schedule".equals(subtitle(main))
                && shown(main).findViewById(R.id.loading).getVisibility() == View.GONE);
        shown(main).findViewById(com.ixlato.api.content.R.id.dh_content_video_view).performClick();
        Intent intent = nextActivity(main, DhContentYoutubeActivity.class);
        // The started intent carries only the video id taken from the item's YouTube url.
        assertEquals("M7lc1UVf-VE", intent.getStringExtra("youtube_video_id"));

        DhContentYoutubeActivity youtube = Robolectric.buildActivity(DhContentYoutubeActivity.class, intent).setup().get();
        // text() follows first children down to a TextView, so this reads the player view's first
        // text.
        assertEquals("YouTube video M7lc1UVf-VE", text(youtube.findViewById(com.ixlato.api.content.R.id.dh_content_youtube_view)));
    }

    @Test
    public void podcastPlaysPausesAndSeeks() throws Exception {
        // ShadowMediaPlayer needs media info for a data source before a player is given it; 65000
        // ms is what gives the 1:05 total below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mMedia + "feeding_podcast.wav"),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        MainActivity main = item("Newborn Care", "Feeding");
        View screen = shown(main);
        View player = screen.findViewById(com.ixlato.api.content.R.id.dh_content_media_player_layout_player);
        TestPortal.waitFor(() -> player.getVisibility() == View.VISIBLE);
        TextView total = screen.findViewById(com.ixlato.api.content.R.id.dh_content_media_player_text_duration_total);
        TextView current = screen.findViewById(com.ixlato.api.content.R.id.dh_content_media_player_text_duration_current);
        // 200 ms of looper time lets the player prepare and post its duration.
        idleFor(200);
        assertEquals("1:05", total.getText().toString());

        Button play = screen.findViewById(com.ixlato.api.content.R.id.dh_content_media_player_btn_play);
        // Play for 2500 ms shows 0:02, whole seconds rounded down; the second click pauses, so
        // another 2500 ms leaves it at 0:02.
        play.performClick();
        idleFor(2500);
        assertEquals("0:02", current.getText().toString());
        play.performClick();
        idleFor(2500);
        assertEquals("0:02", current.getText().toString());

        View forward = screen.findViewById(com.ixlato.api.content.R.id.dh_content_media_player_btn_forward);
        View backward = screen.findViewById(com.ixlato.api.content.R.id.dh_content_media_player_btn_backward);
        // Each forward press adds 10 s: 0:02 becomes 0:12; two backward presses go 12 → 2 → 0,
        // held at zero rather than going negative.
        press(forward);
        assertEquals("0:12", position(current));
        press(backward);
        press(backward);
        assertEquals("0:00", position(current));

        // the seek bar seeks on release, in whole seconds of its percentage: 50 % of 65 s
        SeekBar bar = screen.findViewById(com.ixlato.api.content.R.id.dh_content_media_player_progress);
        // 50 % of 65 s is 32.5 s, shown as 0:32.
        release(bar, 50);
        assertEquals("0:32", position(current));
        // At 100 % the position is already 65 s, so the forward press stays at 1:05, held at the
        // end.
        release(bar, 100);
        press(forward);
        assertEquals("1:05", position(current));

        // leaving the item reports the position listened to
        main.onBackPressed();
        // The 65 reported is in seconds, where the seek bar and forward press left the player.
        assertAnalytics("audio_viewed", "{\"content_id\":3012,\"duration\":65}");
    }

    @Test
    public void pdfOpensInTheBrowserOrDownloadsAndOpensLocally() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shown(main).findViewById(R.id.home_btn_my_schedule).performClick();
        click(waitForList(main), "Block Schedule");
        TestPortal.waitFor(() -> "Block Schedule 2024-2025".equals(subtitle(main)));
        View pdf = shown(main).findViewById(com.ixlato.api.content.R.id.dh_content_widget_btn_pdf_btn);

        // The PDF button first sends pdf_clicked, then asks how to open the file.
        pdf.performClick();
        assertAnalytics("pdf_clicked", "{\"content_id\":1221}");
        // The negative button opens the remote PDF url in the browser with ACTION_VIEW.
        dialogButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(mMedia + "block_schedule.pdf"), browser.getData());

        pdf.performClick();
        // The positive button downloads in the background, hence the wait for a started activity
        // before reading it.
        dialogButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        TestPortal.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        // The downloaded file is shared through the app's FileProvider under pdf/ in the cache
        // directory, typed application/pdf.
        assertEquals(Uri.parse("content://com.ixrilix.residency.fileprovider/pdf/block_schedule.pdf"), viewer.getData());
        File file = new File(main.getCacheDir(), "pdf/block_schedule.pdf");
        // The saved bytes begin with the PDF header, so the file holds the document rather than an
        // error page.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "US-ASCII").startsWith("%PDF"));
    }

    @Test
    public void bookmarkAnItemThenOpenAndRemoveItFromTheBookmarks() throws Exception {
        MainActivity main = item("Newborn Care", "Jaundice");
        View button = shown(main).findViewById(R.id.btn_bookmark);
        // The button toggles: the first click bookmarks, the second removes it (the "deleted"
        // toast), the third bookmarks again; BookmarkQueries keys the state by content id 3011.
        button.performClick();
        button.performClick();
        assertEquals("Jaundice deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(BookmarkQueries.isBookmarked(3011));
        button.performClick();
        assertEquals("Jaundice bookmarked", ShadowToast.getTextOfLatestToast());
        assertTrue(BookmarkQueries.isBookmarked(3011));

        main.onBackPressed();
        TestPortal.waitFor(() -> list(main) != null);
        // Back on the topic list, the bookmark button there opens the bookmark list instead of
        // toggling.
        shown(main).findViewById(R.id.btn_bookmark).performClick();
        TestPortal.waitFor(() -> shown(main).findViewById(R.id.bookmark_list) != null);
        ListView bookmarks = shown(main).findViewById(R.id.bookmark_list);
        assertEquals(Arrays.asList("Jaundice"), rows(bookmarks));
        click(bookmarks, "Jaundice");
        TestPortal.waitFor(() -> "Newborn Jaundice".equals(subtitle(main)));

        main.onBackPressed();
        TestPortal.waitFor(() -> shown(main).findViewById(R.id.bookmark_list) != null);
        ListView again = shown(main).findViewById(R.id.bookmark_list);
        // The long click is called through the listener with an inflated row, since the list is
        // never laid out; idle then commits the confirmation DialogFragment tagged "alertDialog".
        again.getOnItemLongClickListener().onItemLongClick(again, again.getAdapter().getView(0, null, again), 0, 0);
        idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("alertDialog");
        dialogButton(dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming removes the row from the list already shown, with no reload, and from the
        // stored bookmarks.
        assertTrue(rows(again).isEmpty());
        assertFalse(BookmarkQueries.isBookmarked(3011));
    }

    @Test
    public void downloadedContentJsonServesListsAndItemsOffline() throws Exception {
        // as on a device, the download blocks the IntentService's worker thread while Ion answers on the main
        // looper; Ion goes on only while the system lists the service as running
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // The service is listed as running so that, as the comment above says, Ion keeps serving
        // the download.
        running.service = new ComponentName(mContext, DownloadContentIntentService.class);
        shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // startCommand hands the intent to the IntentService, whose worker thread writes
        // content.json; the test polls until the file is non-empty.
        Robolectric.buildService(DownloadContentIntentService.class, new Intent()).create().startCommand(0, 1);
        File json = new File(mContext.getFilesDir(), "content.json");
        TestPortal.waitFor(() -> json.length() > 0);
        JSONObject file = new JSONObject(new String(Files.readAllBytes(json.toPath()), "UTF-8"));
        // content.json is keyed by API path; the handbook's category list sits under
        // content_api/categories/3.
        assertEquals("Newborn Care", file.getJSONObject("content_api/categories/3").getJSONArray("list")
                .getJSONObject(0).getString("name"));

        offline();
        // With no network, the handbook's lists and items come from content.json, and the search
        // field is hidden.
        MainActivity main = handbook();
        assertEquals(View.GONE, shown(main).findViewById(R.id.search_field).getVisibility());
        click(list(main), "Newborn Care");
        TestPortal.waitFor(() -> rows(list(main)).equals(Arrays.asList("Jaundice", "Feeding")));
        click(list(main), "Jaundice");
        TestPortal.waitFor(() -> "Newborn Jaundice".equals(subtitle(main)));
        assertTrue(html(main).contains("hour-specific chart"));
    }

    @Test
    public void appLinkOpensAnItemOrACategory() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("residency://content/3011"));
        assertEquals(ActivityContent.class.getName(),
                mContext.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ActivityContent item = Robolectric.buildActivity(ActivityContent.class, link).setup().get();
        // content/3011 opens the Jaundice item; category/712 opens a category list of one row.
        TestPortal.waitFor(() -> "Newborn Jaundice".equals(subtitle(item)));

        ActivityContent category = Robolectric.buildActivity(ActivityContent.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("residency://category/712"))).setup().get();
        TestPortal.waitFor(() -> list(category) != null && rows(list(category)).equals(Arrays.asList("Conventional Ventilation")));
    }

    // ---- rules and error paths

    @Test
    public void appLinksThatNameNothingCloseTheActivity() {
        // A non-numeric id, a negative id, an unknown kind and another scheme each make the
        // activity finish in setup.
        for (String link : new String[] {"residency://content/abc", "residency://content/-3", "residency://glossary/3",
                "other://content/3"}) {
            ActivityContent a = Robolectric.buildActivity(ActivityContent.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
            assertTrue(link, a.isFinishing());
        }
    }

    @Test
    public void unknownItemHidesTheLoadingPageAndShowsNothing() throws Exception {
        ActivityContent a = Robolectric.buildActivity(ActivityContent.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("residency://content/9999"))).setup().get();
        View loading = shown(a).findViewById(R.id.loading);
        // An id the portal does not know ends with the loading view hidden and no HTML ever loaded
        // into the web view.
        TestPortal.waitFor(() -> loading.getVisibility() == View.GONE);
        assertNull(shadowOf(((DhContentView) shown(a).findViewById(R.id.content_view)).getWebView())
                .getLastLoadDataWithBaseURL());
        // with no content loaded the bookmark button does nothing
        shown(a).findViewById(R.id.btn_bookmark).performClick();
        // No toast means the button did nothing.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineWithoutContentJsonShowsAnEmptyListAndSaysSo() throws Exception {
        // Deleting content.json first rules out a file left by an earlier test.
        new File(mContext.getFilesDir(), "content.json").delete();
        offline();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shown(main).findViewById(R.id.home_btn_well_baby_handbook).performClick();
        // The sleep is real time, for work off the main thread; idle then runs what it posted.
        Thread.sleep(200);
        idle();
        assertTrue(rows(list(main)).isEmpty());
        assertEquals(View.GONE, shown(main).findViewById(R.id.loading).getVisibility());
        assertEquals("This content is not saved for offline use.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoRestoredAfterItStoppedResumesWhereItWas() {
        Intent intent = new Intent(mContext, DhContentVideoActivity.class).putExtra("url", mMedia + "two_month_visit.mp4");
        ActivityController<DhContentVideoActivity> video = Robolectric.buildActivity(DhContentVideoActivity.class,
                intent).setup();
        VideoView view = video.get().findViewById(com.ixlato.api.content.R.id.video);
        // 42000 ms is recorded before the stop.
        view.seekTo(42000);
        video.pause().stop();
        // a stopped VideoView has released its player with its surface: it reports 0
        view.seekTo(0);
        Bundle state = new Bundle();
        // The saved state must hold the 42000 from before the stop, not the 0 read after it.
        video.saveInstanceState(state);

        DhContentVideoActivity restored = Robolectric.buildActivity(DhContentVideoActivity.class, intent).setup(state).get();
        VideoView again = restored.findViewById(com.ixlato.api.content.R.id.video);
        // The prepared callback is fired by hand with a null player; the restored view then seeks
        // back to 42000.
        shadowOf(again).getOnPreparedListener().onPrepared(null);
        assertEquals(42000, again.getCurrentPosition());
    }

    @Test
    public void scrollToBottomShowsTheEndOfContentManyScreensTall() {
        DhContentView view = new DhContentView(mContext);
        // A 1000 px child in a 300 px viewport gives a bottom scroll of 1000 - 300 = 700.
        view.getChildAt(0).setMinimumHeight(1000);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        view.scrollToBottom();
        assertEquals(view.getChildAt(0).getHeight() - 300, view.getScrollY());
    }

    @Test
    public void heldSeekButtonStopsWhenItsTouchIsCancelled() {
        String url = mMedia + "feeding_podcast.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(65000, 0));
        DhContentWidgetAudioPlayer player = new DhContentWidgetAudioPlayer(mContext);
        player.setAudioPlayerSource(url);
        idle();
        View forward = player.findViewById(com.ixlato.api.content.R.id.dh_content_media_player_btn_forward);
        long now = SystemClock.uptimeMillis();
        forward.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // a scrolling parent that takes the gesture over cancels the touch
        forward.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        // The cancel must stop the held repeat: 1500 ms later only the single 10 s step from the
        // press shows, 0:10.
        idleFor(1500);
        assertEquals("0:10", position(player.findViewById(
                com.ixlato.api.content.R.id.dh_content_media_player_text_duration_current)));
    }

    @Test
    public void fullScreenImageIsFittedOnceItArrives() throws Exception {
        Intent intent = new Intent(mContext, DhContentActivityGestureImageView.class)
                .putExtra("url", mMedia + "bilirubin_chart.png");
        DhContentActivityGestureImageView full = Robolectric.buildActivity(DhContentActivityGestureImageView.class,
                intent).setup().get();
        View loading = full.findViewById(com.ixlato.api.content.R.id.dh_content_gesture_loading);
        TestPortal.waitFor(() -> idleFor(50) && loading.getVisibility() == View.GONE);
        ImageView image = full.findViewById(com.ixlato.api.content.R.id.dh_content_gesture_image_view_image_view);
        // the 320 x 200 chart is centred in the view, as the attacher's fit-centre base matrix puts it
        RectF shown = new RectF(0, 0, 320, 200);
        // Maps the image's bounds through the matrix to find where it is drawn in the view.
        image.getImageMatrix().mapRect(shown);
        // Within one pixel of the view's vertical centre.
        assertEquals(image.getHeight() / 2f, shown.centerY(), 1f);
    }

    @Test
    public void embedLinkWithQueryParametersGivesTheBareVideoId() {
        // The query string after the id is dropped.
        assertEquals("abc", DhContentYoutubeActivity.extractYoutubeId("https://www.youtube.com/embed/abc?rel=0&start=5"));
    }

    /** Watch urls and youtu.be links are tried through the screens; embed urls here, and an embed path elsewhere. */
    @Test
    public void onlyYoutubeUrlsGoToTheYoutubePlayer() {
        assertEquals("abc", DhContentYoutubeActivity.extractYoutubeId("https://www.youtube.com/embed/abc"));
        // A non-YouTube url yields an empty id even though its query contains "embed/".
        assertEquals("", DhContentYoutubeActivity.extractYoutubeId("https://player.vimeo.com/video/1?embed/2"));
    }

    // ---- helpers

    private MainActivity handbook() throws Exception {
        // Opens the handbook from a fresh main screen and waits for its first rows.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shown(main).findViewById(R.id.home_btn_well_baby_handbook).performClick();
        TestPortal.waitFor(() -> list(main) != null && !rows(list(main)).isEmpty());
        return main;
    }

    private MainActivity item(String topic, String item) throws Exception {
        MainActivity main = handbook();
        click(list(main), topic);
        TestPortal.waitFor(() -> rows(list(main)).contains(item));
        click(list(main), item);
        // The item is ready once its content view exists and the loading view is hidden.
        TestPortal.waitFor(() -> shown(main).findViewById(R.id.content_view) != null
                && shown(main).findViewById(R.id.loading).getVisibility() == View.GONE);
        return main;
    }

    private void offline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static View shown(BaseActivity activity) {
        // Idling first commits pending transactions, so the fragment found is the one showing; its
        // view is null-dereferenced later if no fragment is attached.
        idle();
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return f.getView();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static ListView list(BaseActivity activity) {
        // Service lines, topics, bookmarks-free lists and category links all show under
        // quick_guide_list.
        return shown(activity).findViewById(R.id.quick_guide_list);
    }

    private static ListView waitForList(BaseActivity activity) throws Exception {
        TestPortal.waitFor(() -> list(activity) != null && !rows(list(activity)).isEmpty());
        return list(activity);
    }

    private static String subtitle(BaseActivity activity) {
        TextView subtitle = shown(activity).findViewById(R.id.subtitle);
        // Returns null when no subtitle view is shown, so waits compare it from the literal side.
        return subtitle == null ? null : subtitle.getText().toString();
    }

    private static String html(BaseActivity activity) {
        DhContentView view = shown(activity).findViewById(R.id.content_view);
        // The data of the last loadDataWithBaseURL call; this fails if nothing was loaded.
        return shadowOf(view.getWebView()).getLastLoadDataWithBaseURL().data;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated afresh from a null convertView, so this works on lists never
            // laid out.
            rows.add(text(list.getAdapter().getView(i, null, list).findViewById(R.id.item_single_text_with_caret_text)));
        }
        return rows;
    }

    private static void click(ListView list, String row) {
        // A row that is absent gives -1, and the getView call below then fails.
        int pos = rows(list).indexOf(row);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        idle();
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // Non-text views are assumed to be ViewGroups; the first child is followed down until a
        // TextView appears.
        return text(((android.view.ViewGroup) view).getChildAt(0));
    }

    private static void press(View button) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same instant make a tap, not a hold.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    private static boolean idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Always true, so it can be chained inside waitFor conditions.
        return true;
    }

    private static String position(TextView current) {
        // The player updates its position text on a timer, so 200 ms passes before reading it.
        idleFor(200);
        return current.getText().toString();
    }

    private static void release(SeekBar bar, int progress) {
        // setProgress alone does not end tracking; the listener's onStopTrackingTouch is what
        // seeks.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    private static void dialogButton(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    private static Intent nextActivity(BaseActivity activity, Class<?> type) {
        // Takes the next started activity off the queue and checks its class before returning it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The last AnalyticsIntentService start, after the broadcast receivers ran, is this event with this data. */
    private static void assertAnalytics(String event, String data) {
        idle();
        Intent last = null;
        // Every started service is drained, so a later call sees only services started since; the
        // last AnalyticsIntentService start wins.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (AnalyticsIntentService.class.getName().equals(i.getComponent().getClassName())) {
                last = i;
            }
        }
        // Fails on a null intent if no analytics start was found.
        assertEquals(event, last.getStringExtra(AnalyticsIntentService.EXTRA_EVENT));
        assertEquals(data, last.getStringExtra(AnalyticsIntentService.EXTRA_DATA));
    }
}
