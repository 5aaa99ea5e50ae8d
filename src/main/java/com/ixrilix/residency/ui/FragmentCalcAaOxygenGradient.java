package com.ixrilix.residency.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixrilix.residency.AnalyticsIntentService;
import com.ixrilix.residency.NchApplication;
import com.ixrilix.residency.R;

import java.text.DecimalFormat;

/**
 * A UiFragment that allows the user to calculate the A-a Oxygen Gradient
 */
public class FragmentCalcAaOxygenGradient extends BaseFragmentCalc
                                          implements View.OnClickListener {


    /**
     * Logcat tag for this class
     */
    public static final String TAG = "FragmentCalcAaOxygenGradient";

    /**
     * Input for fraction of inspired oxygen
     */
    private EditText mFiO2;

    /**
     * Input for partial pressure of carbon dioxide
     */
    private EditText mPaCO2;

    /**
     * Input for partial pressure of oxygen
     */
    private EditText mPaO2;


    /**
     * required public constructor
     */
    public FragmentCalcAaOxygenGradient() { }


    /**
     * Creates a new instance of the {@link FragmentCalcAaOxygenGradient} that can be
     * placed on a layout
     * @param title The name of this fragment (title) that relates to the proper item in dropdown
     * @return The new instance of {@link FragmentCalcAaOxygenGradient}
     */
    public static FragmentCalcAaOxygenGradient newInstance(String title){
        FragmentCalcAaOxygenGradient frag = new FragmentCalcAaOxygenGradient();

        // The title goes in the arguments Bundle, not a field, because the framework rebuilds the
        // fragment through the empty constructor and restores only its arguments.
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
            // Reads the same "title" key that newInstance writes. If there are no arguments,
            // mTitle keeps whatever value it had.
            mTitle = args.getString("title");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calc_aa, container, false);
        setUpConstantUi(v);
        setUpBtnListeners(this);

        // GETS THE EDITTEXTS FOR INPUT
        mFiO2 = (EditText)v.findViewById(R.id.calc_aa_fio2);
        mPaCO2 = (EditText)v.findViewById(R.id.calc_aa_paco2);
        mPaO2 = (EditText)v.findViewById(R.id.calc_aa_pao2);

        // THIS SHOULD BE DISABLE BECAUSE THERE IS ONLY ONE UNIT FOR THIS CALCULATOR
        mSpinnerUnit.setEnabled(false);
        // There is only one unit, so the unit row is hidden with GONE as well as disabled. The
        // formula row below stays visible but cannot be changed.
        mUnitLayout.setVisibility(View.GONE);

        // GETS THE FORMULA SPINNER AND ITS LAYOUT AND DISABLES THEM BECAUSE THE
        // CALC ONLY HAS ONE FORMULA
        mSpinnerFormula.setEnabled(false);
        mFormulaLayout.setEnabled(false);
        mUnitLayout.setEnabled(false);
        hideBottom();

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpTopSpinners(R.array.calc_aa_array_type, R.array.calc_aa_array_unit);

        // Sends a "calcOpen" event every time this callback runs, including after the fragment is
        // recreated.
        mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(
                mActivity, "calcOpen",
                10, NchApplication.DEBUG));
    }


    @Override
    public void onClick(View v) {
        int vId = v.getId();

        if (vId == R.id.calc_btn_calculate) {
            calculate();

        } else if (vId == R.id.calc_btn_share) {
            share();

        } else if (vId == R.id.calc_btn_info) {
            info(R.drawable.calc_aa);

        } else if (vId == R.id.calc_layout_formula) {
            mSpinnerFormula.performClick();

        } else if (vId == R.id.calc_layout_unit) {
            mSpinnerUnit.performClick();
        }
    }


    /**
     * Calls on the AA gradient calculation and prints out the result, if there
     * is no error in the user input
     */
    private void calculate() {
        // Clears the previous result first, so a failed check never leaves an old answer on
        // screen.
        mResult.setText("");

        View focusView = null;
        // Every field is checked even after one fails, so all empty fields show their error text
        // at once. focusView ends on the last failing field in check order: FiO2, then PaCO2, then
        // PaO2.
        boolean canProceed = true;
        String error = getString(R.string.calc_error);
        double fio2 = 0, pao2 = 0, paco2 = 0;

        // PULL IN THE USER INPUT VALUES
        String fio2String = mFiO2.getText().toString().trim();
        String paco2String = mPaCO2.getText().toString().trim();
        String pao2String = mPaO2.getText().toString().trim();

        // CHECKS THE USER INPUT - MAKES SURE THE FIELDS ARE NOT EMPTY, NOT SMALLER THAN ZERO
        // AND CONVERT THE STRING INPUT TO REAL VALUES
        if (TextUtils.isEmpty(fio2String)) {
            focusView = mFiO2;
            canProceed = false;
            mFiO2.setError(error);
        } else {
            // Zero passes and only negatives are refused. A negative value blocks the result and
            // takes focus but gets no error text. Text parseDouble cannot read, such as a lone "-",
            // gets the same error as an empty field.
            try {
                fio2 = Double.parseDouble(fio2String);
            } catch (NumberFormatException e) {
                focusView = mFiO2;
                canProceed = false;
                mFiO2.setError(error);
            }
            if (fio2 < 0) {
                canProceed = false;
                focusView = mFiO2;
            }
        }

        if (TextUtils.isEmpty(paco2String)) {
            focusView = mPaCO2;
            canProceed = false;
            mPaCO2.setError(error);
        } else {
            try {
                paco2 = Double.parseDouble(paco2String);
            } catch (NumberFormatException e) {
                focusView = mPaCO2;
                canProceed = false;
                mPaCO2.setError(error);
            }
            if (paco2 < 0) {
                canProceed = false;
                focusView = mPaCO2;
            }
        }

        if (TextUtils.isEmpty(pao2String)) {
            focusView = mPaO2;
            canProceed = false;
            mPaO2.setError(error);
        } else {
            try {
                pao2 = Double.parseDouble(pao2String);
            } catch (NumberFormatException e) {
                focusView = mPaO2;
                canProceed = false;
                mPaO2.setError(error);
            }
            if (pao2 < 0) {
                canProceed = false;
                focusView = mPaO2;
            }
        }

        if (canProceed) {
            // Calculates the A-a Gradient
            double result = aaGradient(pao2, paco2, fio2);

            // gets the String for the output in the correct unit and formula
            String formated = new DecimalFormat("#.##").format(result);
            // "#.##" keeps at most two decimals and drops trailing zeros, so 9.7300 shows as
            // "9.73" and 10.0 as "10".
            mResult.setText(formated + " " + getString(R.string.calc_aa_unit_mmhg));

            showViewsHideKeyboard();
        } else {
            if (focusView != null) {
                focusView.requestFocus();
            }
        }
    }


    /**
     * Calculates the A-a Oxygen Gradient from the given user input values
     * @param pao2 user input partial pressure of oxygen (mmHg)
     * @param paco2 user input partial pressure of carbon dioxide (mmHg)
     * @param fio2 user input fraction of inspired oxygen
     * @return the gradient in mmHg
     */
    private double aaGradient(double pao2, double paco2, double fio2) {
        // FiO2 is taken as a fraction, not a percent. Example: FiO2 0.21, PaCO2 40, PaO2 90 gives
        // 713 × 0.21 = 149.73, minus 40 / 0.8 = 50, minus 90 = 9.73 mmHg. The result goes negative
        // when PaO2 is larger than the first term minus the second.
        return (713 * fio2) - (paco2 / 0.8) - pao2;
    }

}
