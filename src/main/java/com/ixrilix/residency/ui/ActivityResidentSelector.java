/*
 * Fetches all users from the messaging API, filters them and lists them for multi-selection, then
 * hands the checked ones back to the caller. makeRequest shows a loading view and sends the
 * authenticated request. On success it passes the parsed list through removeAdmin before adding it
 * to ResContactsAdapter. Tapping done runs deliverResults, which maps checked list positions back
 * to users and returns them under users_selected with RESULT_OK. The alphabet index bar jumps
 * through the list using the adapter's getPositionForSection.
 */
package com.ixrilix.residency.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.ion.Ion;
import com.ixrilix.residency.DatabaseQueries;
import com.ixrilix.residency.DhFutureCallback;
import com.ixrilix.residency.NchBaseAdapter;
import com.ixrilix.residency.R;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.messaging.User;
import com.ixrilix.residency.messaging.api.UserApiResponse;
import com.ixrilix.residency.utils.SearchFieldUtils;
import com.ixrilix.residency.utils.Utils;
import com.ixrilix.residency.widget.DhListViewAlphabetIndexer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick residents from the user list and returns them as the activity result.
 */
public class ActivityResidentSelector extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public static final String TAG = "ActivityResidentSelector";
    private ResContactsAdapter mAdapter;
    private ListView mList;
    private Button mBtnDone;
    /**
     * The logged-in user read from the local database. removeAdmin uses its remote id to drop that
     * user from the list, and drops only the admin when it is null.
     */
    private User mUser;
    private View mLoadingLayout;
    /**
     * The filtered user list from the last successful response, the same list that is handed to
     * the adapter.
     */
    private ArrayList<User> mUsers;
    private DhListViewAlphabetIndexer mIndexBar;
    private TextView mIndexBarPreview;
    private static final String SEARCH="search";

    private SearchFieldUtils mSearchUtils;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContentViewSet = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resident_selector);

        if (Utils.isHoneycombOrGreater()) {
            stretchWindowToScreen();
        }

        mList = (ListView) findViewById(R.id.dh_messaging_contact_selector_list);
        mBtnDone = (Button) findViewById(R.id.dh_messaging_contact_selector_btn_done);
        mLoadingLayout = findViewById(R.id.loading);
        mAdapter = new ResContactsAdapter(this.getApplicationContext());
        mList.setAdapter(mAdapter);

        mIndexBarPreview = (TextView) findViewById(R.id.res_side_bar_text);
        mIndexBar = (DhListViewAlphabetIndexer) findViewById(R.id.res_sidebar);
        // Binds the side index bar to this list and to its preview text view.
        mIndexBar.setIndexedListAndPreview(mList, mIndexBarPreview);


        // See if we're not being restored from a previous state before making the request.
        if (savedInstanceState == null) {
            // Only a fresh start fetches from the network; a recreated activity goes to
            // buildUsersListFromBundle instead.
            makeRequest();
        } else {
            buildUsersListFromBundle(savedInstanceState);
        }

        mBtnDone.setOnClickListener(this);
        mList.setOnItemClickListener(this);
        // Keeps focusable child views in each row from taking focus, so taps reach the list's own
        // item handling.
        mList.setItemsCanFocus(false);
        mUser = DatabaseQueries.getUser();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels Ion requests in the group keyed by this activity once it is no longer visible.
        Ion.getDefault(this.getApplicationContext()).cancelAll(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void stretchWindowToScreen() {
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }

    private void buildUsersListFromBundle(Bundle savedState) {
    }

    private void makeRequest() {
        String URL = MessagingApi.constructUsersUrl("all");
        // Shown here and hidden in onException, in onError and at the end of onSuccess, so every
        // outcome clears it.
        Utils.setViewVisibility(mLoadingLayout, true);
        MessagingApi.addAuthHeader(this, Ion.with(this
                .getApplicationContext(), URL)).asJsonObject().setCallback(
                new DhFutureCallback<JsonObject>(URL, this) {

                    @Override
                    protected void onException(Exception e) {
                        Utils.setViewVisibility(mLoadingLayout, false);
                    }

                    @Override
                    protected void onError() {
                        Utils.setViewVisibility(mLoadingLayout, false);
                    }

                    @Override
                    protected void onSuccess(JsonObject result) {
                        try {
                            // A null parse result or a response without a users list is treated as
                            // an error, so the loading view is still hidden.
                            UserApiResponse response = mGson.fromJson(result, UserApiResponse.class);
                            if(response == null) {
                                Log.e(TAG, "Error serializing result. JSON: " + result.toString());
                                onError();
                                return;
                            }
                            mUsers = response.getUsers();
                            if(mUsers == null) {
                                Log.e(TAG, "User list was null" + result.toString());
                                onError();
                                return;
                            }
                            // remove the admin accounts
                            removeAdmin(mUsers);

                            // Filtering happens before the list reaches the adapter, so removed
                            // users never appear as rows.
                            mAdapter.addAll(mUsers, true, true);
                        } catch (JsonSyntaxException e) {
                            // Malformed JSON is logged with the raw result and routed to onError,
                            // which hides the loading view before the return skips the final hide.
                            Log.e(TAG, "Error serializing result. JSON: " + result.toString(), e);
                            onError();
                            return;
                        }
                        Utils.setViewVisibility(mLoadingLayout, false);
                    }
                });
    }

    /**
     * Removes the admin user (id 1) and the logged in user from the given list.
     */
    private void removeAdmin(List<User> users) {
        // Indices are collected first and removed afterwards, because removing during the forward
        // scan would shift later items and break the loop bound.
        List<Integer> itemsToRemove = new ArrayList<Integer>();

        int size = users.size();
        for(int i=0; i<size; i++) {
            User existing = users.get(i);
            Log.d(TAG, "User name: " + existing.getFullName() + "; User id: " + existing.getRemoteId());
            int id = existing.getRemoteId();
            if(mUser != null) {
                // filter out the admin user (1) and the logged in user
                if(id == 1 || id == mUser.getRemoteId()) {
                    // remove
                    itemsToRemove.add(i);
                }
            } else {
                // see if the user is admin
                if(id == 1) {
                    itemsToRemove.add(i);
                }
            }
        }

        int removedCount = 0;
        for(Integer i : itemsToRemove) {
            // Indices were collected in ascending order, so each earlier removal shifts later ones
            // down by one. For collected indices 2 and 5, the loop removes index 2 and then index
            // 5 - 1 = 4, which is the item originally at 5.
            int indexToRemove = i.intValue() - removedCount;
            if(indexToRemove < 0) {
                indexToRemove = 0;
            }
            // indexToRemove is a primitive int, so this calls List.remove(int index); passing the
            // Integer itself would select remove(Object) instead.
            users.remove(indexToRemove);
            removedCount = removedCount + 1;
        }
    }

    private void deliverResults() {
        ArrayList<User> usersSelected = new ArrayList<User>();

        // Returns null when the list's choice mode is none, in which case no result is set and the
        // activity stays open.
        SparseBooleanArray checkedPositions = mList.getCheckedItemPositions();
        if (checkedPositions != null) {
            int size = checkedPositions.size();
            for (int i=0; i<size; i++) {
                // Each entry maps a position to its checked state, so only true values count. For
                // entries {0: true, 3: false, 4: true}, the users at positions 0 and 4 are
                // returned.
                int position = checkedPositions.keyAt(i);
                boolean chkApplied = checkedPositions.valueAt(i);
                if(chkApplied) {
                    User user = mAdapter.getItem(position);
                    usersSelected.add(user);
                }
            }
            Log.d(TAG, "Users selected size: " + usersSelected.size());
            Intent data = new Intent();
            // The selected users travel back as a parcelable list under users_selected, and finish
            // returns control to the caller with RESULT_OK.
            data.putParcelableArrayListExtra("users_selected", usersSelected);
            setResult(RESULT_OK, data);
            finish();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
    }

    @Override
    public void onClick(View v) {
        // Only the done button is handled; clicks from any other view fall through the switch.
        int vId = v.getId();
        switch(vId) {
            case R.id.dh_messaging_contact_selector_btn_done:
                deliverResults();
                break;
        }
    }

    /**
     * Caches a row's name and image views in the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    class ViewHolder {
        TextView name;
        ImageView image;
    }

    /**
     * Adapter behind the resident list. It holds users in the inherited items list and serves the
     * index bar through SectionIndexer.
     */
    private class ResContactsAdapter extends NchBaseAdapter<User> implements
            SectionIndexer {
        private SparseBooleanArray mSparseBooleanArray;

        public ResContactsAdapter(Context context) {
            super(context);
            // Starts with an empty list, so the adapter has items to read before the response
            // arrives.
            this.items = new ArrayList<User>();
            mSparseBooleanArray = new SparseBooleanArray();
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final ViewHolder holder;
            // A null convertView means there is no row to reuse, so a new one is inflated and its
            // holder attached; otherwise the stored holder is reused.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.item_contact_selector, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) convertView
                        .findViewById(R.id.item_contact_selector_name);
                holder.image = (ImageView) convertView
                        .findViewById(R.id.item_contact_selector_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            User user = items.get(position);
            holder.name.setText(user.getFullName());
            String imageUrl = user.getImage();
            // Users with an image URL have it loaded asynchronously into the row's image view.
            if(!TextUtils.isEmpty(imageUrl)) {
                ImageLoader.getInstance().displayImage(imageUrl, holder.image);
            } else {
                // A recycled row may still show, or still be loading, the previous user's picture.
                ImageLoader.getInstance().cancelDisplayTask(holder.image);
                holder.image.setImageResource(R.drawable.img_profile_blank);
            }
            return convertView;
        }

        /**
         * Returns the first position whose last name starts with the given letter, uppercased in
         * the default locale; users without a last name are skipped. '#' maps to the top, and -1
         * means no match. For example, 'M' returns the index of the first "M…" last name. This is
         * a linear scan over all items.
         */
        @Override
        public int getPositionForSection(int section) {
            if (section == '#') {
                return 0;
            } else {
                for (int i = 0; i < this.getCount(); i++) {
                    User user = this.getItem(i);
                    String lastName = user.getLastName();
                    if (TextUtils.isEmpty(lastName)) {
                        continue;
                    }
                    char firstChar = lastName.toUpperCase().charAt(0);
                    if (firstChar == section) {
                        return i;
                    }
                }
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Every position reports section 0, and getSections supplies no section objects.
            return 0;
        }

        @Override
        public Object[] getSections() {
            return null;
        }
    }
}
