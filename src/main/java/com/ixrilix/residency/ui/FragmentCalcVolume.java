/*
 * Converts a typed volume between litres, millilitres, quarts, ounces, tablespoons and teaspoons.
 * The formula spinner picks the unit being converted from and the unit spinner picks the target;
 * their listeners store the chosen indexes in the inherited fields mFormulaPos and mUnitPos and
 * set the label text. onClick routes the calculate button to calculate(), which reads both
 * indexes, looks up a fixed factor, and writes the formatted result plus the target label into
 * mResult. Any change of selection hides the previous result, so a shown value always matches the
 * current units.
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

public class FragmentCalcVolume extends BaseFragmentCalc implements View.OnClickListener {

	public static final String TAG = "FragmentCalcVolume";

	// formula positions
	private static final int L = 0;
	/**
	 * Both spinners use these same indexes, so each array resource must list its units in this
	 * order for the labels and factors to line up.
	 */
	private static final int ML = 1;
	private static final int QT = 2;
	private static final int OZ = 3;
	private static final int TBSP = 4;
	private static final int TSP = 5;

	/**
	 * Holds the amount to convert; calculate() parses its trimmed text.
	 */
	private EditText mVolume;
	/**
	 * Shows the source unit next to the input, following the formula spinner.
	 */
	private TextView mVolumeUnit;

	/**
	 * The title is stored in the arguments Bundle and read back in onCreate, so it is still there
	 * when Android recreates the fragment from its arguments.
	 */
	public static FragmentCalcVolume newInstance(String title) {
		FragmentCalcVolume frag = new FragmentCalcVolume();
		Bundle args = new Bundle();
		args.putString("title", title);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are null if the fragment was built without newInstance, in which case mTitle
		// keeps its inherited value.
		Bundle args = getArguments();
		if (args != null) {
			mTitle = args.getString("title");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_calc_volume, container, false);
		setUpConstantUi(v);
		setUpBtnListeners(this);
		mVolume = (EditText) v.findViewById(R.id.calc_volume_input);
		mVolumeUnit = (TextView) v.findViewById(R.id.calc_volume_unit);
		hideBottom(); // hide the result text and buttons until button pressed
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Formula spinner
		ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(mActivity, R.array.calc_volume_array_from, android.R.layout.simple_spinner_item);
		adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The formula spinner's position is the source unit that calculate() reads as mFormulaPos.
		mSpinnerFormula.setAdapter(adapterType);
		mSpinnerFormula.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
				// A new source unit makes any shown result stale, so the result area is hidden
				// before the index changes.
				hideBottom();
				mFormulaPos = position;
				// update volume 'unit'
				if (mFormulaPos == L) {
					mVolumeUnit.setText(R.string.calc_volume_unit_l);
				} else if (mFormulaPos == ML) {
					mVolumeUnit.setText(R.string.calc_volume_unit_ml);
				} else if (mFormulaPos == QT) {
					mVolumeUnit.setText(R.string.calc_volume_unit_qt);
				} else if (mFormulaPos == OZ) {
					mVolumeUnit.setText(R.string.calc_volume_unit_oz);
				} else if (mFormulaPos == TBSP) {
					mVolumeUnit.setText(R.string.calc_volume_unit_tbsp);
				} else if (mFormulaPos == TSP) {
					mVolumeUnit.setText(R.string.calc_volume_unit_tsp);
				}
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		// Unit spinner
		ArrayAdapter<CharSequence> adapterUnit = ArrayAdapter.createFromResource(mActivity, R.array.calc_volume_array_to, android.R.layout.simple_spinner_item);
		adapterUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// The unit spinner's position is the target unit; mUnitString is the label appended to the
		// result text.
		mSpinnerUnit.setAdapter(adapterUnit);
		mSpinnerUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
				hideBottom();
				mUnitPos = position;
				// A position outside 0 to 5 leaves mUnitString unchanged.
				if (mUnitPos == L) {
					mUnitString = getString(R.string.calc_volume_unit_l);
				} else if (mUnitPos == ML) {
					mUnitString = getString(R.string.calc_volume_unit_ml);
				} else if (mUnitPos == QT) {
					mUnitString = getString(R.string.calc_volume_unit_qt);
				} else if (mUnitPos == OZ) {
					mUnitString = getString(R.string.calc_volume_unit_oz);
				} else if (mUnitPos == TBSP) {
					mUnitString = getString(R.string.calc_volume_unit_tbsp);
				} else if (mUnitPos == TSP) {
					mUnitString = getString(R.string.calc_volume_unit_tsp);
				}
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		
		// log an analytics event that the calculator is open
		mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "calcOpen", 8, NchApplication.DEBUG));
	}
	
	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.calc_btn_calculate) {
			calculate();
		} else if (vId == R.id.calc_btn_share) {
			share();
		} else if (vId != R.id.calc_btn_info) {
			// The info button is kept out of these branches, so it does nothing here; tapping the
			// formula or unit row opens that spinner's dropdown through performClick.
			if (vId == R.id.calc_layout_formula) {
				mSpinnerFormula.performClick();
			} else if (vId == R.id.calc_layout_unit) {
				mSpinnerUnit.performClick();
			}
		}
	}

	private void calculate() {
		// Clearing first means a parse failure leaves the result blank rather than showing an old
		// value.
		mResult.setText("");
		double result = 0;
		String inputString = mVolume.getText().toString().trim();

		// Empty input counts as zero, so an empty field yields "0" followed by the target label.
		if (TextUtils.isEmpty(inputString)) {
			inputString = "0";
		}
		double input;
		try {
			input = Double.parseDouble(inputString);
		} catch (NumberFormatException e) {
			// Text such as "1.2.3" marks the field with an error and returns before the result is
			// set or the views are shown.
			mVolume.setError(getString(R.string.calc_error));
			return;
		}

		// The outer branch is the source unit and the inner one the target, each factor being the
		// amount of target per one source unit; for example, 2 quarts to ounces gives 2 * 32 = 64,
		// and an index pair that no branch covers leaves result at 0.
		if (mFormulaPos == L) {
			if (mUnitPos == L) {
				result = input;
			} else if (mUnitPos == ML) {
				result = input * 1000;
			} else if (mUnitPos == QT) {
				result = input * 1.05669;
			} else if (mUnitPos == OZ) {
				result = input * 33.814;
			} else if (mUnitPos == TBSP) {
				result = input * 67.628;
			} else if (mUnitPos == TSP) {
				result = input * 202.884;
			}
		} else if (mFormulaPos == ML) {
			if (mUnitPos == L) {
				result = input / 1000;
			} else if (mUnitPos == ML) {
				result = input;
			} else if (mUnitPos == QT) {
				// The millilitre row is the litre row divided by 1000, for example 1.05669 / 1000
				// = 0.00105669.
				result = input * 0.00105669;
			} else if (mUnitPos == OZ) {
				result = input * 0.033814;
			} else if (mUnitPos == TBSP) {
				result = input * 0.067628;
			} else if (mUnitPos == TSP) {
				result = input * 0.202884;
			}
		} else if (mFormulaPos == QT) {
			if (mUnitPos == L) {
				result = input * 0.946353;
			} else if (mUnitPos == ML) {
				result = input * 946.353;
			} else if (mUnitPos == QT) {
				result = input;
			} else if (mUnitPos == OZ) {
				result = input * 32;
			} else if (mUnitPos == TBSP) {
				result = input * 64;
			} else if (mUnitPos == TSP) {
				result = input * 192;
			}
		} else if (mFormulaPos == OZ) {
			if (mUnitPos == L) {
				result = input * 0.0295735;
			} else if (mUnitPos == ML) {
				result = input * 29.5735;
			} else if (mUnitPos == QT) {
				result = input * 0.03125;
			} else if (mUnitPos == OZ) {
				result = input;
			} else if (mUnitPos == TBSP) {
				result = input * 2;
			} else if (mUnitPos == TSP) {
				result = input * 6;
			}
		} else if (mFormulaPos == TBSP) {
			if (mUnitPos == L) {
				result = input * 0.0147868;
			} else if (mUnitPos == ML) {
				result = input * 14.7868;
			} else if (mUnitPos == QT) {
				result = input * 0.015625;
			} else if (mUnitPos == OZ) {
				result = input / 2;
			} else if (mUnitPos == TBSP) {
				result = input;
			} else if (mUnitPos == TSP) {
				result = input * 3;
			}
		} else if (mFormulaPos == TSP) {
			if (mUnitPos == L) {
				result = input * 0.00492892;
			} else if (mUnitPos == ML) {
				result = input * 4.92892;
			} else if (mUnitPos == QT) {
				result = input / 192;
			} else if (mUnitPos == OZ) {
				result = input / 6;
			} else if (mUnitPos == TBSP) {
				result = input / 3;
			} else if (mUnitPos == TSP) {
				result = input;
			}
		}

		// The pattern keeps at most six decimals and drops trailing zeros, so 1 ml to quarts shows
		// "0.001057" and 3 tbsp to tsp shows "9".
		String formated = new DecimalFormat("#.######").format(result);
		mResult.setText(formated + " " + mUnitString);
		
		// Runs only after the result text is set, so the result is never shown empty after a
		// successful parse.
		showViewsHideKeyboard();
	}

}
