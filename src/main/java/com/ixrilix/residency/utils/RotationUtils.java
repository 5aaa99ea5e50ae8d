package com.ixrilix.residency.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.ixrilix.residency.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class retrieves the proper text for each rotation based on
 * the string resources and string array
 * 
 *
 */
public class RotationUtils {

	private Context mContext;
	private String[] mNumbers;
	private DateFormat mDateFormatter;

	public RotationUtils(Context context) {
		mContext = context;
		mNumbers = mContext.getResources().getStringArray(R.array.numbers);
		// SimpleDateFormat keeps internal state, so one RotationUtils should be used from a single
		// thread.
		mDateFormatter = new SimpleDateFormat("MM/dd/yy");
	}

	/**
	 * Takes in the duration position of the rotation and
	 * returns the correct title for that rotation from
	 * the string array list
	 * 
	 * @param	position	the ID of the duration string to get
	 * @return	the localized String for the rotation display
	 */
	public String getBlock(int position) {
		// Positions at or past the array length give null. A negative position throws
		// ArrayIndexOutOfBoundsException.
		return position >= mNumbers.length ? null : mNumbers[position];
	}
	
	public void setDates(TextView tv, long from, long to) {
		// The inputs are seconds since the epoch and Date takes milliseconds. For example, 86400
		// becomes 86,400,000 ms. The long arithmetic keeps large values from overflowing.
		Date fromDate = new Date(from * DateUtils.SECOND_IN_MILLIS);
		Date toDate = new Date(to * DateUtils.SECOND_IN_MILLIS);
		String dates = mDateFormatter.format(fromDate) + " - " + mDateFormatter.format(toDate);
		tv.setText(dates);
	}

	/**
	 * Sets the length of the rotation in weeks
	 * 
	 * @param tv		The TextView to set the text of
	 * @param length	The number to interpolate in the string
	 */
	public void setLength(TextView tv, int length) {
		// The weeks count is interpolated as the single format argument of the string resource.
		tv.setText(mContext.getString(R.string.rotations_list_length_weeks, length));
	}
}
