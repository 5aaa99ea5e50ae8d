/*
 * Shared base for calculator screens: it binds a common set of views, fills the formula and unit
 * spinners, and shows or hides the result area. Subclasses call setUpConstantUi first with the
 * inflated view, because every other method uses the fields it fills, and then call
 * setUpTopSpinners and setUpBtnListeners. Changing either spinner hides the result and the share
 * button. A subclass shows them again through showViewsHideKeyboard after calculating.
 */
package com.ixrilix.residency.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrilix.residency.R;
import com.ixrilix.residency.widget.GestureImageViewFragment;

public class BaseFragmentCalc extends BaseFragment {
    protected Spinner mSpinnerFormula;
    protected Spinner mSpinnerUnit;
    protected Button mBtnCalc;
    protected Button mBtnShare;
    protected ImageView mBtnInfo;
    protected LinearLayout mFormulaLayout;
    protected LinearLayout mUnitLayout;
    protected Fragment mFragment;
    protected TextView mResult;
    protected LinearLayout mResultsLayout;
    protected String mTitle;
    protected int mFormulaPos;
    protected int mUnitPos;
    protected String mUnitString;


    
    /**
     * mTitle must already be set, since it becomes the subtitle text here.
     */
    protected void setUpConstantUi(View v) {
        mResult = (TextView) v.findViewById(R.id.calc_result);
        mSpinnerFormula = (Spinner) v.findViewById(R.id.calc_spinner_formula_type);
        mSpinnerUnit = (Spinner) v.findViewById(R.id.calc_spinner_unit_type);
        mBtnCalc = (Button) v.findViewById(R.id.calc_btn_calculate);
        mBtnShare = (Button) v.findViewById(R.id.calc_btn_share);
        mBtnInfo = (ImageView) v.findViewById(R.id.calc_btn_info);
        mFormulaLayout = (LinearLayout) v.findViewById(R.id.calc_layout_formula);
        mUnitLayout = (LinearLayout) v.findViewById(R.id.calc_layout_unit);        
        mResultsLayout = (LinearLayout) v.findViewById(R.id.calc_layout_results);
        mTvSubtitle = (TextView) v.findViewById(R.id.subtitle);
        setUpSubTitle(mTitle);
    }
    
    /**
     * Both arguments are string-array resource ids. Any selection stores its index in mFormulaPos
     * or mUnitPos and hides the result area, so the result stays hidden until it is worked out
     * again for the new choice.
     */
    protected void setUpTopSpinners(int typeArray, int unitArray) {
        ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(
                mActivity, typeArray, android.R.layout.simple_spinner_item);
        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerFormula.setAdapter(adapterType);
        mSpinnerFormula.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                hideBottom();
                mFormulaPos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        ArrayAdapter<CharSequence> adapterUnit = ArrayAdapter.createFromResource(
                mActivity, unitArray, android.R.layout.simple_spinner_item);
        adapterUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerUnit.setAdapter(adapterUnit);
        mSpinnerUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                hideBottom();
                mUnitPos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * One listener receives clicks from all five views, so it has to tell them apart by the
     * clicked view.
     */
    protected void setUpBtnListeners(View.OnClickListener listener) {
        mBtnCalc.setOnClickListener(listener);
        mBtnShare.setOnClickListener(listener);
        mBtnInfo.setOnClickListener(listener);
        mFormulaLayout.setOnClickListener(listener);
        mUnitLayout.setOnClickListener(listener);
    }

    /**
     * Sends the result text, trimmed of surrounding spaces, through the system chooser. A blank
     * result or an unbound mResult sends nothing.
     */
    protected void share() {      
        if (mResult != null) {
            String result = mResult.getText().toString().trim();
            if (!TextUtils.isEmpty(result)) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/*");
                intent.putExtra(Intent.EXTRA_TEXT, result);
                mActivity.startActivity(Intent.createChooser(intent, getString(R.string.calc_share)));
            }
        }
    }
    
    /**
     * Replaces the calculator with a GestureImageViewFragment showing the drawable. Passing true
     * records it on the back stack, so back returns to this screen.
     */
    protected void info(int drawableId) {
        mFragment = GestureImageViewFragment.newInstance(drawableId);
        mActivity.replaceFragment(mFragment, true);         
    }

    protected void setUpSubTitle(String title) {
        mTvSubtitle.setText(title); 
    }
    
    protected void showBottom() {
        mResultsLayout.setVisibility(View.VISIBLE);
        mBtnShare.setVisibility(View.VISIBLE);
    }
    
    protected void hideBottom() {
        mBtnShare.setVisibility(View.GONE);
        mResultsLayout.setVisibility(View.GONE);
    }
    
    /**
     * Any view attached to the window can supply the token. mBtnCalc is used, so setUpConstantUi
     * must have run first.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mBtnCalc.getWindowToken(), 0);
    }
    
    protected void showViewsHideKeyboard() {
        showBottom();
        hideKeyboard();
    } 
}
