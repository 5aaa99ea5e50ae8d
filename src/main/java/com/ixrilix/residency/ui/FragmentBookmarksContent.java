/*
 * Lists the saved bookmarks and lets the user open or delete them. The adapter is attached in
 * onActivityCreated and refilled from BookmarkQueries on every onResume, so the list matches the
 * store each time the screen comes back. A tap opens FragmentContentDetails for the bookmark's
 * remoteId on the back stack. A long press asks for confirmation and, if it is given, deletes the
 * bookmark from the store by its local id and drops it from the adapter.
 */
package com.ixrilix.residency.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrilix.residency.NchBaseAdapter;
import com.ixrilix.residency.R;
import com.ixrilix.residency.bookmark.Bookmark;
import com.ixrilix.residency.bookmark.BookmarkQueries;
import com.ixrilix.residency.widget.AlertDialogFragment;

import java.util.List;

public class FragmentBookmarksContent extends BaseFragment {
    public static final String TAG = "FragmentBookmarksContent";
    private ListView mListView;
    /**
     * Latest result of BookmarkQueries.getAllBookmarks, reloaded on each resume.
     */
    private List<Bookmark> mBookmarks;
    private BookmarkAdapter mAdapter;
    
    public static FragmentBookmarksContent newInstance() {
        FragmentBookmarksContent frag = new FragmentBookmarksContent();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        
        mListView = (ListView) v.findViewById(R.id.bookmark_list);
        
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	 
    	// Created here because onResume, which runs later, fills it.
    	mAdapter = new BookmarkAdapter(mActivity);
        mListView.setAdapter(mAdapter);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
                Bookmark item = (Bookmark) mAdapter.getItem(pos);
                
                // The details screen takes the remote id as a string, e.g. remoteId 42 becomes
                // "42". Back returns to this list.
                mActivity.replaceFragment(
                        FragmentContentDetails.newInstance(Integer.toString(item.remoteId)), true);
            }
        });
        
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View v, final int pos, long id) {
                final Bookmark item = (Bookmark) mAdapter.getItem(pos);
                final int titleId = R.string.bookmark_dialog_title;
                final int negativeButtonStringId = R.string.bookmark_dialog_negitive;
                final int positiveButtonStringId = R.string.bookmark_dialog_positive;
                final FragmentTransaction ft;
                
                ft = getFragmentManager().beginTransaction();
                // Message id 0 is passed because the message text is the bookmark name, which is
                // set below.
                AlertDialogFragment newFragment = AlertDialogFragment
                        .newInstance(titleId, 0, positiveButtonStringId, negativeButtonStringId);
                
                newFragment.setPositiveButtonClickListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // pos is the position at the moment of the long press. The store is keyed
                        // by the local id from getId(), not by remoteId.
                        BookmarkQueries.deleteBookmark(item.getId());
                        mAdapter.removeItem(pos);
                        mAdapter.notifyDataSetChanged();
                    }
                });
                
                newFragment.setMessageString(item.name);
                newFragment.show(ft, "alertDialog");
                
                return true; // consume the long click so the item click doesn't also fire
            }
        });
    }   

    @Override
    public void onResume() {
        super.onResume();
        
        mBookmarks = BookmarkQueries.getAllBookmarks();
        
        // A null result leaves whatever the adapter already holds.
        if (mBookmarks != null) {
            mAdapter.addAll(mBookmarks, true, true);
        }
    }

    private class BookmarkAdapter extends NchBaseAdapter<Bookmark> {

        public BookmarkAdapter(Context context) {
            super(context);
            
        }

        /**
         * A recycled convertView is reused and its TextView is kept in a ViewHolder tag, so
         * findViewById runs only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_single_text_with_caret, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.item_single_text_with_caret_text);
                    
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            Bookmark item = items.get(position);
            holder.text.setText(item.name);
            
            return convertView;
        }
    }
    
    class ViewHolder {
        TextView text;
    }
}
