/*
 * Computes a corrected QT interval as the QT value divided by the square root of the RR value.
 * onCreateView inflates the layout, routes button clicks to onClick and disables both inherited
 * spinners. onActivityCreated fills those spinners through setUpTopSpinners and logs the launch.
 * calculate checks both fields and calls qtcCalculation only when both pass.
 */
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

public class FragmentCalcQTc extends BaseFragmentCalc implements View.OnClickListener{

    public static final String TAG = "FragmentCalcQTc";

    private EditText mRRIntervall;
    private EditText mQTInterval;

    /**
     * Stores the title in the arguments bundle, and onCreate reads it back into mTitle.
     */
    public static FragmentCalcQTc newInstance(String title){
        FragmentCalcQTc frag = new FragmentCalcQTc();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null){
            mTitle = args.getString("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calc_qtc,container, false);

        setUpConstantUi(v);
        setUpBtnListeners(this);

        mQTInterval = (EditText) v.findViewById(R.id.calc_qt_qt_interval);
        mRRIntervall = (EditText) v.findViewById(R.id.calc_qt_rr_interval);

        // With both spinners disabled their selection stays fixed. calculate in this class never
        // reads mFormulaPos or mUnitPos.
        mSpinnerFormula.setEnabled(false);
        mSpinnerUnit.setEnabled(false);

        hideBottom();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setUpTopSpinners(R.array.calc_qt_array_type, R.array.calc_qt_array_unit);

        // Logs the launch with this calculator's number, 6.
        mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "calcOpen", 6, NchApplication.DEBUG));
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if(vId == R.id.calc_btn_calculate){
            calculate();
        } else if(vId == R.id.calc_btn_share){
            share();
        } else if(vId == R.id.calc_btn_info){
            // Unlike the two converters, the info button here passes a drawable to the inherited
            // info method.
            info(R.drawable.calc_qtc);
        } else if(vId == R.id.calc_layout_formula){
            mSpinnerFormula.performClick();
        } else if(vId == R.id.calc_layout_unit){
            mSpinnerUnit.performClick();
        }
    }

    /**
     * Checks each field in turn. Empty or unparseable text puts an error message on that field,
     * while a negative number only blocks the calculation and shows no message. Because QT is
     * checked after RR, focus goes to the QT field when both are invalid.
     */
    private void calculate(){
        mResult.setText("");
        boolean canProceed = true;
        View focusView = null;
        String error = getString(R.string.calc_error);
        double rr = 0;
        double qt = 0;

        String rrString = mRRIntervall.getText().toString().trim();
        String qtString = mQTInterval.getText().toString().trim();

        if(TextUtils.isEmpty(rrString)){
            focusView = mRRIntervall;
            canProceed = false;
            mRRIntervall.setError(error);
        } else {
            try {
                rr = Double.parseDouble(rrString);
            } catch (NumberFormatException e) {
                focusView = mRRIntervall;
                canProceed = false;
                mRRIntervall.setError(error);
            }
            // If parsing failed, rr is still 0 and passes this check. Zero itself is not rejected.
            if(rr < 0){
                canProceed = false;
                focusView = mRRIntervall;
            }
        }

        if(TextUtils.isEmpty(qtString)){
            focusView = mQTInterval;
            canProceed = false;
            mQTInterval.setError(error);
        } else {
            try {
                qt = Double.parseDouble(qtString);
            } catch (NumberFormatException e) {
                focusView = mQTInterval;
                canProceed = false;
                mQTInterval.setError(error);
            }
            if(qt < 0){
                canProceed = false;
                focusView = mQTInterval;
            }
        }

        if(canProceed){
            double result = qtcCalculation(rr, qt);

            // Rounds to two decimals and appends no unit label, unlike the conversion calculators.
            String formated = new DecimalFormat("#.##").format(result);

            mResult.setText(formated);
            showViewsHideKeyboard();
        } else {
            if(focusView != null){
                focusView.requestFocus();
            }
        }
    }

    /**
     * Bazett's form. For example, QT 0.4 with RR 0.81 gives 0.4 / 0.9 = 0.444..., shown as 0.44.
     */
    private double qtcCalculation(double rr, double qt){
        return qt/Math.sqrt(rr);
    }
}
