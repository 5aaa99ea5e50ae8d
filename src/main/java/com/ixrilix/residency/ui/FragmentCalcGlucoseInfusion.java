/*
 * Computes a glucose infusion rate from a weight, an infusion rate and a concentration typed by
 * the user. onCreate reads the title argument set by newInstance, onCreateView inflates the layout
 * and binds the three inputs, and onActivityCreated fills the unit spinner that picks kilograms or
 * pounds for the weight. A tap on Calculate runs calculate, which checks all fields, converts
 * pounds to kilograms when needed, evaluates getGIR and shows the rounded result. mUnitPos,
 * written by the spinner listener and read by calculate, is the only link between the unit choice
 * and the maths.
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
import com.ixrilix.residency.utils.Utils;

import java.text.DecimalFormat;

public class FragmentCalcGlucoseInfusion extends BaseFragmentCalc implements View.OnClickListener {

	public static final String TAG = "FragmentCalcGlucoseInfusion";

	private EditText mWeight;
	private EditText mRate;
	private EditText mConc;

	private TextView mUnitWeight;


	/**
	 * Stores the calculator name under the "title" key, which onCreate reads back into mTitle; the
	 * arguments bundle is kept by the framework when the fragment is re-created, so the title
	 * survives that.
	 */
	public static FragmentCalcGlucoseInfusion newInstance(String calcName) {
		FragmentCalcGlucoseInfusion frag = new FragmentCalcGlucoseInfusion();
		Bundle args = new Bundle();
		args.putString("title", calcName);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if(args != null) {
			mTitle = args.getString("title");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_calc_glucose_infusion, container, false);

		// The base-class setup runs first; the lines below use mSpinnerUnit and mFormulaLayout,
		// which this class never assigns itself.
		setUpConstantUi(v);
		setUpBtnListeners(this);

		mUnitWeight = (TextView)v.findViewById(R.id.calc_infusion_weight_unit);
		mRate = (EditText)v.findViewById(R.id.calc_infusion_rate);
		mWeight = (EditText)v.findViewById(R.id.calc_infusion_wieight);
		mConc = (EditText)v.findViewById(R.id.calc_infusion_conc);

		// Only the unit spinner is used here, so the formula layout is hidden.
		mSpinnerUnit.setEnabled(true);

		Utils.setViewVisibility(mFormulaLayout, false);

		hideBottom();

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Position 0 of this array maps to kilograms and 1 to pounds in the listener below; any
		// other position is still stored in mUnitPos but leaves the label unchanged, and calculate
		// then treats the weight as kilograms.
		ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(mActivity, R.array.calc_infusion_array_to, android.R.layout.simple_spinner_item);
		adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerUnit.setAdapter(adapterType);
		mSpinnerUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
				// Hiding the result area on every unit change keeps an old result from standing
				// next to a new unit.
				hideBottom();
				mUnitPos = position;

				if(mUnitPos == 0) {
					mUnitWeight.setText(R.string.calc_weight_unit_kg);

				} else if(mUnitPos == 1){
					mUnitWeight.setText(R.string.calc_weight_unit_lbs);
				}
			} 
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			} 
		});

		// Reports the opening with id 11, the same id FragmentCalcList gives the infusion
		// calculator.
		mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "calcOpen", 11, NchApplication.DEBUG));
	}



	@Override
	public void onClick(View v) {
		// Taps on the formula or unit rows open the matching spinner, so the whole row acts as its
		// trigger.
		final int vId = v.getId();
		if(vId == R.id.calc_btn_calculate) {
			calculate();
		} else if(vId == R.id.calc_btn_share) {
			share();
		} else if(vId == R.id.calc_btn_info) {

		} else if(vId == R.id.calc_layout_formula) {
			mSpinnerFormula.performClick();

		} else if(vId == R.id.calc_layout_unit) {
			mSpinnerUnit.performClick();
		}
	}


	/**
	 * All three fields are checked, and each empty one gets its own error, before giving up.
	 * Non-empty text that does not parse as a number gets the same error.
	 */
	private void calculate() {
		boolean canProceed = true;
		double weight = 0, rate = 0, conc = 0;

		String inputWeight = mWeight.getText().toString().trim();
		if(TextUtils.isEmpty(inputWeight)){
			canProceed = false;
			mWeight.setError(getString(R.string.calc_error));
		} else {
			try {
				weight = Double.parseDouble(inputWeight);
			} catch (NumberFormatException e) {
				canProceed = false;
				mWeight.setError(getString(R.string.calc_error));
			}
		}

		String inputRate = mRate.getText().toString().trim();
		if(TextUtils.isEmpty(inputRate)){
			canProceed = false;
			mRate.setError(getString(R.string.calc_error));
		} else {
			try {
				rate = Double.parseDouble(inputRate);
			} catch (NumberFormatException e) {
				canProceed = false;
				mRate.setError(getString(R.string.calc_error));
			}
		}
		
		String inputConc = mConc.getText().toString().trim();
		if(TextUtils.isEmpty(inputConc)){
			canProceed = false;
			mConc.setError(getString(R.string.calc_error));
		} else {
			try {
				conc = Double.parseDouble(inputConc);
			} catch (NumberFormatException e) {
				canProceed = false;
				mConc.setError(getString(R.string.calc_error));
			}
		}
	

		// Converted after parsing so getGIR always works in kilograms.
		if(mUnitPos == 1){
			weight = FragmentCalcWeight.lbsTokg(weight);
		}

		Double result = 0.0;

		// Guards the division in getGIR, where a zero weight would give Infinity or NaN. An empty or
		// unreadable weight already carries its error, so the error is set here only when every
		// field was read.
		if(weight == 0){
			if(canProceed) {
				mWeight.setError(getString(R.string.calc_error));
			}
			canProceed = false;
		}
		

		if(canProceed) {
			result = getGIR(weight, rate, conc);

			// Keeps up to four decimals and drops trailing zeros, so 3.33333 shows as "3.3333" and
			// 4.0 as "4".
			String formated = new DecimalFormat("#.####").format(result);
			mResult.setText(formated + " " + getString(R.string.calc_infusion_unit_final));

			showViewsHideKeyboard();
		}
	}

	
	/**
	 * Multiplies concentration by rate and by 1000, then divides by 60 times the weight. Example:
	 * conc 0.1, rate 10, weight 5 gives (0.1 × 10 × 1000) / (60 × 5) = 1000 / 300 = 3.3333. Weight
	 * must be non-zero, which calculate checks before calling.
	 */
	private double getGIR(double weight, double rate, double conc){
		return (conc * rate * 1000) / (60 * weight);
	}
	
}
