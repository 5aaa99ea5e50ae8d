package com.ixrilix.residency.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixrilix.residency.AnalyticsIntentService;
import com.ixrilix.residency.NchApplication;
import com.ixrilix.residency.R;

import java.text.DecimalFormat;

/**
 * A UiFragment that allows the user to calculate the MAP (mean arterial pressure) or Diastolic Pressure
 */
public class FragmentCalcBloodPressure extends BaseFragmentCalc
                                       implements View.OnClickListener {



    /**
     * Logcat tag for this class
     */
    public static final String TAG = "FragmentCalcBloodPressure";

    /**
     * UI that gets the Diastolic Blood Pressure UI or input - in millimeters of Mercury (mmHg)
     */
    private EditText mDBP;

    /**
     * UI that holds the DBP inputs so it can be hidden/shown
     */
    private LinearLayout mDBPLayout;

    /**
     * UI that gets the Systolic Blood Pressure UI or input - in millimeters of Mercury (mmHg)
     */
    private EditText mSBP;

    /**
     * UI that holds the SBP inputs so it can be hidden/shown
     */
    private LinearLayout mSBPLayout;



    /**
     * required public constructor
     */
    public FragmentCalcBloodPressure() {  }


    /**
     * Creates a new instance of the {@link FragmentCalcBloodPressure} that can be
     * placed on a layout
     * @param title The name of this fragment (title) that relates to the proper item in dropdown
     * @return The new instance of {@link FragmentCalcBloodPressure}
     */
    public static FragmentCalcBloodPressure newInstance(String title){
        FragmentCalcBloodPressure frag = new FragmentCalcBloodPressure();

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
        View v = inflater.inflate(R.layout.fragment_calc_bp, container, false);
        setUpConstantUi(v);
        setUpBtnListeners(this);

        // GETS THE EDITTEXTS FOR USER INPUT
        mSBP = (EditText)v.findViewById(R.id.calc_bp_sbp);
        mDBP = (EditText)v.findViewById(R.id.calc_bp_dbp);

        // GETS THE LAYOUTS OF USER INPUT (SO THEY CAN BE HIDDEN/SHOWN)
        mDBPLayout = (LinearLayout)v.findViewById(R.id.calc_bp_layout_dpb);
        mSBPLayout = (LinearLayout)v.findViewById(R.id.calc_dp_layout_spb);

        // DISABLES THE UNIT SPINNER AND ITS LAYOUT BECAUSE WE WILL USE mmHg NOT A SECOND OPTION
        mSpinnerUnit.setEnabled(false);
        // Pressures are only in mmHg, so the unit row is both hidden and disabled.
        mUnitLayout.setVisibility(View.GONE);
        mUnitLayout.setEnabled(false);
        hideBottom();

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // this time we are setting up our own listeners, separate from the normal helper function
        // this will allow us to HIDE/SHOW instead of adding and removing content
        ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(
                mActivity, R.array.calc_bp_array_type, android.R.layout.simple_spinner_item);
        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerFormula.setAdapter(adapterType);
        mSpinnerFormula.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                // The Spinner also fires this for its initial selection, so the input layouts are
                // set before the first calculation.
                mFormulaPos = position;
                hideBottom();

                // Calculate MAP
                if (mFormulaPos == 0) {
                    // Position 0 is MAP, which needs both pressures, so both rows are shown.
                    mDBPLayout.setVisibility(View.VISIBLE);
                    mSBPLayout.setVisibility(View.VISIBLE);

                    // Calculate DBP
                } else {
                    // Every other position needs only SBP. GONE hides the DBP row and frees its
                    // space, and any text left in it is skipped by calculate().
                    mDBPLayout.setVisibility(View.GONE);
                    mSBPLayout.setVisibility(View.VISIBLE);
                }
            }


            /**
             * {@inheritDoc}
             */
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<CharSequence> adapterUnit = ArrayAdapter.createFromResource(
                mActivity, R.array.calc_bp_array_unit, android.R.layout.simple_spinner_item);
        adapterUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerUnit.setAdapter(adapterUnit);
        mSpinnerUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                // Stored even though calculate() in this class never reads mUnitPos.
                mUnitPos = position;
            }


            /**
             * {@inheritDoc}
             */
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Sends a "calcOpen" event every time this callback runs, including after the fragment is
        // recreated.
        mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(
                mActivity, "calcOpen",
                1, NchApplication.DEBUG));
    }


    @Override
    public void onClick(View v) {
        int vId = v.getId();

        if (vId == R.id.calc_btn_calculate) {
            calculate();

        } else if (vId == R.id.calc_btn_share) {
            share();

        } else if (vId == R.id.calc_btn_info) {
            info(R.drawable.calc_bp);

        } else if (vId == R.id.calc_layout_formula) {
            mSpinnerFormula.performClick();

        } else if (vId == R.id.calc_layout_unit) {
            mSpinnerUnit.performClick();

        }
    }


    /**
     * Calls on the correct Blood Pressure calculation and prints out the result, if there
     * is no error in the user input
     */
    private void calculate() {
        // Clears the old result so a failed check leaves nothing shown.
        mResult.setText("");

        View focusView = null;
        boolean canProceed = true;
        String error = getString(R.string.calc_error);
        double sbp = 0, dbp = 0;

        // pull in the user input values for SBP and DBP
        String sbpString = mSBP.getText().toString().trim();
        String dbpString = mDBP.getText().toString().trim();

        // Alwyas check the SBP user input
        // CHECKS THE USER INPUT - MAKES SURE THE FIELDS ARE NOT EMPTY, NOT SMALLER THAN ZERO
        // AND CONVERT THE STRING INPUT TO REAL VALUES
        if (TextUtils.isEmpty(sbpString)) {
            // If SBP and DBP both fail, focus ends on DBP, because it is checked later and
            // overwrites focusView.
            focusView = mSBP;
            canProceed = false;
            mSBP.setError(error);
        } else {
            // Zero passes. A negative value blocks the result and takes focus but gets no error
            // text.
            try {
                sbp = Double.parseDouble(sbpString);
            } catch (NumberFormatException e) {
                focusView = mSBP;
                canProceed = false;
                mSBP.setError(error);
            }
            if (sbp < 0) {
                canProceed = false;
                focusView = mSBP;
            }
        }

        // Then we need to check if the dbp input when applicable
        if (mFormulaPos == 0) {
            // DBP is validated only for position 0, the only position where its row is visible.
            // Otherwise dbp stays 0.
            if (TextUtils.isEmpty(dbpString)) {
                focusView = mDBP;
                canProceed = false;
                mDBP.setError(error);
            } else {
                try {
                    dbp = Double.parseDouble(dbpString);
                } catch (NumberFormatException e) {
                    focusView = mDBP;
                    canProceed = false;
                    mDBP.setError(error);
                }
                if (dbp < 0) {
                    canProceed = false;
                    focusView = mDBP;
                }
            }
        }

        if (canProceed) {
            // Calculates the BP from the correct formula and unit
            double result;
            String unit;
            // Position 1 computes DBP from SBP alone; every other position, including 0, computes
            // MAP.
            if (mFormulaPos == 1) {
                // Example: SBP 120 gives 2 × 120 / 3 = 80 mmHg.
                result = diastolic(sbp);
                unit = getString(R.string.calc_bp_unit_dbp);

            } else {
                // Example: SBP 120 and DBP 80 gives (120 − 80) / 3 + 80 = 93.33 mmHg. Nothing
                // requires SBP ≥ DBP: SBP 80 and DBP 120 gives 106.67.
                result = meanArterial(sbp, dbp);
                unit = getString(R.string.calc_bp_unit_map);

            }

            // gets the String for the output in the correct unit and formula
            String formated = new DecimalFormat("#.##").format(result);
            // The unit label is picked together with the formula above, so the label always
            // matches the value shown.
            mResult.setText(formated + " " + unit);

            showViewsHideKeyboard();

        } else {
            if (focusView != null) {
                focusView.requestFocus();
            }
        }
    }


    /**
     * Decides on the formula to calculate MAP
     * @param sbp user input systolic blood pressure in mmHg
     * @param dbp user input diastolic blood pressure in mmHg
     * @return Result of the formula that can be sent to the UI to be shown
     */
    private double meanArterial(Double sbp, Double dbp) {
        // DBP + 1/3(SBP - DBP)
        return (sbp - dbp) / 3.0 + dbp;
    }


    /**
     * Decides on the formula to calculate diastolic blood pressure (DBP)
     * @param sbp user input systolic blood pressure in mmHg
     * @return Result of the formula that can be sent to the UI to be shown
     */
    private double diastolic(Double sbp) {
        //  DBP = 2/3 (SBP)
        return (2 * sbp) / 3.0;
    }

}
