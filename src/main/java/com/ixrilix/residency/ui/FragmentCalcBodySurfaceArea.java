package com.ixrilix.residency.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrilix.residency.AnalyticsIntentService;
import com.ixrilix.residency.NchApplication;
import com.ixrilix.residency.R;

import java.text.DecimalFormat;

/**
 * A UiFragment that allows the user to calculate the body surface area
 */
public class FragmentCalcBodySurfaceArea extends BaseFragmentCalc
                                         implements View.OnClickListener{



    /**
     * Logcat tag for this class
     */
    public static final String TAG = "FragmentCalcBodySurfaceArea";

    /**
     * Input for patient height
     */
    private EditText mHeight;

    /**
     * UI that shows the unit measurement of height
     */
    private TextView mUnitHeight;

    /**
     * UI that shows the unit measurement of weight
     */
    private TextView mUnitWeight;

    /**
     * Input for patient weight
     */
    private EditText mWeight;



    /**
     * required public constructor
     */
    public FragmentCalcBodySurfaceArea() {  }


    /**
     * Creates a new instance of the {@link FragmentCalcBodySurfaceArea} that can be
     * placed on a layout
     * @param title The name of this fragment (title) that relates to the proper item in dropdown
     * @return The new instance of {@link FragmentCalcBodySurfaceArea}
     */
    public static FragmentCalcBodySurfaceArea newInstance(String title){
        FragmentCalcBodySurfaceArea frag = new FragmentCalcBodySurfaceArea();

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
        View v = inflater.inflate(R.layout.fragment_calc_bsa, container, false);
        setUpConstantUi(v);
        setUpBtnListeners(this);

        // GETS THE VIEWS THAT NEED TO BE UPDATE DURING THE SPINNER LISTENERS
        mUnitHeight = (TextView)v.findViewById(R.id.calc_bsa_height_unit);
        mUnitWeight = (TextView)v.findViewById(R.id.calc_bsa_weight_unit);

        // GET THE USER INPUT FIELDS
        mHeight = (EditText)v.findViewById(R.id.calc_bsa_height);
        mWeight = (EditText)v.findViewById(R.id.calc_bsa_weight);

        // WE ONLY NEED ONE UNIT MEASUREMENT
        mSpinnerUnit.setEnabled(false);
        // Inputs are fixed to kilograms and centimeters, so the unit spinner and its row are
        // disabled. Unlike the other calculators, the row is not hidden.
        mUnitLayout.setEnabled(false);
        hideBottom();

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Formula position 0 selects Mosteller; any other position selects DuBois.
        setUpTopSpinners(R.array.calc_bsa_array_type, R.array.calc_bsa_array_unit);

        // Sends a "calcOpen" event every time this callback runs, including after the fragment is
        // recreated.
        mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(
                mActivity, "calcOpen",
                3, NchApplication.DEBUG));
    }


    @Override
    public void onClick(View v) {
        int vId = v.getId();

        if (vId == R.id.calc_btn_calculate) {
            calculate();

        } else if (vId == R.id.calc_btn_share) {
            share();

        } else if (vId == R.id.calc_btn_info) {
            info(R.drawable.calc_bsa);

        } else if (vId == R.id.calc_layout_formula) {
            mSpinnerFormula.performClick();

        } else if (vId == R.id.calc_layout_unit) {
            mSpinnerUnit.performClick();

        }
    }


    /**
     * Calls on the correct Body Surface Area calculation and prints out the result, if there
     * is no error in the user input
     */
    private void calculate() {
        // start the calculation
        mResult.setText("");

        View focusView = null;
        boolean canProceed = true;
        String error = getString(R.string.calc_error);
        // Both fields are always checked. If both fail, focus ends on height, because it is
        // checked last.
        double weight = 0, height = 0;

        // pull in the user input values for weight and height
        String weightString = mWeight.getText().toString().trim();
        String heightString = mHeight.getText().toString().trim();

        // CHECKS THE USER INPUT - MAKES SURE THE FIELDS ARE NOT EMPTY, NOT SMALLER THAN ZERO
        // AND CONVERT THE STRING INPUT TO REAL VALUES
        if (TextUtils.isEmpty(weightString)) {
            focusView = mWeight;
            canProceed = false;
            mWeight.setError(error);
        } else {
            // Zero passes and makes either formula return 0. A negative value blocks the result
            // and takes focus but gets no error text.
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
            // Calculates the BSA from the correct formula and unit
            double result;
            if (mFormulaPos == 0) {
                // Mosteller also writes both inputs to the debug log under the tag "TEST" on every
                // call.
                result = mosteller(weight, height);

            } else {
                // Example: 70 kg and 170 cm gives 170^0.725 ≈ 41.41 and 70^0.425 ≈ 6.084. Their
                // product, about 251.9, times 0.007184 is about 1.81 m².
                result = dubois(weight, height);

            }

            // gets the String for the output in the correct unit and formula
            String formated = new DecimalFormat("#.##").format(result);
            // Shown with no unit suffix, unlike the other calculators. The value is in square
            // meters, rounded by "#.##", so 1.8181 shows as "1.82".
            mResult.setText(formated);

            showViewsHideKeyboard();

        } else {
            if (focusView != null) {
                focusView.requestFocus();
            }
        }
    }


    /**
     * The Mosteller formula, that converts the patient weight and height to a
     * body surface area result
     * @param weight user input patient weight in kilograms
     * @param height user input patient height in centimeters
     * @return the body surface area in meters squared
     */
    private double mosteller(Double weight, Double height) {
        // sqrt(height (cm) * weight (kg) / 3600)
        Log.d("TEST", "weight " + weight + " height " + height);
        // Example: 70 kg and 170 cm gives 170 × 70 / 3600 = 3.3056, and its square root is about
        // 1.82 m².
        return Math.sqrt((height * weight) / 3600.0);
    }


    /**
     * The DuBois Formula that can be used to estimate body surface area
     * @param weight user input patient weight in kilograms
     * @param height user input patient height in centimeters
     * @return the body surface area in meters squared
     */
    private double dubois(Double weight, Double height) {
        // 0.007184 * (height^.725) * (weight ^ .425)
        return Math.pow(height, 0.725) * Math.pow(weight, 0.425) * 0.007184;
    }
}
