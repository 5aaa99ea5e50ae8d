/*
 * Drives the medical and resident contact screens of the home menu through Robolectric: a test
 * clicks a home button, idles the main looper so the fragment is attached, then polls with
 * TestPortal.waitFor until the portal's answer has filled the list. setUp gives each test a
 * freshly restarted portal and a fresh main screen in mMain. The helpers read adapters directly
 * rather than laid-out rows. openUnanswered and elsewhereAndBack run lifecycle changes while a
 * request is still pending, or after leaving the screen, on a second MainActivity of their own.
 */
package com.ixrilix.residency;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixrilix.residency.messaging.User;
import com.ixrilix.residency.ui.ActivityMessagingChat;
import com.ixrilix.residency.ui.ActivityProfile;
import com.ixrilix.residency.ui.FragmentMyRotations;
import com.ixrilix.residency.ui.MainActivity;
import com.ixrilix.residency.utils.PreferenceUtils;
import com.ixrilix.residency.widget.DhListViewAlphabetIndexer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The medical and resident contacts screens, opened from home, against the portal replacement: departments,
 * search and dialling; the residents and leadership tabs, search, year filters, the A-Z bar, profile, message.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * The main screen that setUp rebuilds before every test; the lifecycle tests leave it unused
     * and build their own through openUnanswered.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // The portal and shell are reset before ShellTest.main() builds the screen, so edits a
        // test makes to the portal's data (users, departments) are in place before that test's
        // first request.
        TestPortal.restart();
        ShellTest.reset();
        mMain = ShellTest.main();
    }

    /**
     * Both contact screens put their search box under the shared search_field id, so this feeds
     * whichever screen is shown; an empty string is how tests clear a search.
     */
    private void search(String text) {
        ((EditText) mMain.findViewById(R.id.search_field)).setText(text);
    }

    /** The resident contacts screen with its list loaded; returns the list. */
    private ListView residents() throws Exception {
        mMain.findViewById(R.id.home_btn_residential_contacts).performClick();
        // Idling runs the pending fragment transaction; without it res_contacts_list would not
        // exist yet and the lookup would return null.
        shadowOf(mMain.getMainLooper()).idle();
        ListView list = mMain.findViewById(R.id.res_contacts_list);
        // The portal's data holds four residents, so a count of 4 means the first load has
        // finished; the list is returned on the residents tab.
        TestPortal.waitFor(() -> list.getAdapter().getCount() == 4);
        return list;
    }

    /** The departments of the medical contacts screen, once loaded. */
    private static ExpandableListAdapter departments(MainActivity a) throws Exception {
        ExpandableListView list = a.findViewById(R.id.med_contacts_list);
        // The adapter is null until the first answer binds it, hence the null check before
        // counting the three departments.
        TestPortal.waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 3);
        return list.getExpandableListAdapter();
    }

    /**
     * A main screen of its own that opens the home button's screen and takes the step before the portal answers (it
     * answers one request at a time under its own lock, held here meanwhile).
     */
    private static ActivityController<MainActivity> openUnanswered(int button, Consumer<ActivityController<MainActivity>> step)
            throws Exception {
        // A controller of its own lets the caller recreate or cycle this activity while the shared
        // mMain stays as it is.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // While this thread holds the server object's monitor the portal cannot answer, so the
        // click's request is still pending when step runs; leaving the block lets the answer
        // through.
        synchronized (TestPortal.server()) {
            c.get().findViewById(button).performClick();
            shadowOf(c.get().getMainLooper()).idle();
            step.accept(c);
        }
        return c;
    }

    /** Another screen (as the left drawer opens my rotations), then back. */
    private static void elsewhereAndBack(MainActivity a) {
        // Going by the back press that follows, the rotations fragment sits above the contacts
        // screen, so onBackPressed returns to it with a rebuilt view; callers therefore look up
        // the list again afterwards.
        a.replaceFragment(new FragmentMyRotations(), "FragmentMyRotations", true);
        shadowOf(a.getMainLooper()).idle();
        a.onBackPressed();
        shadowOf(a.getMainLooper()).idle();
    }

    /**
     * Casts each item to User, so it works only on the resident list's adapter; the order is the
     * adapter's order.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((User) list.getAdapter().getItem(i)).getFullName());
        }
        return names;
    }

    /**
     * A null convertView makes the adapter inflate and bind a new row, so the text can be read
     * without the list being laid out.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void medicalContactsListSearchAndDial() throws Exception {
        mMain.findViewById(R.id.home_btn_medical_contacts).performClick();
        shadowOf(mMain.getMainLooper()).idle();
        ExpandableListView list = mMain.findViewById(R.id.med_contacts_list);
        TestPortal.waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 3);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();

        // Only one contact matches "echo"; the filtered adapter shrinks to its single department,
        // and the screen expands that group itself, which the wait checks.
        search("echo");
        TestPortal.waitFor(() -> adapter.getGroupCount() == 1 && list.isGroupExpanded(0));
        assertEquals(1, adapter.getChildrenCount(0));
        View child = adapter.getChildView(0, 0, true, null, list);
        assertEquals("Echo lab", ((TextView) child.findViewById(R.id.expandable_item_med_contacts_child_name)).getText().toString());
        assertEquals("(614) 555-1201",
                ((TextView) child.findViewById(R.id.expandable_item_med_contacts_child_phone)).getText().toString());
        // The expandable list clicks by flat position: with group 0 expanded, child (0, 0) sits at
        // flat 1, right after its group header.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        list.performItemClick(child, flat, 0);
        Intent dial = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Dialling uses the number's digits only: "(614) 555-1201" becomes tel:6145551201.
        assertEquals("tel:6145551201", dial.getDataString());

        // Clearing the term restores all three departments at once, with no wait, and collapses
        // the group that the search expanded.
        search("");
        assertEquals(3, adapter.getGroupCount());
        assertFalse(list.isGroupExpanded(0));
    }

    @Test
    public void residentContactsTabsIndexProfileAndMessage() throws Exception {
        ListView list = residents();
        // The rows follow last names: Doe, Lee, New, Park.
        assertEquals(List.of("Jane Doe", "Sam Lee", "Nia New", "Lee Park"), names(list));
        assertEquals("Year 2", row(list, 0, R.id.item_resident_contact_year));
        assertEquals("Rotation: Neonatal ICU", row(list, 0, R.id.item_resident_contact_rotation));
        // The tab switch refills the same list synchronously, so the leadership people come with
        // the first load.
        mMain.findViewById(R.id.res_contacts_btn_leadership).performClick();
        assertEquals(List.of("Portal Admin", "Pat Morgan"), names(list));
        // On the leadership tab the year field carries the person's title in place of a year.
        assertEquals("Program Director", row(list, 1, R.id.item_resident_contact_year));
        mMain.findViewById(R.id.res_contacts_btn_residents).performClick();

        // the A-Z bar: a letter's row shows in the preview; a letter with no one leaves it
        DhListViewAlphabetIndexer bar = mMain.findViewById(R.id.res_sidebar);
        TextView preview = mMain.findViewById(R.id.res_side_bar_text);
        // The bar is drawn once before being touched; the touches below treat the list's height as
        // 26 equal letter bands.
        bar.draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
        int letter = list.getHeight() / 26;
        // 'P' - 'A' is 15, so y = 15 bands + 1 pixel lands just inside P's band; Park is the only
        // last name there.
        bar.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, letter * ('P' - 'A') + 1, 0));
        assertEquals("P", preview.getText().toString());
        // Z's band (25) has no resident, so the preview keeps the last letter found, P.
        bar.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, letter * ('Z' - 'A') + 1, 0));
        assertEquals("P", preview.getText().toString());

        // Row 1 is Sam Lee; a row click opens the profile with that User parcelled under "user",
        // remote id 3.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent profile = shadowOf(mMain).getNextStartedActivity();
        assertEquals(ActivityProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(3, ((User) profile.getParcelableExtra("user")).getRemoteId());

        // The message button's listener is bound inside getView, so a freshly inflated row's
        // button works without the list.
        list.getAdapter().getView(1, null, list).findViewById(R.id.item_resident_contact_message).performClick();
        Intent message = shadowOf(mMain).getNextStartedActivity();
        // Building the chat from the started intent checks what it carries: the recipient shows in
        // the To field and the subject field takes focus.
        ActivityMessagingChat chat = Robolectric.buildActivity(ActivityMessagingChat.class, message).setup().get();
        assertEquals("Sam Lee", ((TextView) chat.findViewById(R.id.dh_messaging_chat_field_to)).getText().toString());
        assertTrue(chat.findViewById(R.id.dh_messaging_chat_field_subject).hasFocus());
    }

    @Test
    public void theIndexPassesAResidentWithoutALastName() throws Exception {
        // Blanks the last name of the sixth entry in the portal's users array before loading; the
        // indexer must still place section 'N' at Nia New's row.
        TestPortal.server().data.getAsJsonArray("users").get(5).getAsJsonObject().addProperty("last_name", "");
        ListView list = residents();
        // The section is passed as the char code 'N', so the indexer is asked by letter, not by a
        // section index.
        assertEquals(names(list).indexOf("Nia New"), ((SectionIndexer) list.getAdapter()).getPositionForSection('N'));
    }

    @Test
    public void searchAsksThePortalForTheTabsPeopleOnce() throws Exception {
        ListView list = residents();
        // The search button swaps the tab buttons out (GONE) for the search field.
        mMain.findViewById(R.id.res_contacts_btn_search).performClick();
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.res_contacts_field_search).getVisibility());
        assertEquals(View.GONE, mMain.findViewById(R.id.res_contacts_layout_btns).getVisibility());

        // a space survives the trip only when the term is encoded once
        search("Sam Lee");
        // Resident search goes to the portal, so the result arrives asynchronously and needs
        // waitFor.
        TestPortal.waitFor(() -> names(list).equals(List.of("Sam Lee")));
        // Changing tab with the term still set asks the portal again for the leadership tab;
        // nobody there matches "Sam Lee", so the list empties.
        mMain.findViewById(R.id.res_contacts_btn_leadership).performClick();
        TestPortal.waitFor(() -> list.getAdapter().getCount() == 0);
        search("mor");
        TestPortal.waitFor(() -> names(list).equals(List.of("Pat Morgan")));
        // Clearing the term brings back the full leadership list synchronously, with no wait.
        search("");
        assertEquals(List.of("Portal Admin", "Pat Morgan"), names(list));
    }

    @Test
    public void yearFiltersKeepOnlyTheirYears() throws Exception {
        ListView list = residents();
        CheckBox one = mMain.findViewById(R.id.res_contacts_check_year_one);
        CheckBox two = mMain.findViewById(R.id.res_contacts_check_year_two);
        CheckBox three = mMain.findViewById(R.id.res_contacts_check_year_three);
        // With years two and three unchecked only year-one residents remain: Sam Lee and Nia New.
        two.setChecked(false);
        three.setChecked(false);
        TestPortal.waitFor(() -> names(list).equals(List.of("Sam Lee", "Nia New")));
        one.setChecked(false);
        three.setChecked(true);
        // Only year three checked leaves Lee Park; the next swap to year two alone leaves Jane
        // Doe, who showed "Year 2" above.
        TestPortal.waitFor(() -> names(list).equals(List.of("Lee Park")));
        three.setChecked(false);
        two.setChecked(true);
        TestPortal.waitFor(() -> names(list).equals(List.of("Jane Doe")));

        // leadership has year "0": the first box keeps it
        mMain.findViewById(R.id.res_contacts_btn_leadership).performClick();
        // On the leadership tab the first box takes the one-trainee label from
        // res_contacts_one_trainee.
        assertEquals(mMain.getString(R.string.res_contacts_one_trainee), one.getText().toString());
        one.setChecked(true);
        TestPortal.waitFor(() -> names(list).equals(List.of("Portal Admin", "Pat Morgan")));
        // All leadership people are in year "0", so unchecking the first box leaves nothing.
        one.setChecked(false);
        TestPortal.waitFor(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void yearFilterAfterAClearedSearchListsTheOtherYears() throws Exception {
        ListView list = residents();
        mMain.findViewById(R.id.res_contacts_btn_search).performClick();
        search("xyz");
        TestPortal.waitFor(() -> list.getAdapter().getCount() == 0);
        // Clearing the "xyz" search must not leave its empty result behind: the year filter that
        // follows works on the whole list, so dropping year two leaves the other three residents.
        mMain.findViewById(R.id.search_field_clear).performClick();
        ((CheckBox) mMain.findViewById(R.id.res_contacts_check_year_two)).setChecked(false);
        TestPortal.waitFor(() -> names(list).equals(List.of("Sam Lee", "Nia New", "Lee Park")));
    }

    @Test
    public void medicalContactsRotatedBeforeTheyLoadAreAskedForAgain() throws Exception {
        // The activity is recreated while the departments request is unanswered; departments()
        // passes only if the new screen asks again and shows all three.
        ActivityController<MainActivity> c = openUnanswered(R.id.home_btn_medical_contacts, ActivityController::recreate);
        departments(c.get());
    }

    @Test
    public void medicalContactsLeftBeforeTheyLoadShowOnReturnAndAfterAnotherScreen() throws Exception {
        // A pause, stop, start and resume while the request is pending; the answer must still
        // reach the screen, and after visiting another screen all three departments show without
        // waiting.
        ActivityController<MainActivity> c = openUnanswered(R.id.home_btn_medical_contacts, a -> a.pause().stop().start().resume());
        departments(c.get());
        elsewhereAndBack(c.get());
        ExpandableListView again = c.get().findViewById(R.id.med_contacts_list);
        assertEquals(3, again.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void aPhoneNumberThatCannotBeFormattedShowsAsGiven() throws Exception {
        JsonObject operator = new JsonObject();
        operator.addProperty("name", "Operator");
        operator.addProperty("phone", "0");
        // The operator is appended to the second department's contacts, where the child lookup
        // below finds it at (1, 1).
        TestPortal.server().data.getAsJsonArray("departments").get(1).getAsJsonObject().getAsJsonArray("contacts").add(operator);
        mMain.findViewById(R.id.home_btn_medical_contacts).performClick();
        shadowOf(mMain.getMainLooper()).idle();
        View child = departments(mMain).getChildView(1, 1, true, null, mMain.findViewById(R.id.med_contacts_list));
        // A number that cannot be formatted keeps its text as given, "0", rather than the "(614)
        // 555-1201" style.
        assertEquals("0", ((TextView) child.findViewById(R.id.expandable_item_med_contacts_child_phone)).getText().toString());
    }

    @Test
    public void residentContactsShowOnceAfterARotationBeforeTheyLoadAndAfterAnotherScreen() throws Exception {
        List<String> all = List.of("Jane Doe", "Sam Lee", "Nia New", "Lee Park");
        // The recreate happens while the resident request is unanswered; the exact four names rule
        // out the list being filled twice.
        ActivityController<MainActivity> c = openUnanswered(R.id.home_btn_residential_contacts, ActivityController::recreate);
        ListView list = c.get().findViewById(R.id.res_contacts_list);
        TestPortal.waitFor(() -> names(list).equals(all));
        elsewhereAndBack(c.get());
        ListView again = c.get().findViewById(R.id.res_contacts_list);
        // The loading view is a sibling of the list in the same parent.
        View loading = ((View) again.getParent()).findViewById(R.id.loading);
        // After coming back the screen may load again; waiting for the spinner to hide lets the
        // list settle before its names are compared.
        TestPortal.waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(all, names(again));
        // The residents tab is still the selected one after the round trip.
        assertTrue(c.get().findViewById(R.id.res_contacts_btn_residents).isSelected());
    }

    @Test
    public void aRecycledRowForSomeoneWithoutAPhotoShowsTheBlankProfile() throws Exception {
        ListView list = residents();
        // Row 0 stands for a resident with a photo; the bitmap set on its image stands for that
        // photo.
        View row = list.getAdapter().getView(0, null, list);
        ImageView photo = row.findViewById(R.id.item_resident_contact_img);
        // the photo the row showed for someone with an image
        photo.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Passing row 0's view as convertView makes the adapter reuse it for Sam Lee, who has no
        // photo, so the image must be reset to img_profile_blank.
        list.getAdapter().getView(1, row, list);
        assertEquals(R.drawable.img_profile_blank, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void residentContactsThatCannotLoadSaySo() throws Exception {
        // the portal turns the session away: its answer has no user list
        PreferenceUtils.setAuthToken(mMain, "expired");
        // The click is not followed by idling; waitFor polls until the failure toast appears.
        mMain.findViewById(R.id.home_btn_residential_contacts).performClick();
        TestPortal.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mMain.getString(R.string.res_contacts_load_failed), ShadowToast.getTextOfLatestToast());
        View list = mMain.findViewById(R.id.res_contacts_list);
        // The failure also hides the loading spinner, not only the toast.
        assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.loading).getVisibility());
    }
}
