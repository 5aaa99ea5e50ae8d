/*
 * Robolectric tests for the My rotations screen in MainActivity, run against a fresh PortalServer
 * that TestPortal.restart() builds for each test. Every test first calls open(), which signs in,
 * starts the app, picks the drawer entry and waits for two things: the expected rows, and the list
 * of rotations the user is not yet subscribed to. Helpers read the screen through the fragment's
 * list adapter and find the add and delete dialogs by their fragment tags. They check or change
 * the server's in-memory JSON through subscriptions(), where "rotation_subscriptions" maps a user
 * id string to an array of {id, completed} objects. Several tests edit that JSON before acting, so
 * the server refuses the request and the test can check that the screen puts its change back.
 */
package com.ixrilix.residency;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixrilix.residency.model.Link;
import com.ixrilix.residency.model.Rotation;
import com.ixrilix.residency.otto.BusProvider;
import com.ixrilix.residency.otto.RotationsRetrievedEvent;
import com.ixrilix.residency.ui.FragmentMyRotations;
import com.ixrilix.residency.ui.FragmentMyRotationsDetail;
import com.ixrilix.residency.ui.MainActivity;
import com.ixrilix.residency.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My rotations from the left drawer's entry: the list with its headers, add, remove, toggle completed,
 * detail; the rules they rest on (where a new row goes, the add dialog's list) and the server refusing.
 */
@RunWith(RobolectricTestRunner.class)
public class RotationsTest {

    /**
     * Jane's rows in adapter order. The "Upcoming" and "Completed" headers count as rows, and
     * rotations are placed under their section's header. Because rows() casts every item to
     * Rotation, the headers must also be Rotation items whose name is the header text.
     */
    private static final List<String> JANE = List.of("Upcoming", "Neonatal ICU", "Pediatric ICU", "Completed",
            "General Pediatrics Inpatient");

    /**
     * Kept after open() so the state-restore test can pause, save and destroy this same activity.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;
    /**
     * The running portal replacement. Tests read and change its data field directly, and the app
     * sees those changes on its next request.
     */
    private PortalServer mServer;

    @Before
    public void setUp() throws Exception {
        // Clears static caches left by the previous test's application, then restarts the portal
        // so data changed by one test cannot reach the next.
        ShellTest.reset();
        mServer = TestPortal.restart();
    }

    /** Signs in, starts the app and opens My rotations from the left drawer; waits for the list. */
    private void open(String email, String password, List<String> rows) throws Exception {
        // Test body of open(): the list comparison needs the expected rows exactly, headers
        // included, so a caller must pass the full JANE-style list.
        TestPortal.signIn(RuntimeEnvironment.getApplication(), email, password);
        ShellTest.startApp(Robolectric.buildActivity(SplashActivity.class));
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mController.get();
        ListView drawer = mMain.findViewById(R.id.drawer_left_list);
        // The drawer fills in on its own. The search below only starts once the adapter exists and
        // holds more than one item.
        TestPortal.waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 1);
        // The left top-bar button opens the drawer before one of its items is clicked.
        mMain.findViewById(R.id.top_bar_img_left).performClick();
        // Linear search for the "My rotations" title among the drawer's Link items. It ends at the
        // first match.
        int pos = 0;
        while (!mMain.getString(R.string.title_my_rotations).equals(((Link) drawer.getAdapter().getItem(pos)).getTitle())) {
            pos++;
        }
        // The row view comes from the adapter, with no recycled view, so the click goes through
        // the same path as a real tap.
        drawer.performItemClick(drawer.getAdapter().getView(pos, null, drawer), pos, pos);
        // Running the main looper lets the fragment transaction started by the click finish before
        // the assertions.
        shadowOf(mMain.getMainLooper()).idle();
        assertTrue(shown() instanceof FragmentMyRotations);
        // Choosing the entry must also close the drawer.
        assertFalse(mMain.findViewById(R.id.dashboard_left_container).isShown());
        // the add dialog's list (GET rotations) is ready too
        TestPortal.waitFor(() -> rows().equals(rows) && unsubscribedReady());
    }

    /**
     * Reads the fragment's private mRotationsUnsubscribed field by reflection. Non-null means the
     * fragment has received the rotations that can still be added, so addDialog() can count on a
     * filled list.
     */
    private boolean unsubscribedReady() {
        try {
            Field f = FragmentMyRotations.class.getDeclaredField("mRotationsUnsubscribed");
            f.setAccessible(true);
            return f.get(shown()) != null;
        } catch (ReflectiveOperationException e) {
            // A missing field becomes a test failure instead of an exception every caller would
            // have to declare.
            throw new AssertionError(e);
        }
    }

    /**
     * The fragment now in the main container. It changes as the tests move between the list and
     * the detail.
     */
    private Fragment shown() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private ListView list() {
        return shown().getView().findViewById(R.id.rotation_list);
    }

    /**
     * Names of all adapter items, headers included, or an empty list while no adapter is set. The
     * list is looked up again on each pass, so a refreshed adapter is read as it is now.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; list().getAdapter() != null && i < list().getAdapter().getCount(); i++) {
            names.add(((Rotation) list().getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Builds a new view for the named row instead of reading one on screen, so text and visibility
     * come straight from the adapter's getView.
     */
    private View row(String name) {
        int pos = rows().indexOf(name);
        return list().getAdapter().getView(pos, null, list());
    }

    /** Opens the add dialog and waits until it offers the given number of rotations; returns its list. */
    private ListView addDialog(int offered) throws Exception {
        shown().getView().findViewById(R.id.subtitle_btn_left).performClick();
        shadowOf(mMain.getMainLooper()).idle();
        DialogFragment frag = (DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag("FragmentMyRotationsAdd");
        ListView offers = ((AlertDialog) frag.getDialog()).getListView();
        TestPortal.waitFor(() -> offers.getAdapter().getCount() == offered);
        return offers;
    }

    /**
     * The dialog's items are compared as plain strings. Clicking the first match subscribes to it,
     * and a missing name fails the test.
     */
    private static void pick(ListView offers, String name) {
        for (int i = 0; i < offers.getAdapter().getCount(); i++) {
            if (name.equals(offers.getAdapter().getItem(i))) {
                offers.performItemClick(offers.getAdapter().getView(i, null, offers), i, i);
                return;
            }
        }
        throw new AssertionError(name + " not offered");
    }

    /**
     * Idles first so the dialog fragment shown by the remove click or long press is attached and
     * can be found by its tag.
     */
    private AlertDialog deleteDialog() {
        shadowOf(mMain.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag("delete_rotation")).getDialog();
    }

    private JsonArray subscriptions(String userId) {
        return mServer.data.getAsJsonObject("rotation_subscriptions").getAsJsonArray(userId);
    }

    /**
     * The user's subscription to the given rotation id, or null when the server holds none. Tests
     * use null to check that a removal reached the server.
     */
    private JsonObject subscription(String userId, int rotationId) {
        for (JsonElement e : subscriptions(userId)) {
            if (e.getAsJsonObject().get("id").getAsInt() == rotationId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerEntryOpensTheListOfUpcomingAndCompletedRotations() throws Exception {
        // Jane is user 2 on the portal. Her Neonatal ICU row shows its block, can still be marked
        // complete and hides the remove icon outside delete mode. Her completed rotation offers
        // the reverse action.
        open("jane@example.com", "resident1", JANE);
        View nicu = row("Neonatal ICU");
        assertEquals("Block 2", text(nicu, R.id.item_rotations_block));
        assertEquals("Mark complete", text(nicu, R.id.item_rotations_mark_complete));
        assertEquals(View.INVISIBLE, nicu.findViewById(R.id.item_rotations_remove).getVisibility());
        assertEquals("Mark incomplete", text(row("General Pediatrics Inpatient"), R.id.item_rotations_mark_complete));
        // Position 0 is the first header, drawn as a bare TextView.
        assertEquals("Upcoming", ((TextView) list().getAdapter().getView(0, null, list())).getText().toString());
    }

    @Test
    public void addDialogOffersTheRotationsNotYetSubscribedAndPickingOneSubscribesIt() throws Exception {
        open("jane@example.com", "resident1", JANE);
        ListView offers = addDialog(5);
        pick(offers, "Cardiology");
        // Cardiology is rotation 6. The new row goes at the end of the Upcoming section, just
        // above the Completed header, and the server stores it as not completed.
        TestPortal.waitFor(() -> subscription("2", 6) != null && rows().equals(List.of("Upcoming", "Neonatal ICU",
                "Pediatric ICU", "Cardiology", "Completed", "General Pediatrics Inpatient")));
        assertFalse(subscription("2", 6).get("completed").getAsBoolean());
        assertEquals(4, addDialog(4).getAdapter().getCount());
    }

    @Test
    public void removeIconInDeleteModeAndLongPressAskThenDelete() throws Exception {
        open("jane@example.com", "resident1", JANE);
        // The right subtitle button turns on delete mode, which shows the remove icon on each
        // rotation row.
        shown().getView().findViewById(R.id.subtitle_btn_right).performClick();
        View nicu = row("Neonatal ICU");
        assertEquals(View.VISIBLE, nicu.findViewById(R.id.item_rotations_remove).getVisibility());
        nicu.findViewById(R.id.item_rotations_remove).performClick();
        AlertDialog ask = deleteDialog();
        assertEquals("Remove Neonatal ICU?", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestPortal.waitFor(() -> "Neonatal ICU removed".equals(ShadowToast.getTextOfLatestToast()));
        TestPortal.waitFor(() -> rows().equals(List.of("Upcoming", "Pediatric ICU", "Completed", "General Pediatrics Inpatient")));
        // Neonatal ICU is rotation 2, and confirming the dialog deletes its subscription on the
        // server.
        assertEquals(null, subscription("2", 2));

        // a long press on a header does nothing; on a rotation it asks, and Cancel keeps it
        ListView list = list();
        // The long-press listener returns false for the header at 0, so no dialog opens. At 1, now
        // Pediatric ICU, it returns true and the delete dialog opens.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));
        deleteDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(List.of("Upcoming", "Pediatric ICU", "Completed", "General Pediatrics Inpatient"), rows());
        // The removed rotation joins the five offered before, so the add dialog now offers six.
        assertEquals(6, addDialog(6).getAdapter().getCount());
    }

    @Test
    public void markCompleteFlipsItOnTheServerAndTheListMovesIt() throws Exception {
        open("jane@example.com", "resident1", JANE);
        row("Neonatal ICU").findViewById(R.id.item_rotations_mark_complete).performClick();
        // Once completed, Neonatal ICU moves to the end of the Completed section, after General
        // Pediatrics Inpatient.
        TestPortal.waitFor(() -> rows().equals(List.of("Upcoming", "Pediatric ICU", "Completed", "General Pediatrics Inpatient",
                "Neonatal ICU")));
        assertTrue(subscription("2", 2).get("completed").getAsBoolean());
        assertEquals("Mark incomplete", text(row("Neonatal ICU"), R.id.item_rotations_mark_complete));
    }

    @Test
    public void detailShowsBlockDatesAndLengthAndBackDoesNotRepeatTheAddList() throws Exception {
        // Records the size of each RotationsRetrievedEvent list posted on the bus. Each list the
        // fragment fetches for the add dialog adds one entry.
        List<Integer> offered = new ArrayList<>();
        BusProvider.register(new Object() {
            @Subscribe
            public void on(RotationsRetrievedEvent event) {
                offered.add(event.rotations.size());
            }
        });
        open("jane@example.com", "resident1", JANE);
        // Opening the list posts exactly one event before the detail is opened.
        TestPortal.waitFor(() -> offered.size() == 1);
        int pos = rows().indexOf("Pediatric ICU");
        list().performItemClick(row("Pediatric ICU"), pos, pos);
        shadowOf(mMain.getMainLooper()).idle();
        assertTrue(shown() instanceof FragmentMyRotationsDetail);
        View v = shown().getView();
        // The detail reads its Rotation from the "rotation" argument, and the expected dates come
        // from the same object.
        Rotation picu = (Rotation) ((FragmentMyRotationsDetail) shown()).getArguments().getParcelable("rotation");
        assertEquals("Pediatric ICU", text(v, R.id.subtitle));
        assertEquals("Main hospital 4 North", text(v, R.id.rotation_detail_location));
        assertEquals("Block five", text(v, R.id.rotation_detail_block));
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yy");
        // Start and end dates are in seconds, so they are multiplied by 1000 for Date. Both are
        // shown as MM/dd/yy joined by " - ".
        assertEquals(f.format(new Date(picu.getStartDate() * 1000)) + " - " + f.format(new Date(picu.getEndDate() * 1000)),
                text(v, R.id.rotation_detail_dates));
        assertEquals("4 weeks", text(v, R.id.rotation_detail_length));

        // Going back rebuilds the list fragment, which fetches again. The second event must also
        // hold 5, not a list grown by the first fetch.
        mMain.getSupportFragmentManager().popBackStackImmediate();
        TestPortal.waitFor(() -> rows().equals(JANE) && offered.size() == 2);
        assertEquals(List.of(5, 5), offered);
    }

    @Test
    public void withoutACompletedHeaderANewRotationGoesAtTheEnd() throws Exception {
        // Sam, user 3, has no completed rotations, so his list has no Completed header to insert
        // before.
        open("sam@example.com", "resident2", List.of("Upcoming", "Pediatric Emergency", "Adolescent Medicine"));
        pick(addDialog(6), "Cardiology");
        // shown at once, before the server answers
        assertEquals(List.of("Upcoming", "Pediatric Emergency", "Adolescent Medicine", "Cardiology"), rows());
        // The server stores rotation 6 for Sam after the row has already appeared.
        TestPortal.waitFor(() -> subscription("3", 6) != null);
    }

    @Test
    public void aRotationTheServerRefusesToAddIsTakenOutAgain() throws Exception {
        open("jane@example.com", "resident1", JANE);
        // The dialog's offers are loaded before the server data changes, so Cardiology is still
        // offered when picked.
        ListView offers = addDialog(5);
        JsonObject elsewhere = new JsonObject();
        elsewhere.addProperty("id", 6);
        elsewhere.addProperty("completed", false);
        // A subscription to rotation 6 already on the server makes the add request fail, even
        // though the app still lists Cardiology as unsubscribed.
        subscriptions("2").add(elsewhere);
        pick(offers, "Cardiology");
        TestPortal.waitFor(() -> "Could not add Cardiology".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(JANE, rows());
        // and the add dialog offers it again
        addDialog(5);
    }

    @Test
    public void anAddThatCannotReachTheServerIsTakenOutAgain() throws Exception {
        open("jane@example.com", "resident1", JANE);
        ListView offers = addDialog(5);
        // a server that answers every request with HTTP 500 and no body
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            // In com.sun.net.httpserver, a length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        broken.start();
        // The app's API requests go to the base URL in this system property, so from here on the
        // add request reaches the broken server instead of the portal.
        System.setProperty("residency.base_url", "http://127.0.0.1:" + broken.getAddress().getPort() + "/api2/");
        pick(offers, "Cardiology");
        TestPortal.waitFor(() -> "Could not add Cardiology".equals(ShadowToast.getTextOfLatestToast()));
        // Stop delay 0 closes the broken server at once after the failure toast.
        broken.stop(0);
        assertEquals(JANE, rows());
        addDialog(5);
    }

    @Test
    public void twoRemovalsConfirmedBeforeTheServerAnswersEachHandleTheirOwnRotation() throws Exception {
        open("jane@example.com", "resident1", JANE);
        // Rotation 1, General Pediatrics Inpatient, loses its subscription on the server first, so
        // removing it will be refused.
        subscriptions("2").remove(subscription("2", 1));
        // the server answers neither until both are confirmed; it refuses the first, no longer in the list
        synchronized (mServer) {
            // Position 4 is General Pediatrics Inpatient and position 2 is Pediatric ICU in JANE.
            // Confirming the one at 4 first leaves position 2 unchanged for the second long press.
            list().getOnItemLongClickListener().onItemLongClick(list(), null, 4, 4);
            deleteDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            list().getOnItemLongClickListener().onItemLongClick(list(), null, 2, 2);
            deleteDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // showedToast looks at every toast shown, not just the latest, so both results are checked
        // whatever order they arrive in. The final rows keep only Upcoming and Neonatal ICU, with
        // no Completed header.
        TestPortal.waitFor(() -> ShadowToast.showedToast("Could not remove General Pediatrics Inpatient")
                && ShadowToast.showedToast("Pediatric ICU removed") && rows().equals(List.of("Upcoming", "Neonatal ICU")));
        // Six offered again once both removals have settled.
        addDialog(6);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aProfileWithoutTheCompletedListStillShowsTheUpcomingOnes() throws Exception {
        // Test body: after open(), every reply to GET profiles has in_progress only, with Neonatal
        // ICU, and no completed list.
        open("jane@example.com", "resident1", JANE);
        // from now on GET profiles answers, before the replacement's own route, with no "completed"
        mServer.on("GET", "/api2/profiles", true, req -> PortalServer.ok("profiles", JsonParser.parseString(
                "[{\"id\":2,\"rotations\":{\"in_progress\":[{\"id\":2,\"name\":\"Neonatal ICU\",\"block\":2}]}}]")));
        // The private routes list is matched in order. Moving the route just added from the end to
        // the front lets it answer before the server's own profiles route.
        Field f = PortalServer.class.getDeclaredField("routes");
        f.setAccessible(true);
        List<Object> routes = (List<Object>) f.get(mServer);
        routes.add(0, routes.remove(routes.size() - 1));
        // Marking Pediatric ICU complete makes the screen fetch the profile again. With that reply
        // the list must still show Neonatal ICU and leave out the missing section.
        row("Pediatric ICU").findViewById(R.id.item_rotations_mark_complete).performClick();
        TestPortal.waitFor(() -> rows().equals(List.of("Upcoming", "Neonatal ICU")));
    }

    @Test
    public void recreatedFromSavedStateAfterTheProcessEndedTheAddDialogStillOffersRotations() throws Exception {
        open("jane@example.com", "resident1", JANE);
        Bundle state = new Bundle();
        // Saves the state and then destroys the activity, as when the process is ended in the
        // background.
        mController.pause().saveInstanceState(state).stop().destroy();
        // The new activity is set up from the saved Bundle, so the restored fragment must load its
        // list and the add dialog's rotations again.
        mMain = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        TestPortal.waitFor(() -> shown() instanceof FragmentMyRotations && rows().equals(JANE));
        pick(addDialog(5), "Cardiology");
        TestPortal.waitFor(() -> subscription("2", 6) != null);
    }

    @Test
    public void aRemovalTheServerRefusesPutsTheRowBack() throws Exception {
        open("jane@example.com", "resident1", JANE);
        // Removes Pediatric ICU, rotation 5, from the server first, so its removal is refused and
        // the row must come back.
        subscriptions("2").remove(subscription("2", 5));
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 2, 2);
        deleteDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestPortal.waitFor(() -> "Could not remove Pediatric ICU".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(JANE, rows());
    }
}
