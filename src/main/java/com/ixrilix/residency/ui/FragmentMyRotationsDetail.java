package com.ixrilix.residency.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrilix.residency.R;
import com.ixrilix.residency.model.Rotation;
import com.ixrilix.residency.utils.RotationUtils;

/**
 * One rotation of the user's list: name, location, block, dates and length.
 */
public class FragmentMyRotationsDetail extends BaseFragment {

    private static final String EXTRA_ROTATION = "rotation";

    /**
     * position is the row of the list the rotation was opened from; the screen does not need it.
     */
    public static FragmentMyRotationsDetail newInstance(Rotation rotation, int position) {
        FragmentMyRotationsDetail fragment = new FragmentMyRotationsDetail();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_ROTATION, rotation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_rotations_detail, container, false);
        Rotation rotation = getArguments().getParcelable(EXTRA_ROTATION);
        RotationUtils utils = new RotationUtils(getActivity());

        ((TextView) v.findViewById(R.id.subtitle)).setText(rotation.getName());
        ((TextView) v.findViewById(R.id.rotation_detail_location)).setText(rotation.getLocation());
        // Blocks are numbered from 1; the labels array starts at the first block.
        ((TextView) v.findViewById(R.id.rotation_detail_block)).setText(getString(R.string.rotations_block_name, utils.getBlock(rotation.getBlock() - 1)));
        utils.setDates((TextView) v.findViewById(R.id.rotation_detail_dates), rotation.getStartDate(), rotation.getEndDate());
        utils.setLength((TextView) v.findViewById(R.id.rotation_detail_length), rotation.getWeeks());
        return v;
    }
}
