/*
 * Converts a length between metres, centimetres, millimetres, feet and inches. The formula spinner
 * picks the source unit and sets the label beside the input, while the unit spinner picks the
 * target unit and stores its label in mUnitString for the result. calculate reads both stored
 * positions and converts through a fixed branch per pair, with feet and inches going through
 * centimetres via inTocm and cmToin, then writes the formatted value. Each spinner change hides
 * the result area so an old result never shows against new units.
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

public class FragmentCalcLength extends BaseFragmentCalc implements View.OnClickListener {

	public static final String TAG = "FragmentCalLength";
	
	/**
	 * Label beside the input, updated by the source-unit spinner.
	 */
	private TextView mLenghtUnit;

	private EditText mLength;

	
	/**
	 * Stores the calculator name under "title", which onCreate reads back into mTitle.
	 */
	public static FragmentCalcLength newInstance(String calcName) {
		FragmentCalcLength frag = new FragmentCalcLength();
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

		View v = inflater.inflate(R.layout.fragment_calc_length, container, false);

		setUpConstantUi(v);
		setUpBtnListeners(this);
		
		mLength = (EditText)v.findViewById(R.id.calc_length_input);
		mLenghtUnit = (TextView)v.findViewById(R.id.calc_length_unit);

		hideBottom();

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This array feeds mSpinnerFormula, whose position calculate uses as the source unit;
		// positions 0 to 4 are metres, centimetres, millimetres, feet and inches.
		ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(mActivity, R.array.calc_length_array_to, android.R.layout.simple_spinner_item);
		adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerFormula.setAdapter(adapterType);
		mSpinnerFormula.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
				hideBottom();
				mFormulaPos = position;

				if(mFormulaPos == 0) {
					mLenghtUnit.setText(R.string.calc_length_unit_m);

				} else if(mFormulaPos == 1){
					mLenghtUnit.setText(R.string.calc_length_unit_cm);
					
				} else if(mFormulaPos == 2){
					mLenghtUnit.setText(R.string.calc_length_unit_mm);
					
				} else if(mFormulaPos == 3){
					mLenghtUnit.setText(R.string.calc_length_unit_ft);
					
				} else if(mFormulaPos == 4){
					mLenghtUnit.setText(R.string.calc_length_unit_in);
				} 
			} 
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			} 
		});
		
		// Positions here are read as the target unit in the same 0 to 4 order; mUnitString gets
		// that unit's label, and a position outside 0 to 4 leaves the previous label in place.
		ArrayAdapter<CharSequence> adapterUnit = ArrayAdapter.createFromResource(mActivity, R.array.calc_length_array_from, android.R.layout.simple_spinner_item);
		adapterUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerUnit.setAdapter(adapterUnit);
		mSpinnerUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
				hideBottom();
				mUnitPos = position;

				if(mUnitPos == 0) {
					mUnitString = getString(R.string.calc_length_unit_m);
				} else if(mUnitPos == 1){
					mUnitString = getString(R.string.calc_length_unit_cm);
				} else if(mUnitPos == 2){
					mUnitString = getString(R.string.calc_length_unit_mm);
				} else if(mUnitPos == 3){
					mUnitString = getString(R.string.calc_length_unit_ft);
				} else if(mUnitPos == 4){
					mUnitString = getString(R.string.calc_length_unit_in);
				}
			} 
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			} 
		});

		
		// Reports the opening with id 4, the id FragmentCalcList gives the length calculator.
		mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "calcOpen", 4, NchApplication.DEBUG));
	}



	@Override
	public void onClick(View v) {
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


	private void calculate() {

		// Cleared first so a rejected input leaves no old result on screen.
		mResult.setText("");
		
		double result = 0;
		
		// Empty input is read as 0, so Calculate still shows a result of "0" plus the unit. Other
		// text that does not parse as a number is flagged on the field and gives no result.
		String inputString = mLength.getText().toString().trim();
		if(TextUtils.isEmpty(inputString)){
			inputString = "0";
		}

		double input;
		try {
			input = Double.parseDouble(inputString);
		} catch (NumberFormatException e) {
			mLength.setError(getString(R.string.calc_error));
			return;
		}
		
		
		// Each source branch covers target positions 0 to 4; if either position is outside that
		// range, result stays 0 and "0" is shown.
		if(mFormulaPos == 0){ // Meters
			
			if(mUnitPos == 0){ // To Meterters
				result = input;
				
			} else if(mUnitPos == 1){ // To cm
				result = input * 100.0;
				
			} else if(mUnitPos == 2) { // To mm
				result = input * 1000.0;
				
			} else if(mUnitPos == 3){ // To ft
				// Example: 1 m gives cmToin(100) = 39.370079 in, and 39.370079 / 12 = 3.28084 ft.
				result = cmToin(input*100)/12;
				
			} else if(mUnitPos == 4){ // To in
				result = cmToin(input*100);
			}
			
		} else if(mFormulaPos == 1){ // cm
			
			if(mUnitPos == 0){ // To Meterters
				result = input/100.0;
				
			} else if(mUnitPos == 1){ // To cm
				result = input;
				
			} else if(mUnitPos == 2) { // To mm
				result = input * 10.0;
				
			} else if(mUnitPos == 3){ // To ft
				result = cmToin(input)/12;
				
			} else if(mUnitPos == 4){ // To in
				result = cmToin(input);
			}
			
		} else if(mFormulaPos == 2){ // mm to
			
			if(mUnitPos == 0){ // To Meterters
				result = input/1000.0;
				
			} else if(mUnitPos == 1){ // To cm
				result = input/10.0;
				
			} else if(mUnitPos == 2) { // To mm
				result = input;
				
			} else if(mUnitPos == 3){ // To ft
				result = cmToin(input/10)/12;
				
			} else if(mUnitPos == 4){ // To in
				// 254 mm is 25.4 cm, and cmToin(25.4) = 10 in.
				result = cmToin(input/10);
			}
			
		} else if(mFormulaPos == 3){ // ft to 
			
			if(mUnitPos == 0){ // To Meterters
				// Feet become inches by ×12 and then centimetres: 5 ft gives inTocm(60) = 152.4
				// cm, and /100 gives 1.524 m.
				result = inTocm(input*12)/100.0;
				
			} else if(mUnitPos == 1){ // To cm
				result = inTocm(input*12);
				
			} else if(mUnitPos == 2) { // To mm
				result = inTocm(input*12)*10.0;
				
			} else if(mUnitPos == 3){ // To ft
				result = input;
				
			} else if(mUnitPos == 4){ // To in
				result = input*12;
			}
			
		} else if(mFormulaPos == 4){ // in to
			
			if(mUnitPos == 0){ // To Meterters
				result = inTocm(input)/100.0;
				
			} else if(mUnitPos == 1){ // To cm
				result = inTocm(input);
				
			} else if(mUnitPos == 2) { // To mm
				result = inTocm(input)*10.0;
				
			} else if(mUnitPos == 3){ // To ft
				result = input/12;
				
			} else if(mUnitPos == 4){ // To in
				result = input;
			}
		}
		
		// Up to six decimals with trailing zeros dropped, so 1 m to feet (3.2808399) shows as
		// "3.28084".
		String formated = new DecimalFormat("#.######").format(result);

		mResult.setText(formated + " " + mUnitString );

		showViewsHideKeyboard();
	}
	

	
	/**
	 * 1 in is 2.54 cm, so 12 in gives 30.48 cm.
	 */
	private double inTocm(double in){
		return in * 2.54;
	}
	
	
	/**
	 * 10 cm gives 3.937008 in.
	 */
	private double cmToin(double cm){
		return cm / 2.54;
	}

}
