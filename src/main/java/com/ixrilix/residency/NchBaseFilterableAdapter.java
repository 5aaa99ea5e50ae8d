/*
 * Adds filtering on top of NchBaseAdapter. The first filter run takes a snapshot of the current
 * items, each run filters a copy of that snapshot, and the result replaces the items the adapter
 * shows. Loading new items through addAll drops the snapshot, so the next run starts from them.
 */
package com.ixrilix.residency;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * NchBaseAdapter whose items can be filtered; the subclass decides which items match.
 */
public abstract class NchBaseFilterableAdapter<T> extends NchBaseAdapter<T> implements Filterable {

	private ArrayList<T> mOriginalItems;
	private Filter mFilter;

	public NchBaseFilterableAdapter(Context context) {
		super(context);
	}

	/**
	 * Appends the items of currentValues that match prefix to newValues and returns it.
	 */
	protected abstract ArrayList<T> performFilter(String prefix, ArrayList<T> newValues, ArrayList<T> currentValues);

	@Override
	public void addAll(List<T> list, boolean replace, boolean notify) {
		mOriginalItems = null;
		super.addAll(list, replace, notify);
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// The snapshot is taken only once, so a later run with a shorter prefix can
					// bring back items that an earlier run removed.
					if (mOriginalItems == null) {
						mOriginalItems = new ArrayList<>(items);
					}
					ArrayList<T> values = new ArrayList<>(mOriginalItems);
					// A null or empty constraint returns every item in the snapshot, which undoes
					// the filter.
					if (constraint != null && constraint.length() > 0) {
						values = performFilter(constraint.toString(), new ArrayList<T>(), values);
					}
					FilterResults results = new FilterResults();
					results.values = values;
					results.count = values.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// items now points at the filtered list, while the snapshot keeps the full
					// set.
					items = (List<T>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return mFilter;
	}
}
