/*
 * Builds an AlertDialog from values kept in its arguments bundle: four resource ids from
 * newInstance, plus optional title and message strings added later. onCreateDialog reads them
 * back, a string winning over its resource and a zero id leaving that part out. The positive
 * listener is kept in a field and handed to the builder at that point.
 */
package com.ixrilix.residency.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An alert dialog with a title, a message, a positive button that calls the given listener and a
 * negative button that only dismisses. Resource ids of 0 mean none; a title or message set as a
 * string takes the place of its resource.
 */
public class AlertDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_TITLE_STRING = "title_string";
    private static final String ARG_MESSAGE_STRING = "message_string";

    /**
     * Read only when onCreateDialog runs, so it must be set before the dialog is shown; with a
     * null listener the button still dismisses.
     */
    private DialogInterface.OnClickListener mPositiveListener;

    public static AlertDialogFragment newInstance(int titleResId, int messageResId, int positiveResId, int negativeResId) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleResId);
        args.putInt(ARG_MESSAGE, messageResId);
        args.putInt(ARG_POSITIVE, positiveResId);
        args.putInt(ARG_NEGATIVE, negativeResId);
        frag.setArguments(args);
        return frag;
    }

    public void setTitleString(String title) {
        // Writes into the bundle made by newInstance, so call it on an instance from there and
        // before the dialog is created.
        getArguments().putString(ARG_TITLE_STRING, title);
    }

    public void setMessageString(String message) {
        getArguments().putString(ARG_MESSAGE_STRING, message);
    }

    public void setPositiveButtonClickListener(DialogInterface.OnClickListener listener) {
        mPositiveListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A title string, if set, replaces the title resource; newInstance(0, ...) followed by
        // setTitleString("Delete?") still gets that title.
        if (args.getString(ARG_TITLE_STRING) != null) {
            builder.setTitle(args.getString(ARG_TITLE_STRING));
        } else if (args.getInt(ARG_TITLE) != 0) {
            builder.setTitle(args.getInt(ARG_TITLE));
        }
        if (args.getString(ARG_MESSAGE_STRING) != null) {
            builder.setMessage(args.getString(ARG_MESSAGE_STRING));
        } else if (args.getInt(ARG_MESSAGE) != 0) {
            builder.setMessage(args.getInt(ARG_MESSAGE));
        }
        // A zero id leaves the dialog without a positive button, so the listener is never used.
        if (args.getInt(ARG_POSITIVE) != 0) {
            builder.setPositiveButton(args.getInt(ARG_POSITIVE), mPositiveListener);
        }
        if (args.getInt(ARG_NEGATIVE) != 0) {
            // A null listener makes this button only dismiss the dialog.
            builder.setNegativeButton(args.getInt(ARG_NEGATIVE), null);
        }
        return builder.create();
    }
}
