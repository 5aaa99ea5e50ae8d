/*
 * Tests the news screens against TestPortal with a signed-in account. homeList starts the app
 * through the splash screen and MainActivity and waits for the four stories. Detail tests tap a
 * row, take the intent it started from the application shadow, build ActivityNewsInfoDetail from
 * it and read the views of the fragment in fragment_container. Bookmark checks read the server's
 * story_bookmarks data. The last three tests point the base URL at a local HttpServer that answers
 * 503 or never answers, then check that the screens recover.
 */
package com.ixrilix.residency;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonArray;
import com.ixrilix.residency.model.Story;
import com.ixrilix.residency.ui.ActivityNewsInfo;
import com.ixrilix.residency.ui.ActivityNewsInfoDetail;
import com.ixrilix.residency.ui.MainActivity;
import com.ixrilix.residency.ui.SplashActivity;
import com.ixrilix.residency.ui.VideoViewActivity;
import com.ixrilix.residency.ui.YoutubeVideoView;
import com.ixrilix.residency.widget.SlidingUpPanelLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * News: the home news panel's stories and bookmarks, a story's detail with its bookmark button and video,
 * and the same screens in ActivityNewsInfo / ActivityNewsInfoDetail.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Kept as a controller so tests can pause and resume the main screen; only set once homeList
     * runs.
     */
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() throws Exception {
        ShellTest.reset();
        TestPortal.restart();
        // Every test begins signed in, so story and bookmark requests carry that account.
        TestPortal.signIn(RuntimeEnvironment.getApplication(), "jane@example.com", "resident1");
    }

    private ListView homeList() throws Exception {
        // The splash screen runs first, as on a real start, before MainActivity is built.
        ShellTest.startApp(Robolectric.buildActivity(SplashActivity.class));
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = mMain.get().findViewById(R.id.news_info_list);
        // The news list loads asynchronously; the portal's data has four stories.
        TestPortal.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        return list;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a Story, so the titles come back in list order.
            titles.add(((Story) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** Taps a row and returns the detail activity it starts, started. */
    private static ActivityNewsInfoDetail open(ListView list, int pos) throws Exception {
        // A row inflated with no convertView is passed to performItemClick, whose listener starts
        // the detail screen.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        // The start is recorded on the application's shadow, so the intent is taken from there and
        // built by hand.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityNewsInfoDetail.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityNewsInfoDetail.class, intent).setup().get();
    }

    private static View detail(ActivityNewsInfoDetail activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The detail screen shows its story in the fragment held in fragment_container; its view
        // is that fragment's root.
        return f.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static JsonArray bookmarks() throws Exception {
        // Bookmarked story ids are kept under the key "2" of story_bookmarks.
        return TestPortal.server().data.getAsJsonObject("story_bookmarks").getAsJsonArray("2");
    }

    @Test
    public void homePanelListsStoriesAndBookmarks() throws Exception {
        ListView list = homeList();
        assertEquals(List.of("Welcome to the new academic year", "Resident wellness picnic",
                "Board review sessions announced", "Simulation lab open house"), titles(list));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Riverside Park shelter 2", text(row, R.id.item_news_info_text_location));
        assertEquals("12:00 PM", text(row, R.id.item_news_info_text_time));
        ImageView icon = row.findViewById(R.id.item_news_info_img_type);
        // Row 1 is an event story, so its type icon comes from the event drawable.
        assertEquals(R.drawable.ic_story_event, shadowOf(icon.getDrawable()).getCreatedFromResId());

        mMain.get().findViewById(R.id.news_info_btn_bookmarks).performClick();
        // The bookmarks button filters the list to the one bookmarked story and stays selected.
        TestPortal.waitFor(() -> titles(list).equals(List.of("Board review sessions announced")));
        assertTrue(mMain.get().findViewById(R.id.news_info_btn_bookmarks).isSelected());
    }

    @Test
    public void detailShowsTheStoryAndItsBookmarkButtonAddsAndRemovesItAndTheListFollows() throws Exception {
        ListView list = homeList();
        ActivityNewsInfoDetail detail = open(list, 0);
        View v = detail(detail);
        assertEquals("Welcome to the new academic year", text(v, R.id.subtitle));
        assertEquals("Speaker: Dr. Ana Ruiz", text(v, R.id.news_info_text_speaker));
        assertEquals("Location: Residency office", text(v, R.id.news_info_text_location));
        assertEquals("News", text(v, R.id.news_info_text_type));
        // Story 0 has no video, so the thumbnail area is hidden.
        assertFalse(v.findViewById(R.id.news_info_thubnail_layout).isShown());

        v.findViewById(R.id.subtitle_btn).performClick();
        TestPortal.waitFor(() -> "Welcome to the new academic year bookmarked".equals(ShadowToast.getTextOfLatestToast()));
        // The bookmarked story's id is added after the existing one.
        assertEquals("[3,1]", bookmarks().toString());

        // back on the home panel, its bookmarks follow the change
        mMain.pause().resume();
        mMain.get().findViewById(R.id.news_info_btn_bookmarks).performClick();
        // The home bookmarks now hold the original story and the newly added one.
        TestPortal.waitFor(() -> titles(list).size() == 2);
        // Switching back to news makes row 0 the first story again, so the next tap reopens it.
        mMain.get().findViewById(R.id.news_info_btn_news).performClick();
        detail = open(list, 0);
        detail(detail).findViewById(R.id.subtitle_btn).performClick();
        TestPortal.waitFor(() -> "Welcome to the new academic year removed from bookmarks".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[3]", bookmarks().toString());
    }

    @Test
    public void aBookmarkTheServerNoLongerHasFailsWithAToast() throws Exception {
        ListView list = homeList();
        mMain.get().findViewById(R.id.news_info_btn_bookmarks).performClick();
        TestPortal.waitFor(() -> titles(list).size() == 1);
        ActivityNewsInfoDetail detail = open(list, 0);
        // Removing the bookmark on the server first makes the button's change be refused.
        bookmarks().remove(0);
        detail(detail).findViewById(R.id.subtitle_btn).performClick();
        TestPortal.waitFor(() -> "The bookmark could not be changed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aStoryVideoOpensThePlayerAndAYoutubeVideoTheYoutubeScreen() throws Exception {
        ListView list = homeList();
        // Row 1's story has a video, so its thumbnail is shown and starts the player.
        View v = detail(open(list, 1));
        assertTrue(v.findViewById(R.id.news_info_thubnail_layout).isShown());
        v.findViewById(R.id.news_info_thumbnail).performClick();
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
        VideoViewActivity videoPlayer = Robolectric.buildActivity(VideoViewActivity.class, video).setup().get();
        // The player gets the story's video URL on the portal.
        assertEquals(TestPortal.server().url() + "media/content/picnic.mp4",
                shadowOf((VideoView) videoPlayer.findViewById(R.id.video)).getVideoURIString());

        // Row 3's story has a YouTube video, which opens the YouTube screen instead of the player.
        detail(open(list, 3)).findViewById(R.id.news_info_thumbnail).performClick();
        Intent youtube = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(YoutubeVideoView.class.getName(), youtube.getComponent().getClassName());
        YoutubeVideoView youtubePlayer = Robolectric.buildActivity(YoutubeVideoView.class, youtube).setup().get();
        assertEquals("YouTube video simlab01",
                ((TextView) ((ViewGroup) youtubePlayer.findViewById(R.id.dh_content_youtube_view)).getChildAt(0)).getText().toString());
    }

    @Test
    public void newsTitleInTheHomePanelCollapsesItAndKeepsMainRunning() throws Exception {
        homeList();
        SlidingUpPanelLayout panel = mMain.get().findViewById(R.id.home_sliding_panel);
        // The drawer handle expands the sliding panel.
        mMain.get().findViewById(R.id.home_sliding_drawer).performClick();
        assertTrue(panel.isExpanded());
        // The news title collapses the panel without finishing the main screen.
        mMain.get().findViewById(R.id.news_info_title).performClick();
        assertFalse(panel.isExpanded());
        assertFalse(mMain.get().isFinishing());
    }

    @Test
    public void newsActivityHostsTheListAndTheDetailActivityLoadsAStoryById() throws Exception {
        homeList();
        mMain.get().findViewById(R.id.home_sliding_drawer).performClick();
        // The intent recorded from the drawer handle's click starts ActivityNewsInfo.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityNewsInfo news = Robolectric.buildActivity(ActivityNewsInfo.class, open).setup().get();
        ListView list = news.findViewById(R.id.news_info_list);
        TestPortal.waitFor(() -> list.getAdapter().getCount() == 4);
        news.findViewById(R.id.news_info_title).performClick();
        // In ActivityNewsInfo the same title finishes the activity.
        assertTrue(news.isFinishing());

        // A detail opened with only a story_id extra fetches the story itself; the loading view
        // hides once it arrives.
        Intent byId = new Intent(RuntimeEnvironment.getApplication(), ActivityNewsInfoDetail.class).putExtra("story_id", 2);
        ActivityNewsInfoDetail detail = Robolectric.buildActivity(ActivityNewsInfoDetail.class, byId).setup().get();
        TestPortal.waitFor(() -> text(detail(detail), R.id.subtitle).equals("Resident wellness picnic"));
        assertFalse(detail(detail).findViewById(R.id.loading).isShown());
    }

    /** Points the app at a server that answers every request with a bare 503, or with nothing at all. */
    private static HttpServer unavailable(boolean answers) throws Exception {
        // Port 0 takes a free local port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // When answers is false the handler returns without responding, so requests stay
            // pending.
            if (answers) {
                // A response length of -1 sends the 503 with no body.
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            }
        });
        server.start();
        // The app's API base is pointed at this server through the residency.base_url property.
        System.setProperty("residency.base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api2/");
        return server;
    }

    @Test
    public void storiesThatFailOnAFreshStartEndTheSpinner() throws Exception {
        HttpServer down = unavailable(true);
        ActivityNewsInfo news = Robolectric.buildActivity(ActivityNewsInfo.class).setup().get();
        // The failed request must still hide the spinner.
        TestPortal.waitFor(() -> !news.findViewById(R.id.loading).isShown());
        down.stop(0);
    }

    @Test
    public void listsLeftBeforeTheyArriveAreAskedForAgainOnReturn() throws Exception {
        HttpServer stalled = unavailable(false);
        // The screen is left before its lists can arrive from the stalled server.
        ActivityController<ActivityNewsInfo> news = Robolectric.buildActivity(ActivityNewsInfo.class).setup().pause().stop();
        // The portal is brought back before the screen returns, so the repeated requests can be
        // answered.
        TestPortal.server();
        // Returning must ask for the lists again; both the news and the bookmark lists are then
        // checked.
        news.restart().resume();
        ListView list = news.get().findViewById(R.id.news_info_list);
        TestPortal.waitFor(() -> list.getAdapter().getCount() == 4);
        news.get().findViewById(R.id.news_info_btn_bookmarks).performClick();
        TestPortal.waitFor(() -> titles(list).equals(List.of("Board review sessions announced")));
        stalled.stop(0);
    }

    @Test
    public void aStoryOpenedByIdAndTurnedBeforeItArrivesIsStillFetched() throws Exception {
        HttpServer stalled = unavailable(false);
        Intent byId = new Intent(RuntimeEnvironment.getApplication(), ActivityNewsInfoDetail.class).putExtra("story_id", 2);
        ActivityController<ActivityNewsInfoDetail> detail = Robolectric.buildActivity(ActivityNewsInfoDetail.class, byId).setup();
        TestPortal.server();
        // Recreating the activity, as on a rotation, must fetch the story again even though the
        // first request never came back.
        detail.recreate();
        TestPortal.waitFor(() -> text(detail(detail.get()), R.id.subtitle).equals("Resident wellness picnic"));
        stalled.stop(0);
    }
}
