/*
 * Robolectric tests that drive the glossary screens against the test portal, signed in as a
 * resident before each test. One test opens the glossary from the main activity's left drawer,
 * then waits for the word list, filters it, opens a word and checks the share intent. Another
 * checks that the manifest sends an app link to the glossary and that the screen shows the word
 * named in the link. A third checks how the filter matches text. The helpers `shown` and `words`
 * read whatever fragment and adapter are current at the moment they are called.
 */
package com.ixrilix.residency;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrilix.residency.model.Glossary;
import com.ixrilix.residency.model.Link;
import com.ixrilix.residency.ui.ActivityGlossary;
import com.ixrilix.residency.ui.MainActivity;
import com.ixrilix.residency.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The glossary: from the left drawer's entry, the word list, its filter, a word, sharing; a word by link. */
@RunWith(RobolectricTestRunner.class)
public class GlossaryTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // Clears the static prefs field so that nothing an earlier test left there carries over,
        // and does so before sign-in writes anything.
        PreferenceUtils.prefs = null;
        mContext = RuntimeEnvironment.getApplication();
        // Called only for its effect on the portal; the returned server is not kept here.
        TestPortal.server();
        TestPortal.signIn(mContext, "jane@example.com", "resident1");
    }

    @Test
    public void drawerEntryListsFiltersShowsAndSharesAWord() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.drawer_left_list);
        String entry = main.getString(R.string.title_epic_guide);
        // The drawer adapter fills after setup, so the scan below has to wait until it has rows.
        TestPortal.waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 0);
        // The scan has no upper bound, so it relies on a drawer row whose title equals the
        // localized title_epic_guide string.
        int pos = 0;
        while (!entry.equals(((Link) drawer.getAdapter().getItem(pos)).getTitle())) {
            pos++;
        }
        // Passes a fresh row view from the adapter and uses pos as both position and id.
        drawer.performItemClick(drawer.getAdapter().getView(pos, null, drawer), pos, pos);
        // Robolectric records the started intent instead of launching it, and this call takes that
        // intent from the record.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityGlossary.class.getName(), intent.getComponent().getClassName());

        // Builds the glossary activity from the recorded intent, so it receives the same extras
        // the drawer sent.
        ActivityGlossary glossary = Robolectric.buildActivity(ActivityGlossary.class, intent).setup().get();
        View screen = shown(glossary);
        ListView list = screen.findViewById(R.id.quick_guide_list);
        // GET glossaries/1: the words of service line 1 only
        TestPortal.waitFor(() -> list.getAdapter().getCount() == 4);

        ((EditText) screen.findViewById(R.id.search_field)).setText("cardia");
        // The lowercase "cardia" matches Tachycardia and Bradycardia but not "Cardiac arrest", and
        // the list keeps the adapter's order.
        TestPortal.waitFor(() -> words(list).equals(Arrays.asList("Tachycardia", "Bradycardia")));

        // Row 1 of the filtered list is Bradycardia.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // `shown` is read again on each poll because opening a word puts a new fragment in the
        // container, and only the detail layout has content_web_view.
        TestPortal.waitFor(() -> shown(glossary).findViewById(R.id.content_web_view) != null);
        View detail = shown(glossary);
        assertEquals("Bradycardia", ((TextView) detail.findViewById(R.id.subtitle)).getText().toString());

        // The share is started as a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        detail.findViewById(R.id.btn_bookmark).performClick();
        Intent chooser = shadowOf(glossary).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the word, then a newline, then the definition's HTML unchanged.
        assertEquals("Bradycardia\n<p>A heart rate below the normal range for age.</p>",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(glossary.getString(R.string.glossary_title), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void appLinkShowsTheWordFetchedById() throws Exception {
        Uri link = Uri.parse(mContext.getString(R.string.app_link_scheme) + "://"
                + mContext.getString(R.string.app_link_glossary) + "/13");
        Intent intent = new Intent(Intent.ACTION_VIEW, link);
        // the manifest routes the link to the glossary
        assertEquals(ActivityGlossary.class.getName(),
                mContext.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        // setClass makes the intent explicit but keeps its data Uri, so the activity still reads
        // id 13 from the link.
        ActivityGlossary glossary = Robolectric.buildActivity(ActivityGlossary.class,
                intent.setClass(mContext, ActivityGlossary.class)).setup().get();
        // GET glossaries?word_id=13
        TestPortal.waitFor(() -> "Cardiac arrest".equals(
                ((TextView) shown(glossary).findViewById(R.id.subtitle)).getText().toString()));
        assertEquals(View.VISIBLE, shown(glossary).findViewById(R.id.content_web_view).getVisibility());
    }

    /** The filter keeps words that contain the typed text, case and all; emptying the field shows every word. */
    @Test
    public void filterIsACaseSensitiveSubstringMatch() throws Exception {
        // With this extra set to 1, the activity opens straight on the word list, which the
        // lookups below depend on.
        ActivityGlossary glossary = Robolectric.buildActivity(ActivityGlossary.class,
                new Intent(mContext, ActivityGlossary.class).putExtra("fragment_to_display", 1)).setup().get();
        ListView list = shown(glossary).findViewById(R.id.quick_guide_list);
        EditText search = shown(glossary).findViewById(R.id.search_field);
        TestPortal.waitFor(() -> list.getAdapter().getCount() == 4);

        search.setText("Cardia");
        // The capital C excludes Tachycardia and Bradycardia and keeps only "Cardiac arrest".
        TestPortal.waitFor(() -> words(list).equals(Arrays.asList("Cardiac arrest")));

        search.setText("");
        TestPortal.waitFor(() -> list.getAdapter().getCount() == 4);
    }

    /**
     * Returns the view of the fragment currently in fragment_container, so callers must call it
     * again after any navigation.
     */
    private static View shown(ActivityGlossary activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    private static List<String> words(ListView list) {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is cast to Glossary, so the list must hold only glossary words.
            words.add(((Glossary) list.getAdapter().getItem(i)).getWord());
        }
        return words;
    }
}
