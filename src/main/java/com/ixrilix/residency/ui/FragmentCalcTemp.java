/*
 * Converts a temperature between Celsius, Fahrenheit and Kelvin. The constants C, F and K are
 * positions 0, 1 and 2 in both spinners. mFormulaPos, set by the formula spinner, is the unit of
 * the typed value; mUnitPos and mUnitString, set by the unit spinner, are the target. calculate
 * parses the field, converts through Celsius using cTof, fToc and the 273.15 offset, and writes
 * the value with its unit label into mResult.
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

public class FragmentCalcTemp extends BaseFragmentCalc implements View.OnClickListener{

    /**
     * The listeners and calculate compare spinner positions against these constants, so both
     * string arrays are read in the order Celsius, Fahrenheit, Kelvin.
     */
    private static final int C = 0;
    private static final int F = 1;
    private static final int K = 2;

    public static final String TAG = "FragmentCalTemp";

    private EditText mTemp;
    private TextView mTempUnit;

    public static FragmentCalcTemp newInstance(String title){
        FragmentCalcTemp frag = new FragmentCalcTemp();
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
        View v = inflater.inflate(R.layout.fragment_calc_temp,container, false);

        setUpConstantUi(v);
        setUpBtnListeners(this);

        mTemp = (EditText) v.findViewById(R.id.calc_temp_input);
        mTempUnit = (TextView) v.findViewById(R.id.calc_temp_unit);

        // Keeps the result area hidden until calculate finishes with showViewsHideKeyboard.
        hideBottom();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(mActivity, R.array.calc_temp_array_to, android.R.layout.simple_spinner_item);
        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerFormula.setAdapter(adapterType);
        mSpinnerFormula.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                // Changing either spinner hides a shown result, since it no longer matches the
                // chosen units. This listener also relabels the unit beside the input field.
                hideBottom();
                mFormulaPos = position;
                if(mFormulaPos == C){
                    mTempUnit.setText(R.string.calc_temp_unit_c);
                } else if(mFormulaPos == F){
                    mTempUnit.setText(R.string.calc_temp_unit_f);
                } else if(mFormulaPos == K){
                    mTempUnit.setText(R.string.calc_temp_unit_k);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<CharSequence> adapterUnit = ArrayAdapter.createFromResource(mActivity, R.array.calc_temp_array_from, android.R.layout.simple_spinner_item);
        adapterUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerUnit.setAdapter(adapterUnit);
        mSpinnerUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                hideBottom();
                // In this class mUnitString is set only here and is appended to every result, so
                // it first gets a value when the spinner reports its initial selection.
                mUnitPos = position;
                if(mUnitPos == C){
                    mUnitString = getString(R.string.calc_temp_unit_c);
                } else if(mUnitPos == F){
                    mUnitString = getString(R.string.calc_temp_unit_f);
                } else if(mUnitPos == K){
                    mUnitString = getString(R.string.calc_temp_unit_k);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Logs the launch with this calculator's number, 7.
        mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "calcOpen", 7, NchApplication.DEBUG));
    }

    @Override
    public void onClick(View v) {
        // The info button does nothing here, and the formula and unit rows open their spinners.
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

        // A blank field is read as 0, so Celsius to Kelvin then yields 273.15. Only unparseable
        // text stops the calculation, with an error shown on the field.
        String inputString = mTemp.getText().toString().trim();
        if(TextUtils.isEmpty(inputString)){ inputString = "0"; }
        double input;
        try {
            input = Double.parseDouble(inputString);
        } catch (NumberFormatException e) {
            mTemp.setError(getString(R.string.calc_error));
            return;
        }

        // Each route converts through Celsius where needed. For example, 0 K to Fahrenheit is 0 -
        // 273.15 = -273.15 °C, and 9 * -273.15 / 5 + 32 = -459.67. A position pair that matches no
        // branch leaves result at 0.
        if(mFormulaPos == C){
            if(mUnitPos == C){
                result = input;
            } else if(mUnitPos == F){
                result = cTof(input);
            } else if(mUnitPos == K){
                result = input + 273.15;
            }
        } else if(mFormulaPos == F){
            if(mUnitPos == C){
                result = fToc(input);
            } else if(mUnitPos == F){
                result = input;
            } else if(mUnitPos == K){
                // 212 °F gives fToc 100, and adding 273.15 gives 373.15 K.
                result = fToc(input) + 273.15;
            }
        } else if(mFormulaPos == K){
            if(mUnitPos == C){
                result = input - 273.15;
            } else if(mUnitPos == F){
                result = cTof(input - 273.15);
            } else if(mUnitPos == K){
                result = input;
            }
        }

        // Rounds to at most six decimals and drops trailing zeros, so long binary fractions from
        // the arithmetic are not displayed.
        String formated = new DecimalFormat("#.######").format(result);

        mResult.setText(formated + " " + mUnitString);
        showViewsHideKeyboard();
    }

    /**
     * 100 °C gives 9 * 100 / 5 + 32 = 212 °F.
     */
    private double cTof(double c){
        return 9 * c / 5 + 32;
    }

    /**
     * 98.6 °F gives 5 * 66.6 / 9 = 37 °C.
     */
    private double fToc(double f){
        return 5 * (f - 32) / 9;
    }
}
