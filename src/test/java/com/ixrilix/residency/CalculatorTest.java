/*
 * Drives MainActivity under Robolectric against the test portal server. Each test opens a
 * calculator through open, which builds a fresh activity, taps the home calculators button, waits
 * for the list to load and clicks the row whose Calculator id matches. Inputs are typed into
 * EditTexts and spinners are set by position. calculate presses the calculate button and reads the
 * result text, which is compared with values worked out in the comments. The last tests check that
 * empty, zero or "." inputs get the calc_error message and no result.
 */
package com.ixrilix.residency;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.ixrilix.residency.model.Calculator;
import com.ixrilix.residency.ui.MainActivity;
import com.ixrilix.residency.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calculators: the list from GET calculators or the built-in one, and each calculator's formula
 * through its screen, opened from the home button as a user does (values checked by hand).
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    /**
     * Replaced by each call to open, so a test that opens several calculators reads the latest
     * activity.
     */
    private MainActivity mMain;
    /**
     * Assigned inside the wait condition in open, once the list view exists.
     */
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        // Reset before each test so the static field does not keep what an earlier test left in
        // it.
        PreferenceUtils.prefs = null;
        TestPortal.server();
        TestPortal.signIn(RuntimeEnvironment.getApplication(), "jane@example.com", "resident1");
    }

    @Test
    public void listComesFromTheServerAndOpensTheCalculatorByItsId() throws Exception {
        View v = open(2);
        // The server's list has eleven rows with "A-a O2 Gradient" first; id 2 is the BMI screen.
        assertEquals(11, mList.getAdapter().getCount());
        assertEquals("A-a O2 Gradient", name(0));
        assertEquals("Body Mass Index", text(v, R.id.subtitle));
        type(v, R.id.calc_bmi_weight, "150");
        type(v, R.id.calc_bmi_height, "65");
        // 150 / 65^2 * 703
        assertEquals("24.96 kg/m²", calculate(v));
        // 65² = 4225, 150 / 4225 = 0.035503, times 703 is 24.958, shown to two places; once a
        // result is shown the share button is visible.
        assertEquals(View.VISIBLE, v.findViewById(R.id.calc_btn_share).getVisibility());
    }

    @Test
    public void builtInListWhenTheServerHasNone() throws Exception {
        PortalServer server = TestPortal.server();
        // Takes the server's calculators array out and puts an empty one in, so the app gets no
        // calculators and uses its built-in list.
        JsonArray calculators = server.data.remove("calculators").getAsJsonArray();
        try {
            server.data.add("calculators", new JsonArray());
            View v = open(8);
            // The built-in list also has eleven rows but starts with BMI and ends with the
            // infusion calculator, an order unlike the server's; open still finds id 8 because it
            // searches by id.
            assertEquals(11, mList.getAdapter().getCount());
            assertEquals(mMain.getString(R.string.calc_bmi_title), name(0));
            assertEquals(mMain.getString(R.string.calc_infusion_title), name(10));
            assertEquals(mMain.getString(R.string.calc_volume_title), text(v, R.id.subtitle));
        } finally {
            // Puts the original array back even if an assertion fails, so the server data is as
            // before for later tests.
            server.data.add("calculators", calculators);
        }
    }

    @Test
    public void aaGradient() throws Exception {
        View v = open(10);
        type(v, R.id.calc_aa_fio2, "0.21");
        type(v, R.id.calc_aa_paco2, "40");
        // 713 × 0.21 = 149.73 and 40 / 0.8 = 50, so 149.73 − 50 − 90 = 9.73.
        type(v, R.id.calc_aa_pao2, "90");
        // 713 * 0.21 - 40 / 0.8 - 90
        assertEquals("9.73 mmHg", calculate(v));
    }

    @Test
    public void bmiMetric() throws Exception {
        View v = open(2);
        assertEquals("lb", text(v, R.id.calc_bmi_weight_unit));
        // Unit position 1 switches the screen to metric, relabelling weight to kg and height to m.
        select(v, R.id.calc_spinner_unit_type, 1);
        assertEquals("kg", text(v, R.id.calc_bmi_weight_unit));
        assertEquals("m", text(v, R.id.calc_bmi_height_unit));
        type(v, R.id.calc_bmi_weight, "70");
        // 1.75² = 3.0625 and 70 / 3.0625 = 22.857, shown as 22.86.
        type(v, R.id.calc_bmi_height, "1.75");
        // 70 / 1.75^2
        assertEquals("22.86 kg/m²", calculate(v));
    }

    @Test
    public void bloodPressure() throws Exception {
        View v = open(1);
        type(v, R.id.calc_bp_sbp, "120");
        // 40 / 3 = 13.333, plus 80 gives 93.33.
        type(v, R.id.calc_bp_dbp, "80");
        // 80 + (120 - 80) / 3
        assertEquals("93.33 mmHg (MAP)", calculate(v));
        // Formula position 1 works DBP out from SBP alone, so the DBP field's layout is hidden.
        select(v, R.id.calc_spinner_formula_type, 1);
        assertEquals(View.GONE, v.findViewById(R.id.calc_bp_layout_dpb).getVisibility());
        // 2 * 120 / 3
        assertEquals("80 mmHg (DBP)", calculate(v));
    }

    @Test
    public void bodySurfaceArea() throws Exception {
        View v = open(3);
        type(v, R.id.calc_bsa_weight, "70");
        type(v, R.id.calc_bsa_height, "170");
        // Mosteller: sqrt(170 * 70 / 3600) = 1.818
        assertEquals("1.82", calculate(v));
        // Formula position 1 switches to DuBois; Mosteller's 1.818 shows as 1.82 and DuBois's
        // 1.810 as 1.81.
        select(v, R.id.calc_spinner_formula_type, 1);
        // DuBois: 0.007184 * 170^0.725 * 70^0.425 = 0.007184 * 41.407 * 6.0837 = 1.810
        assertEquals("1.81", calculate(v));
    }

    @Test
    public void qtc() throws Exception {
        View v = open(6);
        type(v, R.id.calc_qt_qt_interval, "400");
        // sqrt(0.64) = 0.8, so 400 / 0.8 = 500.
        type(v, R.id.calc_qt_rr_interval, "0.64");
        // 400 / sqrt(0.64)
        assertEquals("500", calculate(v));
    }

    @Test
    public void length() throws Exception {
        View v = open(4);
        type(v, R.id.calc_length_input, "1");
        // 100 / 2.54 = 39.37 in, and 39.37 / 12 = 3.28084 ft.
        select(v, R.id.calc_spinner_unit_type, 3);
        // m to ft: 100 cm / 2.54 / 12
        assertEquals("3.28084 ft", calculate(v));
        // With formula position 4 the input is inches, as the "in" label shows, and unit position
        // 1 gives cm: 1 in is 2.54 cm.
        select(v, R.id.calc_spinner_formula_type, 4);
        select(v, R.id.calc_spinner_unit_type, 1);
        assertEquals("in", text(v, R.id.calc_length_unit));
        assertEquals("2.54 cm", calculate(v));
    }

    @Test
    public void pressure() throws Exception {
        View v = open(5);
        type(v, R.id.calc_pressure_input, "380");
        // Unit position 2 gives atm: 380 / 760 = 0.5.
        select(v, R.id.calc_spinner_unit_type, 2);
        // 380 / 760
        assertEquals("0.5 atm", calculate(v));
        select(v, R.id.calc_spinner_formula_type, 1);
        select(v, R.id.calc_spinner_unit_type, 0);
        // Formula position 1 reads the input as cmH2O and unit position 0 gives mmHg.
        type(v, R.id.calc_pressure_input, "100");
        // 100 cmH2O * 0.735
        assertEquals("73.5 mmHg", calculate(v));
    }

    @Test
    public void temperature() throws Exception {
        View v = open(7);
        type(v, R.id.calc_temp_input, "37");
        // 9 × 37 = 333, / 5 = 66.6, + 32 = 98.6.
        select(v, R.id.calc_spinner_unit_type, 1);
        // 9 * 37 / 5 + 32
        assertEquals("98.6 °F", calculate(v));
        select(v, R.id.calc_spinner_formula_type, 2);
        // 273.15 K is 0 °C, which is 32 °F, so formula position 2 reads the input as kelvin.
        type(v, R.id.calc_temp_input, "273.15");
        assertEquals("32 °F", calculate(v));
    }

    @Test
    public void volume() throws Exception {
        View v = open(8);
        type(v, R.id.calc_volume_input, "1");
        select(v, R.id.calc_spinner_formula_type, 4);
        // The formula spinner is set before the unit spinner, here and in the other converter
        // tests.
        select(v, R.id.calc_spinner_unit_type, 5);
        // 1 tbsp = 3 tsp
        assertEquals("3 tsp", calculate(v));
        select(v, R.id.calc_spinner_formula_type, 2);
        select(v, R.id.calc_spinner_unit_type, 1);
        assertEquals("946.353 mL", calculate(v));
    }

    @Test
    public void weight() throws Exception {
        View v = open(9);
        type(v, R.id.calc_weight_input, "1");
        select(v, R.id.calc_spinner_unit_type, 3);
        // kg * 2.2
        assertEquals("2.2 lbs", calculate(v));
        select(v, R.id.calc_spinner_formula_type, 4);
        select(v, R.id.calc_spinner_unit_type, 0);
        type(v, R.id.calc_weight_input, "16");
        // 16 oz = 1 lb = 0.454 kg
        assertEquals("0.454 kg", calculate(v));
    }

    @Test
    public void glucoseInfusionRate() throws Exception {
        View v = open(11);
        type(v, R.id.calc_infusion_wieight, "5");
        type(v, R.id.calc_infusion_rate, "10");
        // 0.1 × 10 × 1000 = 1000 and 60 × 5 = 300, so 1000 / 300 = 3.3333.
        type(v, R.id.calc_infusion_conc, "0.1");
        // 0.1 * 10 * 1000 / (60 * 5)
        assertEquals("3.3333 mg/kg/min", calculate(v));
        select(v, R.id.calc_spinner_unit_type, 1);
        assertEquals("lbs", text(v, R.id.calc_infusion_weight_unit));
        // With unit position 1 the weight is in lbs: 11 × 0.454 = 4.994 kg, 60 × 4.994 = 299.64,
        // and 1000 / 299.64 = 3.3373.
        type(v, R.id.calc_infusion_wieight, "11");
        // 11 lbs * 0.454 = 4.994 kg
        assertEquals("3.3373 mg/kg/min", calculate(v));
    }

    /** An empty field is flagged and gives no result (a zero weight too, for GIR); the converters read it as 0. */
    @Test
    public void missingInputs() throws Exception {
        View v = open(10);
        type(v, R.id.calc_aa_fio2, "0.21");
        type(v, R.id.calc_aa_paco2, "40");
        // PaO2 was left empty, so there is no result, only that field gets the error, the filled
        // FiO2 field has none, and the results layout stays hidden.
        assertEquals("", calculate(v));
        assertEquals(mMain.getString(R.string.calc_error), ((EditText) v.findViewById(R.id.calc_aa_pao2)).getError());
        assertNull(((EditText) v.findViewById(R.id.calc_aa_fio2)).getError());
        assertEquals(View.GONE, v.findViewById(R.id.calc_layout_results).getVisibility());

        v = open(11);
        // Weight is a divisor in the rate, and a zero weight is flagged like a missing one with no
        // result shown.
        type(v, R.id.calc_infusion_wieight, "0");
        type(v, R.id.calc_infusion_rate, "10");
        type(v, R.id.calc_infusion_conc, "0.1");
        assertEquals("", calculate(v));
        assertEquals(mMain.getString(R.string.calc_error),
                ((EditText) v.findViewById(R.id.calc_infusion_wieight)).getError());

        v = open(9);
        // The weight converter with nothing typed reads the empty field as 0 and shows "0 kg".
        assertEquals("0 kg", calculate(v));
    }

    /** A field holding only "." is flagged like an empty one on every calculator, and the app does not crash. */
    @Test
    public void unreadableInputs() throws Exception {
        // Each row is a calculator id followed by the ids of all its input fields.
        int[][] calculators = {
                {10, R.id.calc_aa_fio2, R.id.calc_aa_paco2, R.id.calc_aa_pao2},
                {2, R.id.calc_bmi_weight, R.id.calc_bmi_height},
                {1, R.id.calc_bp_sbp, R.id.calc_bp_dbp},
                {3, R.id.calc_bsa_weight, R.id.calc_bsa_height},
                {6, R.id.calc_qt_qt_interval, R.id.calc_qt_rr_interval},
                {11, R.id.calc_infusion_wieight, R.id.calc_infusion_rate, R.id.calc_infusion_conc},
                {4, R.id.calc_length_input}, {5, R.id.calc_pressure_input}, {7, R.id.calc_temp_input},
                {8, R.id.calc_volume_input}, {9, R.id.calc_weight_input}};
        for (int[] calculator : calculators) {
            View v = open(calculator[0]);
            for (int i = 1; i < calculator.length; i++) {
                // Every field gets ".", which cannot be read as a number.
                type(v, calculator[i], ".");
            }
            assertEquals("", calculate(v));
            for (int i = 1; i < calculator.length; i++) {
                assertEquals(mMain.getString(R.string.calc_error), ((EditText) v.findViewById(calculator[i])).getError());
            }
        }
    }

    /** Opens the calculator with this id as a user does: the home button, then its row in the list. */
    private View open(int calcId) throws Exception {
        // A new activity for each call, so a test can open several calculators in turn.
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mMain.findViewById(R.id.home_btn_calculators).performClick();
        // Waits until the current fragment's list is found, which also sets mList, has rows, and
        // its loading view is no longer visible, that is, the server or built-in list has loaded.
        TestPortal.waitFor(() -> current() != null && current().getView() != null
                && (mList = current().getView().findViewById(R.id.calc_list_listView)) != null
                && mList.getAdapter() != null && mList.getAdapter().getCount() > 0
                && current().getView().findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        int pos = 0;
        // Matches by id, not position, because the server and built-in lists order the calculators
        // differently.
        while (((Calculator) mList.getAdapter().getItem(pos)).getId() != calcId) {
            pos++;
        }
        // Clicks the row as ListView would, with a row view from the adapter and both position and
        // id set to pos.
        mList.performItemClick(mList.getAdapter().getView(pos, null, mList), pos, pos);
        // Waits until the calculator screen, recognised by its result field, has replaced the
        // list.
        TestPortal.waitFor(() -> current().getView() != null && current().getView().findViewById(R.id.calc_result) != null);
        // Runs work the screen posted while opening before the test types into it.
        idle();
        return current().getView();
    }

    private Fragment current() {
        // The fragment now in the activity's container, which changes from the list to the
        // calculator screen.
        return mMain.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String name(int pos) {
        return ((Calculator) mList.getAdapter().getItem(pos)).getName();
    }

    private static void idle() {
        // Advances the paused main looper by 100 ms, running the tasks that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void type(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    private static void select(View v, int id, int pos) {
        ((Spinner) v.findViewById(id)).setSelection(pos);
        // Spinner selection callbacks are delivered later through the main looper, so idle lets
        // the screen react to the new position before the next step.
        idle();
    }

    private static String calculate(View v) {
        // Gives "" when an input was flagged and no result was shown.
        v.findViewById(R.id.calc_btn_calculate).performClick();
        return text(v, R.id.calc_result);
    }
}
