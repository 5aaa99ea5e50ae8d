/*
 * Robolectric tests that drive the app's shell through its real activities against the shared
 * portal replacement from TestPortal. They cover start and sign-in, forced password change, the
 * main screen's drawers and buttons, the news badge, the profile, push registration and analytics.
 * The static helpers are also used by RotationsTest: reset() clears cached statics, account()
 * returns the server's live JSON for a user, startApp() and main() run the start path, and
 * startedServices() drains the queue of started services. Tests that change an account through
 * account() call TestPortal.restart() at the end, so later tests see the original data.
 */
package com.ixrilix.residency;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixrilix.residency.gcm.GcmUtils;
import com.ixrilix.residency.messaging.User;
import com.ixrilix.residency.model.Link;
import com.ixrilix.residency.sync.DownloadContentIntentService;
import com.ixrilix.residency.ui.ActivityGlossary;
import com.ixrilix.residency.ui.ActivityProfile;
import com.ixrilix.residency.ui.FragmentCalcList;
import com.ixrilix.residency.ui.FragmentContentList;
import com.ixrilix.residency.ui.FragmentHome;
import com.ixrilix.residency.ui.FragmentLectures;
import com.ixrilix.residency.ui.FragmentMedicalContacts;
import com.ixrilix.residency.ui.FragmentResidentContacts;
import com.ixrilix.residency.ui.MainActivity;
import com.ixrilix.residency.ui.SplashActivity;
import com.ixrilix.residency.utils.PreferenceUtils;
import com.ixrilix.residency.widget.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shell's jobs through the real screens against the portal replacement: start, sign in, forced password
 * change, main shell, home, left drawer, profile, push registration, analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** Clears the static caches a previous test's application left behind. */
    static void reset() throws Exception {
        // Each test gets a new application, but these static fields keep preferences and URLs from
        // the previous one. Setting them to null makes the new application load them again.
        PreferenceUtils.prefs = null;
        setStatic(GcmUtils.class, "sPrefs", null);
        setStatic(FragmentHome.class, "sApiUrl", null);
        TestPortal.server();
    }

    /**
     * Sets a private static field by reflection. The null receiver is how Field.set addresses a
     * static field.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Returns the server's own object, not a copy, so property changes made on it change what the
     * server answers. An unknown email fails with the email as the message.
     */
    static JsonObject account(String email) throws Exception {
        for (JsonElement e : TestPortal.server().data.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("email").getAsString().equals(email)) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(email);
    }

    /** Starts the launcher activity and waits for the activity it opens. */
    static Intent startApp(ActivityController<SplashActivity> splash) throws Exception {
        splash.setup();
        TestPortal.waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    /** Signed in as Jane with her profile stored, as after a real start; returns the main screen. */
    static MainActivity main() throws Exception {
        TestPortal.signIn(RuntimeEnvironment.getApplication(), "jane@example.com", "resident1");
        startApp(Robolectric.buildActivity(SplashActivity.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestPortal.waitFor(() -> true);
        return main;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The services started since the last call (class names). */
    static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            names.add(i.getComponent().getClassName()
                    + (i.hasExtra(AnalyticsIntentService.EXTRA_EVENT) ? ":" + i.getStringExtra(AnalyticsIntentService.EXTRA_EVENT) : ""));
        }
        return names;
    }

    /**
     * Position of the drawer Link with this title, or -1. Callers test for > 0, not >= 0.
     */
    static int position(ListView list, String title) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (title.equals(((Link) list.getAdapter().getItem(i)).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void startWithoutTokenShowsSignIn() {
        // With no stored token the splash stays on the sign-in form, shown once the looper has
        // idled.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(splash.getMainLooper()).idle();
        assertTrue(splash.findViewById(R.id.login_field_email).isShown());
        assertTrue(splash.findViewById(R.id.login_field_password).isShown());
        assertTrue(splash.findViewById(R.id.login_activation_btn).isShown());
    }

    @Test
    public void startWithTokenFetchesProfileAndOpensMain() throws Exception {
        // With a token already stored, the splash fetches the profile, stores the user, records
        // the password as reset and opens MainActivity.
        TestPortal.signIn(RuntimeEnvironment.getApplication(), "jane@example.com", "resident1");
        Intent next = startApp(Robolectric.buildActivity(SplashActivity.class));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("jane@example.com", DatabaseQueries.getUser().getEmail());
        assertTrue(PreferenceUtils.isPasswordReset(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void signInStoresTokenAndUserStartsServicesAndOpensMain() throws Exception {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = c.get();
        shadowOf(splash.getMainLooper()).idle();
        type(splash, R.id.login_field_email, "jane@example.com");
        type(splash, R.id.login_field_password, "resident1");
        // Empties the service queue so the check below counts only services started by signing in.
        startedServices();
        splash.findViewById(R.id.login_activation_btn).performClick();
        TestPortal.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // After a successful sign-in the splash finishes itself, and Jane's remote id 2 and email
        // are stored.
        assertTrue(splash.isFinishing());
        assertNotNull(PreferenceUtils.getAuthToken(splash));
        assertEquals(2, DatabaseQueries.getUser().getRemoteId());
        assertEquals("jane@example.com", PreferenceUtils.getUserEmail(splash));
        List<String> services = startedServices();
        assertTrue(services.contains(StoryCountService.class.getName()));
        assertTrue(services.contains(DownloadContentIntentService.class.getName()));
    }

    @Test
    public void forcedPasswordChangeSendsNewPasswordAndOpensMain() throws Exception {
        // Held before signing in, so the password change made later is visible in the same object.
        JsonObject nia = account("new@example.com");
        TestPortal.signIn(RuntimeEnvironment.getApplication(), "new@example.com", "changeme");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // An account that needs a new password gets the new-password form and a welcome line with
        // the user's name, not MainActivity.
        TestPortal.waitFor(() -> splash.findViewById(R.id.login_field_new_password) != null);
        assertEquals("Welcome, Nia New", ((TextView) splash.findViewById(R.id.login_tv_welcome)).getText().toString());

        type(splash, R.id.login_field_new_password, "fresh-pass");
        type(splash, R.id.login_field_verify_password, "fresh-pass");
        splash.findViewById(R.id.login_activation_btn).performClick();
        TestPortal.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The server stored the new password and cleared the flag. The restart at the end puts
        // this account back for other tests.
        assertEquals("fresh-pass", nia.get("password").getAsString());
        assertFalse(nia.get("needs_new_password").getAsBoolean());
        TestPortal.restart();
    }

    @Test
    public void topBarTogglesDrawersBackClosesLogoReturnsAndSyncAccountIsAdded() throws Exception {
        MainActivity main = main();
        View leftMenu = main.findViewById(R.id.dashboard_left_container);
        View rightMenu = main.findViewById(R.id.dashboard_right_container);
        View left = main.findViewById(R.id.top_bar_img_left);
        View right = main.findViewById(R.id.top_bar_img_right);

        left.performClick();
        assertTrue(leftMenu.isShown());
        assertTrue(left.isSelected());
        left.performClick();
        assertFalse(leftMenu.isShown());
        assertFalse(left.isSelected());

        right.performClick();
        assertTrue(rightMenu.isShown());
        assertTrue(right.isSelected());
        // Back closes the open right drawer and clears the button's selection instead of finishing
        // the activity.
        main.onBackPressed();
        assertFalse(rightMenu.isShown());
        assertFalse(right.isSelected());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.top_bar_img_logo).performClick();
        Intent logo = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), logo.getComponent().getClassName());
        // The logo starts MainActivity again with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((logo.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Starting the main screen adds exactly one sync account, with one periodic sync on the
        // app's authority.
        Account[] accounts = AccountManager.get(main).getAccountsByType(MainActivity.ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals(1, ContentResolver.getPeriodicSyncs(accounts[0], MainActivity.AUTHORITY).size());
    }

    @Test
    public void homeButtonsOpenTheirScreensAndAmionOpensItsLink() throws Exception {
        MainActivity main = main();
        // Each row holds a home button id, the fragment class it must show and the analytics event
        // it must start. Null means it starts no analytics event.
        Object[][] buttons = {
                {R.id.home_btn_medical_contacts, FragmentMedicalContacts.class, "medicalContacts"},
                {R.id.home_btn_my_schedule, FragmentContentList.class, "rotationsView"},
                {R.id.home_btn_residential_contacts, FragmentResidentContacts.class, "residentContacts"},
                {R.id.home_btn_lectures, FragmentLectures.class, null},
                {R.id.home_btn_calculators, FragmentCalcList.class, "calcOpen"},
                {R.id.home_btn_quick_guide, FragmentContentList.class, "categoryView"},
                {R.id.home_btn_well_baby_handbook, FragmentContentList.class, "categoryView"},
                {R.id.home_btn_nicu_cards, FragmentContentList.class, "categoryView"}};
        for (Object[] b : buttons) {
            startedServices();
            main.findViewById((Integer) b[0]).performClick();
            shadowOf(main.getMainLooper()).idle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertEquals(b[1], shown.getClass());
            List<String> started = startedServices();
            // With a null event the string ends in ":null", so this checks that no such event was
            // started.
            assertEquals(b[2] != null, started.contains(AnalyticsIntentService.class.getName() + ":" + b[2]));
            // Popping the back stack must bring back FragmentHome before the next button is tried.
            main.getSupportFragmentManager().popBackStackImmediate();
            assertEquals(FragmentHome.class,
                    main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
        }

        // The Amion link becomes available later, so the button is clicked again on each check
        // until it opens the expected schedule URL.
        TestPortal.waitFor(() -> {
            main.findViewById(R.id.home_btn_amion).performClick();
            Intent i = shadowOf(main).getNextStartedActivity();
            return i != null && "https://amion.example.org/schedule".equals(i.getDataString());
        });
    }

    @Test
    public void newsPanelBadgeCountsNewStoriesAndClearsWhenOpened() throws Exception {
        MainActivity main = main();
        PortalServer server = TestPortal.server();
        assertTrue(server.data.getAsJsonArray("stories").size() > 0);
        // A zero timestamp and count make every story on the server count as new for the service.
        PreferenceUtils.setStoryTimestamp(main, 0);
        PreferenceUtils.setStoryCount(main, 0);
        StoryCountService service = Robolectric.buildService(StoryCountService.class).create().get();
        // onHandleIntent runs on its own thread, apart from the test thread, and the badge is
        // polled until it shows.
        new Thread(() -> service.onHandleIntent(null)).start();
        TextView badge = (TextView) main.findViewById(R.id.home_drawer_handle_badge);
        TestPortal.waitFor(() -> badge.isShown());
        int count = PreferenceUtils.getStoryCount(main);
        assertTrue(count > 0);
        assertEquals(String.valueOf(count), badge.getText().toString());
        assertTrue(PreferenceUtils.getStoryTimestamp(main) > 0);

        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) main.findViewById(R.id.home_sliding_panel);
        main.findViewById(R.id.home_sliding_drawer).performClick();
        // Expanding the panel hides the badge and sets the stored count back to 0. Back then
        // collapses the panel without finishing the activity.
        assertTrue(panel.isExpanded());
        assertFalse(badge.isShown());
        assertEquals(0, PreferenceUtils.getStoryCount(main));
        main.onBackPressed();
        assertFalse(panel.isExpanded());
        assertFalse(main.isFinishing());
    }

    @Test
    public void leftDrawerShowsUserAndCachedQuickLinksAndOpensGuideProfileAndLinks() throws Exception {
        TestPortal.signIn(RuntimeEnvironment.getApplication(), "jane@example.com", "resident1");
        startApp(Robolectric.buildActivity(SplashActivity.class));
        // The last name is changed after the splash stored Jane. The drawer header first shows the
        // stored name and changes to "Jane Roe" only after GET profiles answers, which also
        // updates the database.
        account("jane@example.com").addProperty("last_name", "Roe");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.drawer_left_list);
        TextView name = (TextView) main.findViewById(R.id.drawer_left_tv_name);
        // the header shows the stored user, then the one GET profiles brings
        TestPortal.waitFor(() -> position(list, "Pager directory") > 0 && "Jane Roe".equals(name.getText().toString()));
        assertEquals("Roe", DatabaseQueries.getUser().getLastName());
        assertEquals("Resident", ((TextView) main.findViewById(R.id.drawer_left_tv_rotation)).getText().toString());
        assertTrue(PreferenceUtils.getQuickLinkJson(main).contains("Pager directory"));

        // The item click passes a null view; only the position decides which Link is opened. The
        // Epic guide opens the glossary with fragment 1.
        list.performItemClick(null, position(list, main.getString(R.string.title_epic_guide)), 0);
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityGlossary.class.getName(), guide.getComponent().getClassName());
        assertEquals(1, guide.getIntExtra("fragment_to_display", 0));

        list.performItemClick(null, position(list, "Hospital intranet"), 0);
        assertEquals("http://intranet.example.org", shadowOf(main).getNextStartedActivity().getDataString());

        main.findViewById(R.id.drawer_left_layout_user).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityProfile.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("is_user", false));
        assertEquals(2, ((User) profile.getParcelableExtra("user")).getRemoteId());
        // Puts back the last name changed above on the shared server.
        TestPortal.restart();
    }

    @Test
    public void failedQuickLinksKeepTheDrawerWithUserAndCachedLinks() throws Exception {
        TestPortal.signIn(RuntimeEnvironment.getApplication(), "jane@example.com", "resident1");
        startApp(Robolectric.buildActivity(SplashActivity.class));
        // Quick links are cached as JSON in preferences. This cached set must stay in the drawer
        // when the fetch fails.
        PreferenceUtils.setQuickLinkJson(RuntimeEnvironment.getApplication(),
                "{\"quick_links\":[{\"id\":9,\"title\":\"Cached link\",\"url\":\"cached.example.org\"}]}");
        // the server no longer knows the token: GET quick_links answers 401
        PreferenceUtils.setAuthToken(RuntimeEnvironment.getApplication(), "not-a-token");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View drawer = main.getSupportFragmentManager().findFragmentById(R.id.dashboard_left_container).getView();
        ListView list = (ListView) main.findViewById(R.id.drawer_left_list);
        String error = main.getString(R.string.drawer_left_links_error);
        // The wait also ends if the drawer is hidden, so the visibility assertion below fails at
        // once instead of waiting out a timeout.
        TestPortal.waitFor(() -> position(list, "Cached link") > 0
                && (ShadowToast.showedToast(error) || drawer.getVisibility() != View.VISIBLE));
        assertEquals(View.VISIBLE, drawer.getVisibility());
        assertTrue(ShadowToast.showedToast(error));
        // The header still shows the stored user, Jane Doe, because the profile refresh cannot
        // pass the rejected token.
        assertEquals("Jane Doe", ((TextView) main.findViewById(R.id.drawer_left_tv_name)).getText().toString());
    }

    @Test
    public void ownProfileKeepsNotesAndAnotherUsersProfileHasNone() throws Exception {
        main();
        // With no intent extras the profile shows the signed-in user, with the notes section and
        // her year as the title.
        ActivityController<ActivityProfile> own = Robolectric.buildActivity(ActivityProfile.class).setup();
        assertTrue(own.get().findViewById(R.id.profile_notes_layout).isShown());
        assertEquals("Year 2", ((TextView) own.get().findViewById(R.id.profile_tv_title)).getText().toString());
        type(own.get(), R.id.profile_notes, "call the lab");
        own.pause().stop().destroy();

        User sam = new User();
        sam.setFirstName("Sam");
        sam.setLastName("Lee");
        sam.setRemoteId(3);
        // Passing false builds the intent for another user, whose profile shows no notes.
        Intent other = ActivityProfile.getActivityIntent(own.get(), sam, false);
        ActivityController<ActivityProfile> c = Robolectric.buildActivity(ActivityProfile.class, other).setup();
        assertEquals("Sam Lee", ((TextView) c.get().findViewById(R.id.profile_tv_name)).getText().toString());
        assertFalse(c.get().findViewById(R.id.profile_notes_layout).isShown());
        c.pause().stop().destroy();

        // A new profile activity for Jane reads back the note typed before, so notes outlast the
        // activity.
        ActivityController<ActivityProfile> again = Robolectric.buildActivity(ActivityProfile.class).setup();
        assertEquals("call the lab", ((EditText) again.get().findViewById(R.id.profile_notes)).getText().toString());
    }

    @Test
    public void homeRegistersForPushAndTheServerKeepsTheDevice() throws Exception {
        JsonObject jane = account("jane@example.com");
        // The token is removed from the live account, so the wait below sees only a token
        // registered by this run.
        jane.remove("push_token");
        main();
        TestPortal.waitFor(() -> jane.has("push_token") && jane.get("push_token").getAsString()
                .equals(GcmUtils.getRegistrationId(RuntimeEnvironment.getApplication())));
        // The device's registration id begins with the app's sender id.
        assertTrue(GcmUtils.getRegistrationId(RuntimeEnvironment.getApplication()).startsWith(NchGcmUtils.SENDER_ID));
    }

    @Test
    public void analyticsServiceLogsEachEvent() {
        Intent intent = AnalyticsIntentService.getLaunchServiceIntent(RuntimeEnvironment.getApplication(), "linkClick", 7, false);
        // The service is built through Robolectric, but onHandleIntent is called directly so the
        // log line exists before the assertion.
        Robolectric.buildService(AnalyticsIntentService.class, intent).create().get().onHandleIntent(intent);
        // The first log entry for the service's tag holds the event name followed by ", data: "
        // and the number passed in.
        assertTrue(ShadowLog.getLogsForTag(AnalyticsIntentService.TAG).get(0).msg.contains("linkClick, data: 7"));
    }
}
