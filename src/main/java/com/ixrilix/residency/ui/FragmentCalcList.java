/*
 * Shows the list of calculators and opens the one the user taps. When the device is online,
 * onActivityCreated asks the server for the calculators and puts them in the adapter; if there is
 * no network, the request fails, or the reply is unreadable, empty or not marked successful, a
 * built-in list of eleven calculators is used instead. Each path ends by hiding the loading view.
 * A tap looks up the calculator's numeric id, and selectCalc maps it to the matching calculator
 * fragment, which it hands with a tag to the activity's replaceFragment.
 */
package com.ixrilix.residency.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.ion.Ion;
import com.ixrilix.residency.DhFutureCallback;
import com.ixrilix.residency.NchBaseAdapter;
import com.ixrilix.residency.R;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.api.responses.CalculatorsResponse;
import com.ixrilix.residency.model.Calculator;
import com.ixrilix.residency.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FragmentCalcList extends BaseFragment {

	public static final String TAG = "FragmentCalcList";

	/**
	 * Holds whichever list was loaded; selectCalc reads the tapped item from it by position.
	 */
	private ItemAdapter mAdapter;
	private ListView mListView;
	private View mLoading;

	public static FragmentCalcList newInstance() {
		FragmentCalcList frag = new FragmentCalcList();
		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_calc_list, container, false);

		mListView = (ListView)v.findViewById(R.id.calc_list_listView);
		mLoading = v.findViewById(R.id.loading);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mTvSubtitle.setText(R.string.calc_name);

		// The adapter must exist before constructCalcList, because both the network callback and
		// createDefaultList add to it.
		mAdapter = new ItemAdapter(mActivity);
		mListView.setAdapter(mAdapter);
		
		constructCalcList();

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				selectCalc(position);
			}
		});
	}


	private void constructCalcList() {
		// Offline goes straight to the built-in list without sending a request.
		if(Utils.isConntectedToNetwork(mActivity)) {
			final String url = MessagingApi.constructCalculatorsUrl();
			// The request carries the auth header and is grouped under TAG; onException, onError
			// and onSuccess each end with a filled list and the loading view hidden.
			MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, url))
			.group(TAG).asJsonObject()
			.setCallback(new DhFutureCallback<JsonObject>(url, mActivity) {
				@Override
				protected void onException(Exception e) {
					createDefaultList();

					Utils.setViewVisibility(mLoading, false);
				}
				@Override
				protected void onError() {
					createDefaultList();

					Utils.setViewVisibility(mLoading, false);
				}
				@Override
				protected void onSuccess(JsonObject result) {
					boolean hasWorked = false;
					// A null result leaves hasWorked false and falls back to the built-in list.
					if(result != null) {
						CalculatorsResponse response = null;
						try {
							// Only fields marked with Gson's @Expose annotation are read into
							// CalculatorsResponse; a syntax error is printed and leaves response
							// null, which also ends in the built-in list.
							Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
							response = gson.fromJson(result, CalculatorsResponse.class);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}

						if(response != null) {
							// The server list is taken only when success is true and it holds at
							// least one calculator; every other case leaves hasWorked false.
							if(response.success) {
								if(response.getCalulators() != null) {
									if(response.getCalulators().size() > 0) {
										final List<Calculator> calcs = response.getCalulators();
										mAdapter.addAll(calcs, true, true);
										hasWorked = true;

									} else {
										hasWorked = false;
									}
								} else {
									hasWorked = false;
								}
							} else {
								hasWorked = false;
							}
						} else {
							hasWorked = false;
						}
					}

					if(!hasWorked) {
						createDefaultList();
					}
					Utils.setViewVisibility(mLoading, false);
				}
			});

		} else {
			createDefaultList();
			Utils.setViewVisibility(mLoading, false);
		}
	}


	/**
	 * Each id set here has a branch in selectCalc, so every built-in entry opens a calculator;
	 * entries appear in the order added, starting with the calc_bmi_title entry (id 2).
	 */
	private void createDefaultList() {
		List<Calculator> calcs = new ArrayList<Calculator>();

		Calculator calc = new Calculator();
		calc.setName(getString(R.string.calc_bmi_title));
		calc.setId(2);
		calcs.add(calc);

		Calculator calc1 = new Calculator();
		calc1.setName(getString(R.string.calc_bsa_title));
		calcs.add(calc1);
		// Setting the id after add still takes effect because the list holds a reference to the
		// same object.
		calc1.setId(3);

		Calculator calc2 = new Calculator();
		calc2.setName(getString(R.string.calc_bp_title));
		calcs.add(calc2);
		calc2.setId(1);

		Calculator calc3 = new Calculator();
		calc3.setName(getString(R.string.calc_aa_title));
		calcs.add(calc3);
		calc3.setId(10);

		Calculator calc4 = new Calculator();
		calc4.setName(getString(R.string.calc_qt_title));
		calcs.add(calc4);
		calc4.setId(6);

		Calculator calc6 = new Calculator();
		calc6.setName(getString(R.string.calc_length_title));
		calcs.add(calc6);
		calc6.setId(4);

		Calculator calc7 = new Calculator();
		calc7.setName(getString(R.string.calc_temp_title));
		calcs.add(calc7);
		calc7.setId(7);

		Calculator calc8 = new Calculator();
		calc8.setName(getString(R.string.calc_weight_title));
		calcs.add(calc8);
		calc8.setId(9);

		Calculator calc9 = new Calculator();
		calc9.setName(getString(R.string.calc_volume_title));
		calcs.add(calc9);
		calc9.setId(8);

		Calculator calc10 = new Calculator();
		calc10.setName(getString(R.string.calc_pressure_title));
		calc10.setId(5);
		calcs.add(calc10);

		Calculator calc12 = new Calculator();
		calc12.setName(getString(R.string.calc_infusion_title));
		calc12.setId(11);
		calcs.add(calc12);

		mAdapter.addAll(calcs, true, true);
	}


	private void selectCalc(final int position) {

		Fragment fragment = null;
		String tag = null;

		final Calculator calc = mAdapter.getItem(position);
		// Ids from the server are matched the same way; an id with no branch leaves fragment null,
		// so the tap does nothing.
		final int calcType = calc.getId();

		if(calcType == 1) {
			fragment = FragmentCalcBloodPressure.newInstance(calc.getName());
			tag = "FragmentCalcBloodPressure";
		} else if(calcType == 2) {
			fragment = FragmentCalcBMI.newInstance(calc.getName());
			tag = "FragmentCalcBMI";

		} else if(calcType == 3) {
			fragment = FragmentCalcBodySurfaceArea.newInstance(calc.getName());
			tag = "FragmentCalcBodySurfaceArea";
		} 
		else if(calcType == 10) {
			fragment = FragmentCalcAaOxygenGradient.newInstance(calc.getName());
			tag = "FragmentCalcAaOxygenGradient";
		} 
		else if(calcType == 6) {
			fragment = FragmentCalcQTc.newInstance(calc.getName());
			tag = "FragmentCalcQTc";
		} 
		else if(calcType == 4) {
			fragment = FragmentCalcLength.newInstance(calc.getName());
			tag = FragmentCalcLength.TAG;
		} 
		else if(calcType == 7) {
			fragment = FragmentCalcTemp.newInstance(calc.getName());
			tag = "FragmentCalTemp";
		} 
		else if(calcType == 9) {
			fragment = FragmentCalcWeight.newInstance(calc.getName());
			tag = "FragmentCalWeight";
		} 
		else if(calcType == 8) {
			fragment = FragmentCalcVolume.newInstance(calc.getName());
			tag = "FragmentCalcVolume";
		} 
		else if(calcType == 5) {
			fragment = FragmentCalcPressure.newInstance(calc.getName());
			tag = "FragmentCalcPressure";
		} 
		else if(calcType == 11) {
			fragment = FragmentCalcGlucoseInfusion.newInstance(calc.getName());
			tag = FragmentCalcGlucoseInfusion.TAG;
		} 

		
		if(fragment != null) {
			mActivity.replaceFragment(fragment, tag, true);
		}
	}




	/**
	 * Renders each calculator as its name in the drawer's item layout, reusing
	 * FragmentDrawerLeft.ViewHolder.
	 */
	private class ItemAdapter extends NchBaseAdapter<Calculator> {

		public ItemAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			FragmentDrawerLeft.ViewHolder holder;
			// A row is inflated only when no recycled view is offered; the holder is kept in the
			// view's tag so a recycled row skips findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_drawer_left, parent, false);
				holder = new FragmentDrawerLeft.ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.item_drawer_left_text);
				convertView.setTag(holder);

			} else {
				holder = (FragmentDrawerLeft.ViewHolder) convertView.getTag();
			}

			final Calculator clac = getItem(position);
			holder.text.setText(clac.getName());

			return convertView;
		}
	}

}
