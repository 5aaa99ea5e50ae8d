package com.ixrilix.residency.utils;

import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixrilix.residency.R;

/**
 * Class containing functionality for a search text field
 * including a clear button and search progress indicator
 * 
 *
 */
public class SearchFieldUtils {

	private EditText mFieldSearch;
	private ProgressBar mProgress;
	private ImageView mBtnClear;
	/**
	 * When false, setProgressVisibility does nothing and the progress view keeps its layout
	 * visibility.
	 */
	private boolean mShowProgress;

	/**
	 * 
	 * @param v					The View the field is located in
	 * @param showProgress		Whether to show the progress indicator
	 */
	public SearchFieldUtils(View v, boolean showProgress) {
		// The given view must contain all three ids. The clear button is dereferenced immediately.
		mFieldSearch = (EditText) v.findViewById(R.id.search_field);
		mProgress = (ProgressBar) v.findViewById(R.id.search_field_progress);
		mBtnClear = (ImageView) v.findViewById(R.id.search_field_clear);
		mShowProgress = showProgress;
		
		mBtnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing goes through setText, so added text watchers fire as for a normal edit.
				mFieldSearch.setText("");
			}
		});
	}

	public SearchFieldUtils(View v) {
		this(v, true);
	}

	public void addTextWatcher(TextWatcher textWatcher) {
		mFieldSearch.addTextChangedListener(textWatcher);
	}
	
	public void setProgressVisibility(boolean show) {
		if (mShowProgress) {
			Utils.setViewVisibility(mProgress, show);
		}
	}
	
	/**
	 * The caller passes the current text, usually from a TextWatcher. The clear button shows only
	 * for non-empty text, and s must not be null.
	 */
	public void setClearVisibility(CharSequence s) {
		Utils.setViewVisibility(mBtnClear, s.length() != 0);
	}
	
	public String getText() {
		return mFieldSearch.getText().toString();
	}
	
	public void setText(String val) {
		mFieldSearch.setText(val);
	}
	
	/**
	 * All three views are hidden regardless of mShowProgress.
	 */
	public void hideSearch() {
		mFieldSearch.setVisibility(View.GONE);
		mProgress.setVisibility(View.GONE);
		mBtnClear.setVisibility(View.GONE);
	}
}
