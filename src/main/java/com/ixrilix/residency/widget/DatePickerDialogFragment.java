/*
 * A support-library DialogFragment that shows a platform DatePickerDialog opened on a start date
 * and forwards picks and cancels to listeners set beforehand. Callers chain setOnDateSetListener
 * and setOnCancelListener, each of which returns this, and may call setStartDate before showing.
 * onCreateDialog reads startDate only when the dialog is built, so later changes do not move an
 * open picker.
 */
package com.ixrilix.residency.widget;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment implements OnDateSetListener {

    public static final String TAG = DatePickerDialogFragment.class.getSimpleName();

    protected Calendar startDate;
    protected Calendar now;
    private OnDateSetListener onDateSetListener;

    private OnCancelListener onCancelListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        now = Calendar.getInstance();

        // With no start date set, the picker opens on today, and startDate then refers to the same
        // Calendar object as now.
        if (startDate == null) {
            startDate = now;
        }

        int year = startDate.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so no adjustment
        // is made.
        int month = startDate.get(Calendar.MONTH);
        int day = startDate.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), onDateSetListener, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        onDateSetListener.onDateSet(view, year, month, day);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    	
        if (onCancelListener != null) { 
            onCancelListener.onCancel(dialog);
        }
        dialog.dismiss();
    }

    public DatePickerDialogFragment setOnDateSetListener(OnDateSetListener dateSetListener) {
        this.onDateSetListener = dateSetListener;
        return this;
    }

    public DatePickerDialogFragment setOnCancelListener(OnCancelListener onCancel) {
        this.onCancelListener = onCancel;
        return this;
    }

    public void setStartDate(Calendar cal) {
        this.startDate = cal;
    }

    /**
     * month is zero-based as in Calendar; the time-of-day fields keep the current time from
     * getInstance.
     */
    public void setStartDate(int year, int month, int day) {
        startDate = Calendar.getInstance();
        startDate.set(Calendar.YEAR, year);
        startDate.set(Calendar.MONTH, month);
        startDate.set(Calendar.DAY_OF_MONTH, day);

    }

}
