/*
 * Shows the navigation drawer's user header and its list of quick links, filling both first from
 * local data and then from the network. The header is drawn from the user stored in the database
 * and then replaced by the profile endpoint's first profile, which is saved back and announced on
 * the bus. The links are drawn from cached JSON in preferences and then from the quick links
 * request. Both sources are parsed by ParseJsonTask, and only network JSON is written back to the
 * cache or reports failure. mTask holds the one current parse task, which is replaced on each new
 * parse and cancelled in onStop.
 */
package com.ixrilix.residency.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.ixrilix.residency.AnalyticsIntentService;
import com.ixrilix.residency.DatabaseQueries;
import com.ixrilix.residency.DhFutureCallback;
import com.ixrilix.residency.NchApplication;
import com.ixrilix.residency.NchBaseAdapter;
import com.ixrilix.residency.R;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.api.responses.QuickLinkResponse;
import com.ixrilix.residency.messaging.User;
import com.ixrilix.residency.messaging.api.ProfileApiResponse;
import com.ixrilix.residency.model.Link;
import com.ixrilix.residency.otto.BusProvider;
import com.ixrilix.residency.otto.UserAlteredEvent;
import com.ixrilix.residency.utils.PreferenceUtils;
import com.ixrilix.residency.utils.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The fragment is its own callback for the quick links request (onCompleted) and its own row click
 * listener (onItemClick).
 */
public class FragmentDrawerLeft extends BaseFragment implements FutureCallback<Response<String>>, AdapterView.OnItemClickListener {
    public static final String TAG = "FragmentDrawerLeft";
    /**
     * Ion group for the profile request, kept apart from the TAG group used by the quick links
     * request.
     */
    public static final String USER_GROUP = "user_group";

    private ListView mListView;
    private ItemAdapter mAdapter;
    private ImageView mImgAvatar;
    private User mUser;
    private TextView mTvName, mTvType, mTvYear;
    /**
     * True only between onStart and onStop; setupUser checks it together with isAdded before
     * filling the year line.
     */
    private boolean mIsActive = false;
    /**
     * The most recent parse task. displayListFromJson replaces it and onStop cancels it.
     */
    private ParseJsonTask mTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_drawer_left, container, false);

        mListView = (ListView) v.findViewById(R.id.drawer_left_list);
        mImgAvatar = (ImageView) v.findViewById(R.id.drawer_left_img_avatar);
        mTvName = (TextView) v.findViewById(R.id.drawer_left_tv_name);
        mTvType = (TextView) v.findViewById(R.id.drawer_left_tv_rotation);
        mTvYear = (TextView) v.findViewById(R.id.drawer_left_tv_year);
        LinearLayout layoutUser = (LinearLayout) v.findViewById(R.id.drawer_left_layout_user);

        setupHeaderView(inflater, container);
        layoutUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mUser is passed as it stands, so it is null until the database or the profile
                // request has supplied a user.
                startActivity(ActivityProfile.getActivityIntent(mActivity, mUser, true));
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new ItemAdapter(mActivity);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(this);

        // The stored user is shown first so the header is filled at once. getUserData then
        // overwrites mUser and the header when the network answers.
        displayUserFromDb();
        getUserData();

        // Cached links are parsed with fromRequest false, so they are never written back and a bad
        // or empty cache shows no toast. makeRequest then fetches the current list.
        String savedJson = PreferenceUtils.getQuickLinkJson(mActivity);
        displayListFromJson(savedJson, false);
        makeRequest();
    }

    @Override
    public void onStart() {
        super.onStart();

        mIsActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        mIsActive = false;

        // A cancelled AsyncTask skips onPostExecute, so a parse that finishes after the stop never
        // touches the adapter or the loading view.
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    /**
     * Name, type and avatar are always set. The year line is set only while the fragment is
     * started and attached, since the resident branch calls getString.
     */
    private void setupUser() {
        mTvName.setText(mUser.getFullName());
        if (mIsActive && isAdded()) {
            if (mUser.isResident()) {
                mTvYear.setText(getString(R.string.res_contacts_year, mUser.getYear()));
            } else {
                mTvYear.setText(mUser.getTitle());
            }
        }

        String type = mUser.getType();
        // Residents get the last character of their type dropped
        if (mUser.isResident()) {
            // For residents the type must be non-empty, because substring(0, -1) throws on an
            // empty string. For example, a type of "abcs" is shown as "Abc".
            type = type.substring(0, type.length() - 1);
        }
        mTvType.setText(Utils.capitalizeFirstLetter(type));

        // Ion loads the image asynchronously and scales it to fit 256x256 without cropping.
        Ion.with(mImgAvatar).resize(256, 256).centerInside().load(mUser.getImage());
    }

    private void displayUserFromDb() {
        mUser = DatabaseQueries.getUser();
        if (mUser != null) {
            setupUser();
        }
    }

    private void getUserData() {
        String url = MessagingApi.constructProfilesUrl();
        // Profile request with the auth header. The callback's three overrides handle the
        // exception, error and success outcomes.
        MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity).load(url)).group(USER_GROUP).asJsonObject().setCallback(new DhFutureCallback<JsonObject>(url, mActivity) {
            @Override
            protected void onException(Exception e) {
                Timber.tag(TAG).e(e, "");
            }

            @Override
            protected void onError() {

            }

            @Override
            protected void onSuccess(JsonObject result) {
                try {
                    ProfileApiResponse response = mGson.fromJson(result, ProfileApiResponse.class);
                    List<User> profiles = response.getProfiles();
                    if (profiles != null && profiles.size() != 0) {
                        // Only the first profile is used, and any others are ignored.
                        mUser = profiles.get(0);
                        // Delete the old user
                        DatabaseQueries.deleteUserByRemoteId(mUser.getRemoteId());
                        // Save the user
                        mUser.save();

                        setupUser();

                        // Tells bus subscribers elsewhere in the app that the user changed, so
                        // they can refresh their own copies.
                        BusProvider.post(new UserAlteredEvent(mUser));
                    } else {
                        Timber.tag(TAG).e("An error occurred getting the profile data. The profile list was null.");
                    }
                } catch (JsonSyntaxException e) {
                    // A malformed body logs the URL and the raw JSON, then takes the same path as
                    // a request exception.
                    logUrl();
                    Timber.tag(TAG).e("Json result: %s", result.toString());
                    onException(e);
                }
            }
        });
    }

    private void setupHeaderView(LayoutInflater inflater, ViewGroup container) {
        inflater.inflate(R.layout.item_resident_contact, container, false);
    }

    private void makeRequest() {
        // The loading view stays visible until a network parse completes or an error path hides
        // it.
        Utils.setViewVisibility(mLoadingView, true);

        // The quick links response arrives in onCompleted as a raw string with its headers, so the
        // status code can be checked before parsing.
        MessagingApi.addAuthHeader(mActivity,
                Ion.with(mActivity).load(MessagingApi.constructQuickLinks())
        ).group(TAG)
                .asString()
                .withResponse()
                .setCallback(this);
    }

    /**
     * The drawer stays shown with its user header and any cached links; a toast tells of the failure.
     */
    private void displayErrorLoadingView() {
        Toast.makeText(mActivity, R.string.drawer_left_links_error, Toast.LENGTH_SHORT).show();
        Utils.setViewVisibility(mLoadingView, false);
    }

    @Override
    public void onCompleted(Exception e, Response<String> responseObj) {
        // Checks run in order: exception, then null response, then only while attached a 200
        // status with a non-empty body. If the fragment is detached, nothing is done and the
        // loading view is left as it is.
        if (e != null) {
            Timber.tag(TAG).e(e, "Exception getting Quick Links.");
            displayErrorLoadingView();

        } else if (responseObj == null) {
            Timber.tag(TAG).e("Error getting Quick Links. Response was null");
            displayErrorLoadingView();

        } else if (isAdded()) {
            String jsonResult = responseObj.getResult();
            RawHeaders headers = responseObj.getHeaders();
            if (headers != null && headers.getResponseCode() == HttpURLConnection.HTTP_OK) {
                if (TextUtils.isEmpty(jsonResult)) {
                    // The response is empty, display the error view
                    displayErrorLoadingView();
                } else {
                    // Display the fetched links and save the json
                    displayListFromJson(jsonResult, true);
                }
            } else {
                // Display the error view
                displayErrorLoadingView();
            }
        }
    }

    /**
     * An empty cached string still starts a task. That task returns null, and because saveJson is
     * false its onPostExecute changes nothing.
     */
    private void displayListFromJson(String json, boolean fromRequest) {
        if (fromRequest && TextUtils.isEmpty(json)) {
            displayErrorLoadingView();
            Utils.setViewVisibility(mLoadingView, false);
        } else {
            // Any earlier task is cancelled first, so an older parse (for example the cached one)
            // cannot finish after the network parse and overwrite the newer list.
            if (mTask != null) {
                AsyncTask.Status status = mTask.getStatus();
                if (status == AsyncTask.Status.FINISHED || status == AsyncTask.Status.RUNNING) {
                    mTask.cancel(true);
                }
                mTask = null;
            }
            mTask = new ParseJsonTask(fromRequest, mActivity);
            mTask.execute(json);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // The two fixed rows built by ParseJsonTask carry only a title, so they are recognised by
        // comparing the title with the same string resources. All other links open their URL in a
        // browser and log a click with the link's id.
        Link link = mAdapter.getItem(pos);
        if (link != null) {
            if (TextUtils.equals(getString(R.string.title_epic_guide), link.getTitle())) {
                Intent intent = new Intent(mActivity, ActivityGlossary.class);
                intent.putExtra("fragment_to_display", 1);
                startActivity(intent);
            } else if (TextUtils.equals(getString(R.string.title_my_rotations), link.getTitle())) {
                mActivity.replaceFragment(new FragmentMyRotations(), "FragmentMyRotations", true);
                mActivity.onLeftBtnClicked();
            } else {
                String url = Utils.checkValidLink(link.getUrl());
                Utils.startBrowserActivity(mActivity, url);

                mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "linkClick", link.getId(), NchApplication.DEBUG));
            }
        }
    }

    /**
     * Parses link JSON off the main thread and puts two fixed entries in front of the parsed
     * links. saveJson marks network JSON: only then is the JSON cached after a good parse, and
     * only then is a failure reported.
     */
    private class ParseJsonTask extends AsyncTask<String, Void, ArrayList<Link>> {
        private boolean saveJson;
        private Context context;

        ParseJsonTask(boolean saveJson, Context context) {
            this.saveJson = saveJson;
            // Only the application context is kept, and it is used solely to write preferences
            // from the background thread.
            this.context = context.getApplicationContext();
        }

        @Override
        protected ArrayList<Link> doInBackground(String... params) {
            ArrayList<Link> links = null;

            if (params != null && params.length != 0) {
                String jsonParams = params[0];
                if (!TextUtils.isEmpty(jsonParams)) {
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

                    try {
                        QuickLinkResponse response = gson.fromJson(jsonParams, QuickLinkResponse.class);
                        // Checked after parsing, so a task cancelled mid-parse neither builds a
                        // list nor overwrites the cached JSON.
                        if (!isCancelled()) {
                            links = new ArrayList<>();
                            Link epic = new Link();
                            epic.setTitle(getString(R.string.title_epic_guide));
                            links.add(epic);
                            Link rotations = new Link();
                            rotations.setTitle(getString(R.string.title_my_rotations));
                            links.add(rotations);
                            links.addAll(response.getQuickLinks());

                            if (saveJson) {
                                // The cache is written only after a successful parse, so
                                // preferences always hold the last network JSON that parsed.
                                PreferenceUtils.setQuickLinkJson(context, jsonParams);
                            }
                        }
                    } catch (JsonParseException e) {
                        // On a parse failure links stays null, and onPostExecute treats that as an
                        // error.
                        Timber.tag(TAG).e(e, "Error serializing quick links");
                    }
                }
            }

            return links;
        }

        @Override
        protected void onPostExecute(ArrayList<Link> links) {
            // A null result from network JSON shows the error toast. A null result from cached
            // JSON is ignored, leaving the list and the loading view unchanged.
            if (links == null || isCancelled()) {
                if (saveJson) {
                    displayErrorLoadingView();
                }
            } else {
                // The whole list, including the two fixed entries, is handed to the adapter, and
                // then the loading view is hidden.
                mAdapter.addAll(links, true, true);
                Utils.setViewVisibility(mLoadingView, false);
            }
        }
    }

    /**
     * Caches a row's text view in its tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView text;
    }

    private class ItemAdapter extends NchBaseAdapter<Link> {
        public ItemAdapter(Context context) {
            super(context);
            // The list starts empty and stays empty until the first successful parse.
            items = new ArrayList<>();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_drawer_left, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.item_drawer_left_text);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Link item = getItem(position);

            holder.text.setText(item.getTitle());

            return convertView;
        }
    }
}
