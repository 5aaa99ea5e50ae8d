/*
 * Shows a pick list of rotation names and reports the chosen Rotation to a listener. The adapter
 * holds only names, filled from mRotations in the same order, so a clicked row index maps straight
 * back to mRotations. The list comes first from newInstance and is replaced whenever a
 * RotationsRetrievedEvent arrives while the dialog is started, since it listens on the bus only
 * between onStart and onStop.
 */
package com.ixrilix.residency.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;

import com.ixrilix.residency.R;
import com.ixrilix.residency.model.Rotation;
import com.ixrilix.residency.otto.BusProvider;
import com.ixrilix.residency.otto.RotationsRetrievedEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * Dialog listing the rotations the user has not subscribed to. The list may still be loading when
 * it opens; RotationsRetrievedEvent fills it then. Picking a row hands that rotation to the
 * listener and closes the dialog.
 */
public class FragmentMyRotationsAdd extends DialogFragment implements DialogInterface.OnClickListener {

    public interface OnRotationSelectedListener {
        void rotationSelected(Rotation selectedRotation);
    }

    /**
     * Source of both the names shown and the object returned on click; may be null until rotations
     * arrive.
     */
    private ArrayList<Rotation> mRotations;
    private ArrayAdapter<String> mAdapter;
    private OnRotationSelectedListener mListener;

    public static FragmentMyRotationsAdd newInstance(ArrayList<Rotation> rotations) {
        FragmentMyRotationsAdd frag = new FragmentMyRotationsAdd();
        frag.mRotations = rotations;
        return frag;
    }

    public void setOnRotationSelectedListener(OnRotationSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        showRotations();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rotations_add_title)
                .setAdapter(mAdapter, this)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        BusProvider.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.unregister(this);
    }

    @Subscribe
    public void onRotationsRetrieved(RotationsRetrievedEvent event) {
        // Replaces the whole list, then rebuilds the names from it.
        mRotations = event.rotations;
        showRotations();
    }

    private void showRotations() {
        // Clears first so a second call does not append duplicate names; with a null list the
        // dialog stays empty.
        mAdapter.clear();
        if (mRotations != null) {
            for (Rotation rotation : mRotations) {
                mAdapter.add(rotation.getName());
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mListener != null) {
            // which is the adapter position, equal to the index in mRotations because
            // showRotations adds names in list order.
            mListener.rotationSelected(mRotations.get(which));
        }
    }
}
