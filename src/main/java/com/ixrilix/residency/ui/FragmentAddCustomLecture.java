/*
 * Collects a lecture's title, date and time, location and details, and posts them to the server as
 * JSON. Focusing the date field opens a date picker, and its choice feeds a time picker. The time
 * picker stores the combined moment in mDateInMilliseconds and writes it into the field in
 * readable form. Tapping the add button builds a CustomLecture from the fields and sends it by an
 * authenticated Ion POST. The back stack is popped only when the server answers with success.
 */
package com.ixrilix.residency.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ixrilix.residency.R;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.messaging.MessagingApiItem;
import com.ixrilix.residency.model.CustomLecture;
import com.ixrilix.residency.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FragmentAddCustomLecture extends BaseFragment implements View.OnClickListener,
        View.OnFocusChangeListener {
    public static final String TAG = "FragmentLectures";
    private Button mAddLecture;
    private EditText mTitle;
    private EditText mDateEditText;
    private EditText mLocation;
    private EditText mDetails;
    private SimpleDateFormat mDateFormat;
    /**
     * Local moment chosen through the two pickers. It stays 0 until a time is set, so a lecture
     * posted without picking one is sent with date 0.
     */
    private long mDateInMilliseconds;

    public static FragmentAddCustomLecture newInstance() {
        FragmentAddCustomLecture fragment = new FragmentAddCustomLecture();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lecture_add_additional, container, false);

        mTitle = (EditText) view.findViewById(R.id.lecture_add_additional_title_edit_text);
        mDateEditText = (EditText) view.findViewById(R.id.lecture_add_additional_date_edit_text);
        mLocation = (EditText) view.findViewById(R.id.lecture_add_additional_location_edit_text);
        mDetails = (EditText) view.findViewById(R.id.lecture_add_additional_details_edit_text);
        mAddLecture = (Button) view.findViewById(R.id.lecture_add_additional_button);
        mAddLecture.setOnClickListener(this);
        mDateEditText.setOnFocusChangeListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the add button uses this listener, so the view is not checked. The date is sent in
        // whole seconds and the division truncates, e.g. 1999 ms becomes 1 s.
        Utils.closeKeyboard(mDetails, mActivity);

        // set up lecture and post to server, then go back

        JsonObject lecture = new CustomLecture.Builder()
                .title(mTitle.getText().toString())
                .date(mDateInMilliseconds / 1000) // seconds, not millis
                .location(mLocation.getText().toString())
                .text(mDetails.getText().toString())
                .build().toJson();
        
       String url = MessagingApi.constructCustomLectureUrl();
       // Request logging on the default Ion instance is tagged with TAG at debug level.
       Ion.getDefault(mActivity).configure().setLogging(TAG, Log.DEBUG);
       // The request carries the auth header added by MessagingApi and joins the TAG group, under
       // which Ion can handle all such requests together.
       MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity).load("POST", url))
               .setJsonObjectBody(lecture)
               .group(TAG)
               .asJsonObject()
               .setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // Goes back once the server reports the lecture saved; otherwise the form stays
                // filled in and a toast tells of the failure.
                MessagingApiItem response = (e == null) ? new Gson().fromJson(result, MessagingApiItem.class) : null;
                if (response == null || !response.success) {
                    Toast.makeText(mActivity, R.string.lectures_add_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                mActivity.popBackStack();
            }
        });
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus opens the picker. Losing focus does nothing, so returning to the
        // field after leaving it opens the dialogs again.
        if (v.getId() == R.id.lecture_add_additional_date_edit_text) {
            if (hasFocus) {
                showDatePicker();
            }
        }
    }

    private void showDatePicker() {
        // The picker opens on today's date.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        CalendarDatePickerDialog dialog = CalendarDatePickerDialog.newInstance(
                new CalendarDatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialog dialog, int year,
                            int monthOfYear, int dayOfMonth) {
                        // The fresh Calendar takes the chosen date but keeps the current time of
                        // day. monthOfYear is zero-based like Calendar.MONTH, so it passes
                        // straight through.
                        Calendar cal = Calendar.getInstance();
                        cal.set(year, monthOfYear, dayOfMonth);
                        
                        showTimePicker(cal.getTimeInMillis());
                    }
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

        dialog.show(getFragmentManager(), TAG);
    }

    /**
     * time carries the chosen date. The dialog opens on its hour and minute, which is roughly the
     * current time, and false puts it in 12-hour mode.
     */
    private void showTimePicker(final long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        RadialTimePickerDialog dialog = RadialTimePickerDialog.newInstance(
                new RadialTimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialTimePickerDialog dialog, int hourOfDay, int minute) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(time);
                        // Only the hour and minute are replaced; seconds and milliseconds carry
                        // over from when the date was picked.
                        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                                cal.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                        
                        mDateInMilliseconds = cal.getTimeInMillis();
                        
                        // Created once and reused afterwards. The pattern gives day/month/year
                        // followed by a 12-hour time and an AM/PM marker in the default locale.
                        if (mDateFormat == null) {
                            mDateFormat = new SimpleDateFormat("dd/MM/yyyy h:mm a");
                        }
                        
                        mDateEditText.setText(
                                mDateFormat.format(new Date(mDateInMilliseconds)));
                    }
                },
                cal.get(Calendar.HOUR_OF_DAY), 
                cal.get(Calendar.MINUTE),
                false);

        dialog.show(getFragmentManager(), TAG);
    }

}
