/*
 * Converts a typed weight between kilograms, grams, milligrams, pounds and ounces. The formula
 * spinner sets the source unit index in mFormulaPos and the label next to the input; the unit
 * spinner sets the target index in mUnitPos and the label in mUnitString. calculate() parses the
 * input, converts through kilograms or pounds using kgTolbs and lbsTokg, and writes the formatted
 * result with the target label. Each spinner change hides the previous result.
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

public class FragmentCalcWeight extends BaseFragmentCalc implements View.OnClickListener {

	public static final String TAG = "FragmentCalWeight";
	
	/**
	 * Holds the amount to convert; calculate() parses its trimmed text.
	 */
	private EditText mWeight;
	/**
	 * Shows the source unit label, updated by the formula spinner.
	 */
	private TextView mWeightUnit;

	public static FragmentCalcWeight newInstance(String title) {
		FragmentCalcWeight frag = new FragmentCalcWeight();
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
			mTitle = args.getString("title");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_calc_weight, container, false);
		setUpConstantUi(v);
		setUpBtnListeners(this);
		mWeight = (EditText) v.findViewById(R.id.calc_weight_input);
		mWeightUnit = (TextView) v.findViewById(R.id.calc_weight_unit);
		hideBottom();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Weight spinner
		ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(mActivity, R.array.calc_weight_array_to, android.R.layout.simple_spinner_item);
		adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Positions 0 to 4 mean kg, g, mg, lbs and oz for both spinners, matching the numeric
		// branches in calculate().
		mSpinnerFormula.setAdapter(adapterType);
		mSpinnerFormula.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
				// A new source unit makes any shown result stale, so it is hidden first.
				hideBottom();
				mFormulaPos = position;
				// update weight 'unit'
				if (mFormulaPos == 0) {
					mWeightUnit.setText(R.string.calc_weight_unit_kg);
				} else if (mFormulaPos == 1) {
					mWeightUnit.setText(R.string.calc_weight_unit_g);
				} else if (mFormulaPos == 2) {
					mWeightUnit.setText(R.string.calc_weight_unit_mg);
				} else if (mFormulaPos == 3) {
					mWeightUnit.setText(R.string.calc_weight_unit_lbs);
				} else if (mFormulaPos == 4) {
					mWeightUnit.setText(R.string.calc_weight_unit_oz);
				}
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		// Unit spinner
		ArrayAdapter<CharSequence> adapterUnit = ArrayAdapter.createFromResource(mActivity, R.array.calc_weight_array_from, android.R.layout.simple_spinner_item);
		adapterUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerUnit.setAdapter(adapterUnit);
		mSpinnerUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
				hideBottom();
				// The chosen target's label is appended to the result; positions above 4 leave
				// mUnitString unchanged.
				mUnitPos = position;
				if (mUnitPos == 0) {
					mUnitString = getString(R.string.calc_weight_unit_kg);
				} else if (mUnitPos == 1) {
					mUnitString = getString(R.string.calc_weight_unit_g);
				} else if (mUnitPos == 2) {
					mUnitString = getString(R.string.calc_weight_unit_mg);
				} else if (mUnitPos == 3) {
					mUnitString = getString(R.string.calc_weight_unit_lbs);
				} else if (mUnitPos == 4) {
					mUnitString = getString(R.string.calc_weight_unit_oz);
				}
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		
		// log an analytics event that the calculator is open
		mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "calcOpen", 9, NchApplication.DEBUG));
	}
	
	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.calc_btn_calculate) {
			calculate();
		} else if (vId == R.id.calc_btn_share) {
			share();
		} else if (vId != R.id.calc_btn_info) {
			// The info button falls outside these branches and does nothing here; each row opens
			// its spinner's dropdown through performClick.
			if (vId == R.id.calc_layout_formula) {
				mSpinnerFormula.performClick();
			} else if (vId == R.id.calc_layout_unit) {
				mSpinnerUnit.performClick();
			}
		}
	}

	private void calculate() {
		// Clearing first means a parse failure leaves the result blank.
		mResult.setText("");
		double result = 0;
		String inputString = mWeight.getText().toString().trim();

		// Empty input is treated as zero.
		if (TextUtils.isEmpty(inputString)) {
			inputString = "0";
		}
		double input;
		try {
			input = Double.parseDouble(inputString);
		} catch (NumberFormatException e) {
			// Unparseable text marks the field with an error and returns before any result is
			// shown.
			mWeight.setError(getString(R.string.calc_error));
			return;
		}

		// Metric-to-imperial branches scale the input to kilograms, call kgTolbs, and multiply by
		// 16 for ounces; for example, 500 g to oz gives kgTolbs(0.5) * 16 = 1.1 * 16 = 17.6.
		if (mFormulaPos == 0) {
			if (mUnitPos == 0) {
				result = input;
			} else if (mUnitPos == 1) {
				result = input * 1000;
			} else if (mUnitPos == 2) {
				result = input * 1000000;
			} else if (mUnitPos == 3) {
				result = kgTolbs(input);
			} else if (mUnitPos == 4) {
				result = kgTolbs(input) * 16;
			}
		} else if (mFormulaPos == 1) {
			if (mUnitPos == 0) {
				result = input / 1000;
			} else if (mUnitPos == 1) {
				result = input;
			} else if (mUnitPos == 2) {
				result = input * 1000;
			} else if (mUnitPos == 3) {
				result = kgTolbs(input / 1000);
			} else if (mUnitPos == 4) {
				result = kgTolbs(input / 1000) * 16;
			}
		} else if (mFormulaPos == 2) {
			if (mUnitPos == 0) {
				result = input / 1000000;
			} else if (mUnitPos == 1) {
				result = input / 1000;
			} else if (mUnitPos == 2) {
				result = input;
			} else if (mUnitPos == 3) {
				result = kgTolbs(input / 1000000);
			} else if (mUnitPos == 4) {
				result = kgTolbs(input / 1000000) * 16;
			}
		} else if (mFormulaPos == 3) {
			if (mUnitPos == 0) {
				// Imperial-to-metric branches convert ounces to pounds by dividing by 16, call
				// lbsTokg, and then scale up; for example, 8 oz to g gives lbsTokg(0.5) * 1000 =
				// 227.
				result = lbsTokg(input);
			} else if (mUnitPos == 1) {
				result = lbsTokg(input) * 1000;
			} else if (mUnitPos == 2) {
				result = lbsTokg(input) * 1000000;
			} else if (mUnitPos == 3) {
				result = input;
			} else if (mUnitPos == 4) {
				result = input * 16;
			}
		} else if (mFormulaPos == 4) {
			if (mUnitPos == 0) {
				result = lbsTokg(input / 16);
			} else if (mUnitPos == 1) {
				result = lbsTokg(input / 16) * 1000;
			} else if (mUnitPos == 2) {
				result = lbsTokg(input / 16) * 1000000;
			} else if (mUnitPos == 3) {
				result = input / 16;
			} else if (mUnitPos == 4) {
				result = input;
			}
		}

		// At most six decimals with no trailing zeros, so 17.6 shows as "17.6".
		String formated = new DecimalFormat("#.######").format(result);
		mResult.setText(formated + " " + mUnitString);
		
		showViewsHideKeyboard();
	}

	// do the math :)
	public static double kgTolbs(double kg) {
		// Uses a fixed factor of 2.2, so 10 kg gives 22; it is static because it uses no fragment
		// state.
		return kg * 2.2;
	}

	public static double lbsTokg(double lbs) {
		// 0.454 is not the exact reciprocal of 2.2, so 1 kg taken through kgTolbs and then lbsTokg
		// comes back as 0.9988.
		return lbs * 0.454;
	}

}
