package com.ixrilix.residency.messaging;

import android.view.View;

/**
 * A simple interface to render a message row. This can be used for a
 * {@link RecyclerView}, {@link ListView}, or {@link GridView}. <br />
 * <br />
 * 
 */
public interface MessageRow {

	public enum Type {

		ME, THEM;

	}

	public View getView(View v);

	/**
	 * The view type is chosen per message rather than fixed per row implementation.
	 */
	public int getViewType(Message m);

}
