/*
 * Base list adapter over an in-memory list: the count and the items come from the list, the
 * position doubles as the id, and subclasses build the rows. addAll and addItem let the caller
 * decide whether the view is notified.
 */
package com.ixrilix.residency;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of items; subclasses supply getView.
 */
public abstract class NchBaseAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected LayoutInflater mInflater;
	protected List<T> items = new ArrayList<>();

	public NchBaseAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<T> getAllItems() {
		return items;
	}

	public void addAll(List<T> list, boolean replace, boolean notify) {
		if (replace) {
			items.clear();
		}
		if (list != null) {
			items.addAll(list);
		}
		if (notify) {
			notifyDataSetChanged();
		}
	}

	public void addItem(T item, boolean notify) {
		items.add(item);
		if (notify) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Unlike the add methods this never notifies, so the caller must call notifyDataSetChanged or
	 * the list view shows stale rows.
	 */
	public void removeItem(int position) {
		items.remove(position);
	}
}
