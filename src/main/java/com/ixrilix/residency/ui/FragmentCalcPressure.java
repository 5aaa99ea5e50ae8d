/*
 * Converts a pressure typed in mmHg, cmH2O or atm into one of those same units. onCreateView
 * inflates the layout and routes button clicks to onClick. onActivityCreated fills the two
 * inherited spinners: their listeners record mFormulaPos as the unit of the typed value, and
 * mUnitPos plus mUnitString as the output unit. Pressing calculate reads the field, converts
 * through mmHg with fixed factors, and writes the number and unit label into mResult.
 */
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

public class FragmentCalcPressure extends BaseFragmentCalc implements View.OnClickListener{

    public static final String TAG = "FragmentCalcPressure";

    private TextView mUnit;
    private EditText mPressure;

    /**
     * Puts the title in the arguments bundle so that onCreate can read it back into mTitle,
     * including after the system recreates the fragment.
     */
    public static FragmentCalcPressure newInstance(String title){
        FragmentCalcPressure frag = new FragmentCalcPressure();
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
        View v = inflater.inflate(R.layout.fragment_calc_pressure,container, false);

        setUpConstantUi(v);
        setUpBtnListeners(this);

        mPressure = (EditText) v.findViewById(R.id.calc_pressure_input);
        mUnit = (TextView) v.findViewById(R.id.calc_pressure_unit);

        // Keeps the result area hidden until calculate runs, which ends by calling
        // showViewsHideKeyboard.
        hideBottom();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The formula spinner picks the unit of the typed value. Its listener only relabels the
        // unit shown beside the input, and calculate reads positions 0, 1 and 2 as mmHg, cmH2O and
        // atm.
        ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(mActivity, R.array.calc_pressure_array_to, android.R.layout.simple_spinner_item);
        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerFormula.setAdapter(adapterType);
        mSpinnerFormula.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                mFormulaPos = position;
                if(mFormulaPos == 0){
                    mUnit.setText(R.string.calc_pressure_unit_mmhg);
                } else if(mFormulaPos == 1){
                    mUnit.setText(R.string.calc_pressure_unit_cmh2o);
                } else if(mFormulaPos == 2){
                    mUnit.setText(R.string.calc_pressure_unit_atm);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // The unit spinner picks the output unit. In this class mUnitString is set only in this
        // listener and is appended to every result, so it gets its first value when the spinner
        // reports its initial selection.
        ArrayAdapter<CharSequence> adapterUnit = ArrayAdapter.createFromResource(mActivity, R.array.calc_pressure_array_from, android.R.layout.simple_spinner_item);
        adapterUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerUnit.setAdapter(adapterUnit);
        mSpinnerUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                // Hides any shown result, because it was computed for the previously chosen output
                // unit.
                hideBottom();
                mUnitPos = position;
                if(mUnitPos == 0){
                    mUnitString = getString(R.string.calc_pressure_unit_mmhg);
                } else if(mUnitPos == 1){
                    mUnitString = getString(R.string.calc_pressure_unit_cmh2o);
                } else if (mUnitPos == 2){
                    mUnitString = getString(R.string.calc_pressure_unit_atm);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Logs that this calculator was opened. Each calculator here sends "calcOpen" with its own
        // number, 5 in this one.
        mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "calcOpen", 5, NchApplication.DEBUG));
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks by view id. The info button does nothing in this calculator, and
        // tapping the formula or unit row opens the matching spinner.
        int vId = v.getId();
        if(vId == R.id.calc_btn_calculate){
            calculate();
        } else if(vId == R.id.calc_btn_share){
            share();
        } else if(vId == R.id.calc_btn_info){
            //Do Nothing
        } else if(vId == R.id.calc_layout_formula){
            mSpinnerFormula.performClick();
        } else if(vId == R.id.calc_layout_unit){
            mSpinnerUnit.performClick();
        }
    }

    private void calculate(){
        mResult.setText("");
        double result = 0;

        // An empty field counts as 0, so a result is always produced unless the text fails to
        // parse. In that case the field shows an error and mResult stays cleared.
        String inputString = mPressure.getText().toString().trim();
        if(TextUtils.isEmpty(inputString)){ inputString = "0"; }
        double input;
        try {
            input = Double.parseDouble(inputString);
        } catch (NumberFormatException e) {
            mPressure.setError(getString(R.string.calc_error));
            return;
        }

        // Every route passes through mmHg, with 1 atm taken as 760 mmHg. For example, 100 cmH2O to
        // atm is 0.735 * 100 = 73.5 mmHg, and dividing by 760 gives about 0.0967105, shown as
        // 0.096711. A position pair that matches no branch leaves result at 0.
        if(mFormulaPos == 0){ //mmHg
            if(mUnitPos == 0){
                result = input;
            } else if(mUnitPos == 1){
                result = mmHgTocmH2O(input);
            } else if(mUnitPos == 2){
                result = input / 760;
            }
        } else if(mFormulaPos == 1){ // cmH2O
                if(mUnitPos == 0) {
                    result = cmH2OTommHg(input);
                } else if(mUnitPos == 1){
                    result = input;
                } else if(mUnitPos == 2){
                    result = cmH2OTommHg(input)/760;
                }
        } else if(mFormulaPos == 2){ // ATM
                if(mUnitPos == 0){
                    result = input * 760;
                } else if(mUnitPos == 1){
                    // 1 atm becomes 760 mmHg, and then 760 * 1.36 = 1033.6 cmH2O.
                    result = mmHgTocmH2O(input * 760);
                } else if(mUnitPos == 2){
                    result = input;
                }
        }

        // Shows at most six decimals and drops trailing zeros, so 13.6 prints as 13.6.
        String formated = new DecimalFormat("#.######").format(result);

        mResult.setText(formated + " " + mUnitString);
        showViewsHideKeyboard();
    }

    /**
     * Uses a fixed factor, so 10 mmHg gives 13.6 cmH2O. Its product with the reverse factor is
     * 1.36 * 0.735 = 0.9996, so converting there and back does not return exactly the starting
     * value.
     */
    private double mmHgTocmH2O(double mmHg){
        return 1.36 * mmHg;
    }

    private double cmH2OTommHg(double cmH2O){
        return 0.735 * cmH2O;
    }
}
