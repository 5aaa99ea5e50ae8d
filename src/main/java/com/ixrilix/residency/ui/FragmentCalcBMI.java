package com.ixrilix.residency.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrilix.residency.AnalyticsIntentService;
import com.ixrilix.residency.NchApplication;
import com.ixrilix.residency.R;

import java.text.DecimalFormat;

/**
 * A UiFragment that allows the user to calculate the BMI
 */
public class FragmentCalcBMI extends BaseFragmentCalc implements View.OnClickListener {


    /**
     * Logcat tag for this class
     */
    public static final String TAG = "FragmentCalcBMI";

    /**
     * Input for patient height
     */
    private EditText mHeight;

    /**
     * UI that shows the unit measurement of height
     */
    private TextView mUnitHeight;

    /**
     * Input for patient weight
     */
    private EditText mWeight;

    /**
     * UI that shows the unit measurement of weight
     */
    private TextView mUnitWeight;



    /**
     * required public constructor
     */
    public FragmentCalcBMI() { }


    /**
     * Creates a new instance of the {@link FragmentCalcBMI} that can be
     * placed on a layout
     * @param title The name of this fragment (title) that relates to the proper item in dropdown
     * @return The new instance of {@link FragmentCalcBMI}
     */
    public static FragmentCalcBMI newInstance(String title) {
        FragmentCalcBMI frag = new FragmentCalcBMI();

        // The title goes in the arguments Bundle so it survives the framework recreating the
        // fragment through the empty constructor.
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);

        return frag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Must use the same "title" key that newInstance writes.
            mTitle = args.getString("title");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calc_bmi, container, false);
        setUpConstantUi(v);
        setUpBtnListeners(this);

        // GETS THE VIEWS THAT NEED TO BE UPDATE DURING THE SPINNER LISTENERS
        mUnitHeight = (TextView)v.findViewById(R.id.calc_bmi_height_unit);
        mUnitWeight = (TextView)v.findViewById(R.id.calc_bmi_weight_unit);

        // USER INPUT - WEIGHT AND HEIGHT
        mHeight = (EditText)v.findViewById(R.id.calc_bmi_height);
        mWeight = (EditText)v.findViewById(R.id.calc_bmi_weight);

        // DISABLES THE FORMULA SPINNER AND ITS LAYOUT
        mSpinnerFormula.setEnabled(false);
        // There is only one BMI formula, so the formula spinner is disabled. The unit spinner
        // stays active because the formula used depends on it.
        mFormulaLayout.setEnabled(false);
        hideBottom();

        mBtnCalc.setOnClickListener(this);
        mBtnShare.setOnClickListener(this);
        mBtnInfo.setOnClickListener(this);

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // this time we are setting up our own listeners, separate from the normal helper function
        ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(
                mActivity, R.array.calc_bmi_array_type, android.R.layout.simple_spinner_item);
        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerFormula.setAdapter(adapterType);
        mSpinnerFormula.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                hideBottom();
                // Stored for the shared fields; calculate() in this class never reads mFormulaPos.
                mFormulaPos = position;
            }


            /**
             * {@inheritDoc}
             */
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // CHANGES THE HEADER UNITS INSTEAD OF DOING ITEM LISTENER CONFIGURATION
        ArrayAdapter<CharSequence> adapterUnit = ArrayAdapter.createFromResource(
                mActivity, R.array.calc_bmi_array_unit, android.R.layout.simple_spinner_item);
        adapterUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerUnit.setAdapter(adapterUnit);
        mSpinnerUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                hideBottom();
                // Positions must follow the order of calc_bmi_array_unit: 0 is US (pounds, inches)
                // and 1 is metric (kilograms, meters). Any other position leaves the labels
                // unchanged. The Spinner also fires this for its initial selection, which sets the
                // labels on first display.
                mUnitPos = position;
                if (mUnitPos == 0) {
                    //  US UNITS OF MEASUREMENTS
                    mUnitHeight.setText(R.string.calc_bmi_height_unit_us);
                    mUnitWeight.setText(R.string.calc_bmi_weight_unit_us);

                } else if (mUnitPos == 1) {
                    // METRIC UNITS OF MEASUREMENTS
                    mUnitHeight.setText(R.string.calc_bmi_height_unit_metric);
                    mUnitWeight.setText(R.string.calc_bmi_weight_unit_metric);
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // Sends a "calcOpen" event every time this callback runs, including after the fragment is
        // recreated.
        mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(
                mActivity, "calcOpen",
                2, NchApplication.DEBUG));
    }


    @Override
    public void onClick(View v) {
        int vId = v.getId();

        if (vId == R.id.calc_btn_calculate) {
            calculate();

        } else if (vId == R.id.calc_btn_share) {
            share();

        } else if (vId == R.id.calc_btn_info) {
            info(R.drawable.calc_bmi);

        } else if (vId == R.id.calc_layout_formula) {
            mSpinnerFormula.performClick();

        } else if (vId == R.id.calc_layout_unit) {
            mSpinnerUnit.performClick();

        }
    }


    /**
     * Calls on the correct BMI calculation and prints out the result, if there
     * is no error in the user input
     */
    private void calculate() {
        // Clears the old result before validating, so a failed check leaves the result empty.
        mResult.setText("");

        View focusView = null;
        boolean canProceed = true;
        String error = getString(R.string.calc_error);
        // Both fields are always checked. If both fail, focus ends on height, because it is
        // checked last and overwrites focusView.
        double weight = 0, height = 0;

        // pull in the user input values
        String weightString = mWeight.getText().toString().trim();
        String heightString = mHeight.getText().toString().trim();

        // CHECKS THE USER INPUT - MAKES SURE THE FIELDS ARE NOT EMPTY, NOT SMALLER THAN ZERO
        // AND CONVERT THE STRING INPUT TO REAL VALUES
        if (TextUtils.isEmpty(weightString)) {
            focusView = mWeight;
            canProceed = false;
            mWeight.setError(error);
        } else {
            // Zero weight passes and yields a BMI of 0. A negative value blocks the result and
            // takes focus but gets no error text.
            try {
                weight = Double.parseDouble(weightString);
            } catch (NumberFormatException e) {
                focusView = mWeight;
                canProceed = false;
                mWeight.setError(error);
            }
            if (weight < 0) {
                canProceed = false;
                focusView = mWeight;
            }
        }

        if (TextUtils.isEmpty(heightString)) {
            focusView = mHeight;
            canProceed = false;
            mHeight.setError(error);
        } else {
            // Zero height passes the check. Dividing by it gives Infinity, which DecimalFormat
            // prints as the infinity symbol.
            try {
                height = Double.parseDouble(heightString);
            } catch (NumberFormatException e) {
                focusView = mHeight;
                canProceed = false;
                mHeight.setError(error);
            }
            if (height < 0) {
                canProceed = false;
                focusView = mHeight;
            }
        }

        if (canProceed) {
            // Calculates the BMI from the correct formula and unit
            double result;
            // Only position 0 uses the US formula; every other unit position falls through to
            // metric.
            if (mUnitPos == 0) {
                // Example: 150 lb and 65 in gives 150 / 4225 = 0.035503, times 703 = 24.96.
                result = usCalc(weight, height);

            } else {
                // Height is taken in meters. Example: 70 kg and 1.75 m gives 70 / 3.0625 = 22.86.
                // Entering 175 as if it were centimeters gives 0.0023.
                result = metricCalc(weight, height);

            }

            // gets the String for the output in the correct unit and formula
            String formated = new DecimalFormat("#.##").format(result);
            // "#.##" rounds to at most two decimals and drops trailing zeros, so 22.857 shows as
            // "22.86" and 25.0 as "25".
            String unit = getString(R.string.calc_bmi_unit_bmi);
            mResult.setText(formated + " " + unit);

            showViewsHideKeyboard();

        } else {
            if (focusView != null) {
                focusView.requestFocus();
            }
        }
    }


    /**
     * Decides on the metric formula to calculate the Body Mass Index (BMI)
     * @param weight User input weight (kilograms)
     * @param height User input height (meters)
     * @return Result of the formula that can be sent to the UI to be shown
     */
    private double metricCalc(Double weight, Double height) {
        // I assume you are using meters
        // weight in kilograms (kg) / (height (meters squared))
        return weight / Math.pow(height, 2);
    }


    /**
     * Decides on the US formula to calculate/convert the Body Mass Index (BMI)
     * @param weight User input weight (pounds)
     * @param height User input height (inches)
     * @return Result of the formula that can be sent to the UI to be shown
     */
    private double usCalc(Double weight, Double height) {
        // I assume you are using inches
        // weight in pounds (lbs) / (height (inches squared)) * multilpy 703
        return (weight / Math.pow(height, 2)) * 703;
    }
}
