/*
 * Shows a searchable list of glossary words for one service line and opens a word's details when
 * it is tapped. The service line id comes from the fragment arguments in onCreate. makeRequest
 * then fetches the glossary list over the network with an auth header, or reuses the list already
 * held by this instance. The full list is kept in mGlossaries. The search field's watcher either
 * filters the adapter or restores that full list.
 */
package com.ixrilix.residency.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlato.api.content.model.DhCategoryImpl;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.ion.Ion;
import com.ixrilix.residency.AnalyticsIntentService;
import com.ixrilix.residency.DhFutureCallback;
import com.ixrilix.residency.NchApplication;
import com.ixrilix.residency.NchBaseFilterableAdapter;
import com.ixrilix.residency.R;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.messaging.api.GlossaryApiResponse;
import com.ixrilix.residency.model.Glossary;
import com.ixrilix.residency.utils.SearchFieldUtils;
import com.ixrilix.residency.utils.Utils;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * A fragment used for the display of a list of glossary definitions
 */
public class FragmentGlossaryList extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Log tag for this fragment, also used by FragmentHome as the back-stack tag when it opens
     * content lists.
     */
    public static final String TAG = "FragmentGlossaryList";

    private SearchFieldUtils mSearchUtils;
    private ListView mList;
    private GlossaryAdapter mAdapter;
    /**
     * Full, unfiltered result of the last successful load. It is the source for restoring the list
     * when the search text is cleared, and it lets makeRequest rebind without another network call
     * while this instance still holds it.
     */
    private ArrayList<Glossary> mGlossaries;
    /**
     * Kept as a string because the factory methods store it that way; makeRequest parses it back
     * to an int, so it must hold a decimal number.
     */
    private String mServiceLine;

    /**
     * Runs on every keystroke and toggles the clear button to match whether the field has text.
     */
    private TextWatcher mFieldSearchWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mSearchUtils.setClearVisibility(s);
            // Non-empty text goes through the adapter's filter, which ends in performFilter. Empty
            // text skips filtering and puts back the whole of mGlossaries.
            if (s.length() != 0) {
                mAdapter.getFilter().filter(s);
            } else {
                mAdapter.addAll(mGlossaries, true, true);
            }
        }

        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * The int is stored as a string under "glossary_id"; onCreate reads it back only when no
     * "Category" parcelable is present.
     */
    public static FragmentGlossaryList newInstance(int serviceLine) {
        FragmentGlossaryList frag = new FragmentGlossaryList();

        Bundle args = new Bundle();
        args.putString("glossary_id", String.valueOf(serviceLine));
        frag.setArguments(args);

        return frag;
    }

    /**
     * The glossary is stored under "Category", so onCreate takes its remote id as the service
     * line.
     */
    public static FragmentGlossaryList newInstance(Glossary glossary) {
        FragmentGlossaryList frag = new FragmentGlossaryList();

        Bundle args = new Bundle();
        args.putParcelable("Category", glossary);

        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Both factories set arguments, so this only triggers if the fragment is created without
        // them.
        if (args == null) {
            throw new RuntimeException("You must pass a serviceLine number when instantiating this class.");
        }

        // A "Category" parcelable takes priority over "glossary_id" when both are present.
        DhCategoryImpl category = args.getParcelable("Category");
        if (category == null) {
            mServiceLine = args.getString("glossary_id");
        } else {
            mServiceLine = category.getRemoteId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_quick_guide_handbook, container, false);

        mList = (ListView) v.findViewById(R.id.quick_guide_list);
        ImageView btnBookmark = (ImageView) v.findViewById(R.id.btn_bookmark);
        mSearchUtils = new SearchFieldUtils(v);
        mSearchUtils.addTextWatcher(mFieldSearchWatcher);
        // Offline, the search field is hidden, since there may be no list to search.
        if (!Utils.isConntectedToNetwork(mActivity)) {
            mSearchUtils.hideSearch();
        }
        btnBookmark.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created before makeRequest, which fills it, and before the click
        // listener, which reads items from it.
        mAdapter = new GlossaryAdapter(mActivity);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);

        setSubtitle();
        makeRequest();
        mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "quickGuideOpen", 0, NchApplication.DEBUG));
    }

    private void setSubtitle() {
        if (mTvSubtitle != null) {
            mTvSubtitle.setText(R.string.glossary_title);
        }
    }

    private void makeRequest() {
        // Reuse path: a list already loaded by this instance is shown at once and the loading view
        // is hidden.
        if (mGlossaries != null) {
            mAdapter.addAll(mGlossaries, true, true);
            Utils.setViewVisibility(mLoadingView, false);
        } else {
            Utils.setViewVisibility(mLoadingView, true);
            // Integer.parseInt throws NumberFormatException if mServiceLine is not numeric; for
            // example "12" becomes 12.
            String url = MessagingApi.constructGlossariesUrl(Integer.parseInt(mServiceLine));
            // The request is grouped under the fragment's name, so all requests for this screen
            // can be addressed together through Ion.
            MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity).load(url))
                    .group("FragmentGlossaryList")
                    .asJsonObject()
                    .setCallback(new DhFutureCallback<JsonObject>(url, mActivity) {
                        @Override
                        protected void onException(Exception e) {
                            Utils.setViewVisibility(mLoadingView, false);
                            Timber.tag(TAG).e(e, "");
                        }

                        @Override
                        protected void onError() {
                            Utils.setViewVisibility(mLoadingView, false);
                        }

                        @Override
                        protected void onSuccess(JsonObject result) {
                            try {
                                GlossaryApiResponse response = mGson.fromJson(result, GlossaryApiResponse.class);
                                if (response == null) {
                                    Timber.tag(TAG).e("Response from serializing Json was null. JSON: %s", result.toString());
                                    logUrl();
                                    onError();
                                    return;
                                }

                                // The list is copied into a new ArrayList before it becomes the
                                // cached full list that filtering and reset draw from.
                                mGlossaries = new ArrayList<Glossary>(response.getGlossaries());
                                if (mGlossaries == null) {
                                    Timber.tag(TAG).e("List of categories was null. JSON: %s", result.toString());
                                    logUrl();
                                    onError();
                                    return;
                                }

                                mAdapter.addAll(mGlossaries, true, true);
                            } catch (JsonSyntaxException e) {
                                Timber.tag(TAG).e("JsonException occurred. JSON: %s", result.toString());
                                logUrl();
                                onException(e);
                                return;
                            }

                            // Reached only when parsing succeeded and the adapter was filled.
                            Utils.setViewVisibility(mLoadingView, false);
                        }
                    });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's current, possibly filtered, items, not mGlossaries.
        Glossary glossary = mAdapter.getItem(position);

        if (glossary == null) {
            Log.e(TAG, "Selected glossary was null somehow.");
        } else {
            mActivity.replaceFragment(FragmentGlossaryDetails.newInstance(glossary), "FragmentGlossaryDetails", true, true);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the bookmark button's id leads anywhere; clicks from any other view are ignored.
        if (v.getId() == R.id.btn_bookmark) {
            launchBookmarks();
        }
    }

    private void launchBookmarks() {
        mActivity.replaceFragment(FragmentBookmarksContent.newInstance(), true);
    }

    /**
     * Holds the rows shown in the ListView. items starts empty so getView and filtering have a
     * list before the first load.
     */
    private class GlossaryAdapter extends NchBaseFilterableAdapter<Glossary> {

        public GlossaryAdapter(Context context) {
            super(context);
            items = new ArrayList<Glossary>();
        }

        @Override
        protected ArrayList<Glossary> performFilter(String prefix, ArrayList<Glossary> newValues, ArrayList<Glossary> currentValues) {
            for (int i = 0; i < currentValues.size(); i++) {
                Glossary item = currentValues.get(i);
                if (item.getWord().contains(prefix)) {
                    newValues.add(item);
                }
            }

            return newValues;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row is inflated only when there is no recycled view. Otherwise the cached
            // ViewHolder is reused, which avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_single_text_with_caret, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.item_single_text_with_caret_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Glossary item = getItem(position);
            holder.text.setText(item.getWord());

            return convertView;
        }
    }

    /**
     * Caches the row's TextView in the row view's tag.
     */
    class ViewHolder {
        TextView text;
    }
}
