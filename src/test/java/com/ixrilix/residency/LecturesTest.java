/*
 * Robolectric tests of the lectures screens on a small screen, run against a portal that is
 * restarted before each test. setUp resets the shell, opens the main activity, taps the lectures
 * button and waits until the schedule tab reports 7 lectures. The tests cover the schedule and
 * completed tabs, a lecture's detail, the evaluation survey, logging another lecture with the
 * pickers, answers that arrive late for a tab, and a save the server refuses. The WebView survey
 * is played out by hand: the test makes HTTP requests to the survey URL and then calls the page's
 * JavaScript bridge through reflection. Helpers always look up the current fragment, and most of
 * them idle the main looper so that fragment changes finish before the next check.
 */
package com.ixrilix.residency;

import android.app.Instrumentation;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixrilix.residency.model.Story;
import com.ixrilix.residency.ui.FragmentAddCustomLecture;
import com.ixrilix.residency.ui.FragmentLectureDetail;
import com.ixrilix.residency.ui.FragmentLectureEvaluation;
import com.ixrilix.residency.ui.FragmentLectures;
import com.ixrilix.residency.ui.MainActivity;
import com.ixrilix.residency.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Lectures from the home button: the schedule and completed tabs, a lecture's detail, its evaluation
 * survey, and logging another lecture with the date and time pickers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h400dp")
public class LecturesTest {

    /**
     * Set in setUp, and read by every helper to reach the current fragment and the main looper.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        ShellTest.reset();
        TestPortal.restart();
        mMain = ShellTest.main();
        mMain.findViewById(R.id.home_btn_lectures).performClick();
        // Waits for both the fragment type and the total, because the list comes from the portal
        // after the fragment appears.
        TestPortal.waitFor(() -> shown() instanceof FragmentLectures && text(R.id.fragment_lectures_total_lectures).equals("7"));
    }

    /**
     * Looked up fresh on each call, because navigation replaces the fragment and a reference held
     * from before would point at a detached one.
     */
    private Fragment shown() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String text(int id) {
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    private ListView list() {
        return shown().getView().findViewById(R.id.fragment_lectures_list);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            titles.add(((Story) list().getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * Idles the looper after the tap so that posted work and fragment transactions run before the
     * caller checks anything.
     */
    private void click(int id) {
        shown().getView().findViewById(id).performClick();
        shadowOf(mMain.getMainLooper()).idle();
    }

    private void openRow(String title) {
        // indexOf gives -1 when no row has this title.
        int pos = titles().indexOf(title);
        list().performItemClick(list().getAdapter().getView(pos, null, list()), pos, pos);
        shadowOf(mMain.getMainLooper()).idle();
    }

    private void showCompleted(int count) throws Exception {
        click(R.id.fragment_lectures_completed_button);
        // The completed list is fetched from the portal, so the helper waits until the total shows
        // the expected count.
        TestPortal.waitFor(() -> text(R.id.fragment_lectures_total_lectures).equals(String.valueOf(count)));
    }

    @Test
    public void scheduleByDateScrolledToTodayAndCompletedTabWithoutEvaluation() throws Exception {
        // The seven scheduled lectures, in the order the adapter holds them.
        assertEquals(List.of("Fluids and electrolytes", "Neonatal jaundice", "Asthma management", "Child abuse recognition",
                "Congenital heart disease", "Febrile infant", "Developmental milestones"), titles());
        // The list scrolls after it loads, so the test waits for row 3, today's lecture, to become
        // the first visible row.
        TestPortal.waitFor(() -> list().getFirstVisiblePosition() == 3);
        View row = list().getAdapter().getView(3, null, list());
        // The expected time comes from the item's own milliseconds, so a lecture at noon would
        // show as "12:00 PM" under the h:mm a pattern.
        Date noon = new Date(((Story) list().getAdapter().getItem(3)).getDateInMilliseconds());
        assertEquals(new SimpleDateFormat("EEE, MM/dd/yyyy").format(new Date()),
                ((TextView) row.findViewById(R.id.lecture_list_item_detail_title)).getText().toString());
        assertEquals("Child abuse recognition", ((TextView) row.findViewById(R.id.lecture_list_item_detail_name)).getText().toString());
        assertEquals(new SimpleDateFormat("h:mm a").format(noon), ((TextView) row.findViewById(R.id.lecture_list_item_time)).getText().toString());
        assertTrue(shown().getView().findViewById(R.id.fragment_lectures_attend_another_button).isShown());

        // completed = the lectures Jane evaluated (seed: one)
        showCompleted(1);
        assertEquals(List.of("Fluids and electrolytes"), titles());
        // The attend-another button shows on the schedule tab and is hidden on the completed tab.
        assertFalse(shown().getView().findViewById(R.id.fragment_lectures_attend_another_button).isShown());
        openRow("Fluids and electrolytes");
        assertEquals("Fluids and electrolytes", text(R.id.lecture_detail_subtitle));
        // A lecture that has already been evaluated shows no evaluation button.
        assertFalse(shown().getView().findViewById(R.id.lecture_detail_evaluation).isShown());
    }

    @Test
    public void detailsEvaluationSurveySubmitsAndReturnsToTheListWhereTheLectureIsCompleted() throws Exception {
        openRow("Neonatal jaundice");
        assertTrue(shown() instanceof FragmentLectureDetail);
        assertEquals("Neonatal jaundice", text(R.id.lecture_detail_title));
        assertEquals("Auditorium A", text(R.id.lecture_detail_location));
        assertEquals("Bilirubin physiology, phototherapy thresholds and exchange transfusion.",
                text(R.id.lecture_detail_details).trim());
        click(R.id.lecture_detail_evaluation);
        assertTrue(shown() instanceof FragmentLectureEvaluation);
        WebView web = shown().getView().findViewById(R.id.lecture_evaluation_web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        // Only the prefix is checked, because the loaded URL may carry more after user=2.
        assertTrue(url, url.startsWith(TestPortal.server().url() + "surveys/12?user=2"));

        // What the survey page does in the WebView: the form posts its answers, then calls Android.onFormFinish().
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // The Robolectric WebView does not run the page, so the test fetches the HTML itself and
        // checks that it calls the bridge.
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("Evaluation: Neonatal jaundice") && html.contains("Android.onFormFinish()"));
        // A second connection posts the form answers as a url-encoded body, the same way the
        // survey form would.
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("rating=4&comments=Very+good".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        // Gets the object the fragment registered under "Android". Its class is not known to the
        // test, so the method is found and called by reflection, with setAccessible in case that
        // class is not public.
        Object android = shadowOf(web).getJavascriptInterface("Android");
        Method finish = android.getClass().getMethod("onFormFinish");
        finish.setAccessible(true);
        finish.invoke(android);
        // Lets the callback's navigation back to the list complete.
        shadowOf(mMain.getMainLooper()).idle();

        assertTrue(shown() instanceof FragmentLectures);
        showCompleted(2);
        assertEquals(List.of("Fluids and electrolytes", "Neonatal jaundice"), titles());
        // Evaluations are stored under the user id "2" that the survey URL carried; index 1 is the
        // new answer, which follows the seeded one.
        JsonArray answers = TestPortal.server().data.getAsJsonObject("lecture_evaluations").getAsJsonArray("2");
        assertEquals("Very good", answers.get(1).getAsJsonObject().get("comments").getAsString());
    }

    @Test
    public void attendAnotherLogsALectureWithThePickersAndItShowsInBothTabs() throws Exception {
        click(R.id.fragment_lectures_attend_another_button);
        assertTrue(shown() instanceof FragmentAddCustomLecture);
        View form = shown().getView();
        ((EditText) form.findViewById(R.id.lecture_add_additional_title_edit_text)).setText("Grand rounds: sepsis");
        ((EditText) form.findViewById(R.id.lecture_add_additional_location_edit_text)).setText("Children's hospital");
        ((EditText) form.findViewById(R.id.lecture_add_additional_details_edit_text)).setText("Visiting professor");

        // Focusing the date field opens the calendar dialog. Done on the calendar is followed by
        // the clock dialog, and Done on the clock fills the field.
        form.findViewById(R.id.lecture_add_additional_date_edit_text).requestFocus();
        pickerDone(R.id.done);       // the calendar: today
        pickerDone(R.id.done_button); // the clock: now
        String shownDate = ((EditText) form.findViewById(R.id.lecture_add_additional_date_edit_text)).getText().toString();
        // The first ten characters are the dd/MM/yyyy date, and the time follows them.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), shownDate.substring(0, 10));

        click(R.id.lecture_add_additional_button);
        TestPortal.waitFor(() -> shown() instanceof FragmentLectures && text(R.id.fragment_lectures_total_lectures).equals("8"));
        assertTrue(titles().contains("Grand rounds: sepsis"));
        showCompleted(2);
        // In the completed tab, the new lecture sits after the seeded evaluated one.
        assertEquals("Grand rounds: sepsis", titles().get(1));
        // Reads the stored story at index 11 as the lecture this save added.
        JsonObject logged = TestPortal.server().data.getAsJsonArray("stories").get(11).getAsJsonObject();
        assertEquals("Children's hospital", logged.get("location").getAsString());
        // The server stores seconds, so the current time is divided by 1000, and 120 seconds of
        // slack covers the time elapsed since "now" was picked.
        assertEquals(System.currentTimeMillis() / 1000, logged.get("date").getAsLong(), 120);
    }

    /** Whether the lectures screen has its answer for a tab (mLecturesLoaded, mCompletedLecturesLoaded). */
    private boolean loaded(String flag) {
        try {
            Field f = FragmentLectures.class.getDeclaredField(flag);
            f.setAccessible(true);
            return f.getBoolean(shown());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aLateAnswerForTheOtherTabLeavesTheTabTheUserChose() throws Exception {
        // the completed answer comes after the user went back to the schedule
        shown().getView().findViewById(R.id.fragment_lectures_completed_button).performClick();
        // The completed tap above does not idle the looper, so its request is still pending when
        // this tap returns to the schedule.
        click(R.id.fragment_lectures_schedule_button);
        // Once the late completed answer arrives, the schedule must stay selected and still show
        // 7.
        TestPortal.waitFor(() -> loaded("mCompletedLecturesLoaded"));
        assertTrue(shown().getView().findViewById(R.id.fragment_lectures_schedule_button).isSelected());
        assertEquals("7", text(R.id.fragment_lectures_total_lectures));

        // back on the completed tab after a pause, the schedule answer comes after the user left the schedule again
        click(R.id.fragment_lectures_completed_button);
        // Pauses and resumes the activity while the completed tab is chosen, then waits for the
        // completed flag again.
        new Instrumentation().callActivityOnPause(mMain);
        new Instrumentation().callActivityOnResume(mMain);
        TestPortal.waitFor(() -> loaded("mCompletedLecturesLoaded"));
        // The schedule tap is not idled, so the schedule answer arrives after the user has already
        // chosen completed again.
        shown().getView().findViewById(R.id.fragment_lectures_schedule_button).performClick();
        click(R.id.fragment_lectures_completed_button);
        TestPortal.waitFor(() -> loaded("mLecturesLoaded"));
        assertTrue(shown().getView().findViewById(R.id.fragment_lectures_completed_button).isSelected());
        assertEquals(List.of("Fluids and electrolytes"), titles());
    }

    @Test
    public void aLectureTheServerRefusesKeepsTheFormAndSaysSo() throws Exception {
        click(R.id.fragment_lectures_attend_another_button);
        ((EditText) shown().getView().findViewById(R.id.lecture_add_additional_title_edit_text)).setText("Grand rounds: sepsis");
        // Swaps the stored token so that the portal refuses the save.
        PreferenceUtils.setAuthToken(mMain, "expired");
        click(R.id.lecture_add_additional_button);
        // Also stops waiting if the form leaves, so a wrong outcome fails the assertions below
        // rather than timing out.
        TestPortal.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || !(shown() instanceof FragmentAddCustomLecture));
        assertEquals("The lecture could not be saved", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof FragmentAddCustomLecture);
    }

    /** Taps Done on the picker dialog showing now (both pickers are shown with the tag "FragmentLectures"). */
    private void pickerDone(int doneId) {
        // Idles first so the dialog for this step is committed before it is looked up by tag.
        shadowOf(mMain.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag(FragmentLectures.TAG);
        // The Done button's id differs between the calendar and the clock, so the caller passes it
        // in.
        picker.getView().findViewById(doneId).performClick();
        shadowOf(mMain.getMainLooper()).idle();
    }
}
