/*
 * Shows the signed-in user's subscribed rotations as one sectioned list and lets the user add,
 * delete and mark rotations complete. onActivityCreated loads the profile through
 * getRotationsByProfileCall, which rebuilds mRotationsSubscribed as an Upcoming header, the
 * in-progress rotations, a Completed header and the completed rotations. It can also fetch every
 * rotation, and PrepareRotationsListTask filters those into mRotationsUnsubscribed, which supplies
 * the add dialog. Adds and deletes change the local lists first and then send a request; on
 * success the profile is reloaded, and on failure the change is undone. After a rebuild or a
 * revert, CheckListTask removes section headers that have no rotations under them.
 */
package com.ixrilix.residency.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.ion.Ion;
import com.ixrilix.residency.DhFutureCallback;
import com.ixrilix.residency.R;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.api.responses.RotationResponse;
import com.ixrilix.residency.messaging.MessagingApiItem;
import com.ixrilix.residency.messaging.User;
import com.ixrilix.residency.messaging.api.ProfileApiResponse;
import com.ixrilix.residency.messaging.api.RotationObject;
import com.ixrilix.residency.model.Rotation;
import com.ixrilix.residency.otto.BusProvider;
import com.ixrilix.residency.otto.RotationsRetrievedEvent;
import com.ixrilix.residency.utils.Utils;
import com.ixrilix.residency.widget.AlertDialogFragment;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Fragment showing the rotation list; it also acts as the click listener for the settings and add
 * buttons in its subtitle bar.
 */
public class FragmentMyRotations extends BaseFragment implements View.OnClickListener
{

    /**
     * Used both as the log tag and as the Ion request group, so cancelAll(TAG) in onStop cancels
     * every request started with group(TAG).
     */
    public static final String TAG = "FragmentMyRotationsSetup";

    public static final int MAX_ROTATIONS = 20;

    private ListView mList;
    private RotationsAdapter mAdapter;
    private LocationSpinnerAdapter mSpinnerAdapter;

    /**
     * The one list object the RotationsAdapter draws from. Rebuilds clear and refill it in place
     * so the adapter's reference stays valid; assigning a new list here would leave the adapter
     * showing the old one.
     */
    private ArrayList<Rotation> mRotationsSubscribed;
    /**
     * Rotations the user is not subscribed to. It is null until the first full fetch, is filled by
     * PrepareRotationsListTask, and is handed to the add dialog.
     */
    private ArrayList<Rotation> mRotationsUnsubscribed;

    private TextView mTvEmpty;
    /**
     * Rotation picked in the add dialog. confirmClicked and postNewRotation read it, and
     * resetSpinner clears it after a successful add.
     */
    private Rotation mRotationCurrentlyAltered;
    /**
     * Index at which a rotation whose add failed is put back into mRotationsUnsubscribed.
     */
    private int mRotationSelectedOriginalPos;
    /**
     * Placeholder rotation whose location is the "please select" text; built in setupSpinnerList.
     */
    private Rotation mRotationEmpty;
    /**
     * Set when a delete is confirmed and cleared when its response is handled.
     */
    private Rotation mRotationToDelete;
    /**
     * Toggled by the settings button; each rotation row shows its remove icon according to this
     * flag.
     */
    private boolean mCanDeleteFromList;
    private ImageView mBtnAdd;
    private ImageView mBtnSettings;
    /**
     * Most recent header-cleanup run; startCheckListTask replaces it.
     */
    private CheckListTask mCheckListTask;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The retained instance keeps both lists across configuration changes, which is why
        // onActivityCreated can find mRotationsUnsubscribed already set.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_my_rotations_setup, container, false);
        mList = (ListView) v.findViewById(R.id.rotation_list);

        mBtnSettings = (ImageView) v.findViewById(R.id.subtitle_btn_right);
        mBtnAdd = (ImageView) v.findViewById(R.id.subtitle_btn_left);
        mTvEmpty = (TextView) v.findViewById(R.id.rotation_empty);
        // With an empty adapter the ListView hides itself and shows mTvEmpty instead.
        mList.setEmptyView(mTvEmpty);

        // Each button is wired only if the inflated layout contains it.
        if (mBtnSettings != null)
        {
            mBtnSettings.setOnClickListener(this);
        }

        if (mBtnAdd != null)
        {
            mBtnAdd.setOnClickListener(this);
        }

        return v;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The main list and adapter must exist before the profile call, because its callback fills
        // mRotationsSubscribed and notifies mAdapter.
        setupMainList();
        setupSpinnerList();

        // The full rotation list is fetched on a fresh start and whenever this instance does not
        // have it (recreated after the process ended); on recreation only the profile is reloaded.
        boolean getAllRotations = savedInstanceState == null || mRotationsUnsubscribed == null;
        getRotationsByProfileCall(getAllRotations, true);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Only requests tagged with group(TAG) are cancelled; the DELETE request in deleteRotation
        // has no group and keeps running.
        Ion.getDefault(mActivity).cancelAll(TAG);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Both lists go out as parcelable array lists under fixed keys.
        outState.putParcelableArrayList("rotation_list_subscribed", mRotationsSubscribed);
        outState.putParcelableArrayList("rotation_list_unsubscribed", mRotationsUnsubscribed);
    }

    /**
     * Creates a new empty mRotationsSubscribed and binds a new adapter to it. From this point the
     * fragment and the adapter share that list object.
     */
    private void setupMainList()
    {
        mRotationsSubscribed = new ArrayList<>();
        mAdapter = new RotationsAdapter(mActivity, mRotationsSubscribed);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                Rotation rotation = (Rotation) mAdapter.getItem(position);
                // Header rows are not opened. The detail fragment gets the rotation and its
                // adapter position, which counts header rows.
                if (rotation.getId() > 0)
                {
                    mActivity.replaceFragment(FragmentMyRotationsDetail.newInstance(rotation, position), "FragmentMyRotationsDetail", true, true);
                }
            }
        });

        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int pos, final long id)
            {
                // Returning false for a header row leaves the long press unhandled.
                boolean handled = false;
                final Rotation rot = (Rotation) mAdapter.getItem(pos);
                if (rot.getId() > 0)
                {
                    deleteRotation(rot, pos);
                    handled = true;
                }

                return handled;
            }
        });
    }

    /**
     * Called from a long press and from a row's remove icon, with the adapter index pos. After the
     * user confirms, the row is removed at once and a DELETE is sent. The response then either
     * moves the rotation to mRotationsUnsubscribed and reloads the profile, or puts the row back
     * near pos.
     */
    private void deleteRotation(final Rotation rot, final int pos)
    {
        String name = rot.getName();

        // Zero title and message ids are passed because both texts are set next, formatted with
        // the rotation's name.
        AlertDialogFragment frag = AlertDialogFragment.newInstance(0, 0, R.string.btn_delete, R.string.btn_cancel);
        frag.setTitleString(getString(R.string.rotations_delete_title, name));
        frag.setMessageString(getString(R.string.rotations_delete_message, name));
        frag.setPositiveButtonClickListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                // Removal goes by index, so it takes out whatever row sits at pos now. That row is
                // rot only if the list has not changed since the dialog opened.
                mAdapter.remove(pos);
                mAdapter.notifyDataSetChanged();

                // finished() works on rot, not on this field: a second delete confirmed before this
                // one answers overwrites the field.
                mRotationToDelete = rot;

                dialog.dismiss();
                String url = MessagingApi.constructRotationsUrl(mRotationToDelete.getId());
                MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity).load("DELETE", url)).asJsonObject().setCallback(new DhFutureCallback<JsonObject>(url, mActivity)
                {
                    @Override
                    protected void onException(final Exception e)
                    {
                        Timber.tag(TAG).e(e, "");
                        finished(false);
                    }

                    @Override
                    protected void onError()
                    {
                        finished(false);
                    }

                    @Override
                    protected void onSuccess(final JsonObject result)
                    {
                        try
                        {
                            // The response's success flag chooses between the success and failure
                            // paths; an unparsable or null response counts as failure, so the row
                            // is restored.
                            final MessagingApiItem response = mGson.fromJson(result, MessagingApiItem.class);
                            if (response == null)
                            {
                                onError();
                            }
                            else
                            {
                                finished(response.success);
                            }
                        }
                        catch (JsonSyntaxException e)
                        {
                            onException(e);
                        }
                    }

                    private void finished(final boolean deleted)
                    {
                        // getString needs the fragment attached, so the toast is skipped when
                        // detached. The list updates below still run.
                        if (isAdded())
                        {
                            String rotationName = rot.getName();
                            if (TextUtils.isEmpty(rotationName))
                            {
                                // TextUtils.isEmpty is also true for null, so a null name becomes
                                // "" and the formatted message does not show the word "null".
                                rotationName = "";
                            }
                            String toast = getString(deleted ? R.string.rotations_delete_succes : R.string.rotations_delete_fail, rotationName);
                            Toast.makeText(mActivity, toast, Toast.LENGTH_SHORT).show();
                        }

                        if (!deleted)
                        {
                            // pos is the adapter index at the time the dialog was confirmed,
                            // header rows included; other deletes since may have shortened the list.
                            mRotationsSubscribed.add(Math.min(pos, mRotationsSubscribed.size()), rot);
                        }
                        else
                        {
                            // A deleted rotation becomes available to add again. The profile is
                            // reloaded without the full list and without the loading view; that
                            // rebuild ends with a header cleanup.
                            mRotationsUnsubscribed.add(rot);
                            getRotationsByProfileCall(false, false);
                        }

                        // Plain notify with no header check; the header check runs after the
                        // profile reload instead.
                        mAdapter.notifyDataSetChanged();
                        mRotationToDelete = null;
                    }
                });
            }
        });
        frag.show(mActivity.getSupportFragmentManager(), "delete_rotation");
    }

    /**
     * Builds the "please select" placeholder and the location spinner adapter.
     */
    private void setupSpinnerList()
    {
        mRotationEmpty = new Rotation();
        mRotationEmpty.setLocation(mActivity.getString(R.string.please_select));

        // If mRotationsUnsubscribed is still null here, the adapter falls back to its own empty
        // list, which later fills of mRotationsUnsubscribed do not reach.
        mSpinnerAdapter = new LocationSpinnerAdapter(mActivity, mRotationsUnsubscribed);
    }

    /**
     * Fetches every rotation and passes the list to PrepareRotationsListTask for filtering. The
     * loading view shown here is hidden by displayFilteredListers once the filtering finishes; the
     * error callbacks only log.
     */
    private void getRotationsList()
    {
        Utils.setViewVisibility(mLoadingView, true);

        String url = MessagingApi.constructRotationsUrl();
        MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, url)).group(TAG).asJsonObject().setCallback(new DhFutureCallback<JsonObject>(url, mActivity)
        {
            @Override
            protected void onException(final Exception e)
            {
                Timber.tag(TAG).e(e, "");
            }

            @Override
            protected void onError()
            {
                Timber.tag(TAG).w("An error occurred getting the list of rotations.");
            }

            @Override
            protected void onSuccess(final JsonObject result)
            {
                try
                {
                    RotationResponse response = mGson.fromJson(result, RotationResponse.class);

                    List<Rotation> rotationsAll = response.getRotations();

                    // A response without a rotations array takes the error path, which only logs.
                    if (rotationsAll == null)
                    {
                        Log.e(TAG, "Error occurred getting rotations. List of rotatiosn was null.");
                        onError();
                    }
                    else
                    {
                        // Filtering into mRotationsUnsubscribed runs on a background thread, then
                        // on the main thread.
                        new PrepareRotationsListTask().execute(rotationsAll);
                    }
                }
                catch (JsonSyntaxException e)
                {
                    Log.e(TAG, "Error converting returned Json Result: " + result.toString());
                    onException(e);
                }
            }
        });
    }

    /**
     * Sends a PUT with an empty string body to the rotation's URL, leaving the change itself to
     * the server. Any response that parses, whatever its success flag, triggers a profile reload,
     * so the rotation lands in the section the server now reports.
     */
    private void toggleRotationCompleted(final Rotation rotation)
    {
        String url = MessagingApi.constructRotationsUrl(rotation.getId());

        Utils.setViewVisibility(mLoadingView, true);

        MessagingApi.put(mActivity, url, true).setStringBody("").group(TAG).asString().setCallback(new DhFutureCallback<String>(url, mActivity)
        {
            @Override
            protected void onException(final Exception e)
            {
                // Nothing was changed locally, so failure only hides the loading view.
                Utils.setViewVisibility(mLoadingView, false);
            }

            @Override
            protected void onError()
            {
                Utils.setViewVisibility(mLoadingView, false);
            }

            @Override
            protected void onSuccess(final String result)
            {
                try
                {
                    MessagingApiItem response = mGson.fromJson(result, MessagingApiItem.class);
                    if (response == null)
                    {
                        onError();
                    }
                    else
                    {
                        getRotationsByProfileCall(false, false);
                    }
                }
                catch (JsonSyntaxException e)
                {
                    onException(e);
                }
            }
        });
    }

    /**
     * Loads the profile and rebuilds the subscribed list from the first profile's rotations.
     * getAllList also fetches every rotation for the add dialog, and showLoadingView decides
     * whether the loading view appears first. Each missing piece (no profiles, null user, no
     * rotation object) goes to onError, which logs and hides the loading view.
     */
    private void getRotationsByProfileCall(final boolean getAllList, final boolean showLoadingView)
    {
        if (showLoadingView)
        {
            Utils.setViewVisibility(mLoadingView, true);
        }

        String url = MessagingApi.constructProfilesUrl();

        MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, url)).group(TAG).asString().setCallback(new DhFutureCallback<String>(url, mActivity)
        {
            @Override
            protected void onException(final Exception e)
            {
                Timber.tag(TAG).e(e, "");
                Utils.setViewVisibility(mLoadingView, false);
            }

            @Override
            protected void onError()
            {
                Timber.tag(TAG).w("An error occurred getting the list of rotations.");
                Utils.setViewVisibility(mLoadingView, false);
            }

            @Override
            protected void onSuccess(final String result)
            {
                try
                {
                    Log.d(TAG, "Profile call compelted.");
                    ProfileApiResponse response = mGson.fromJson(result, ProfileApiResponse.class);
                    List<User> users = response.getProfiles();

                    if (users == null || users.size() == 0)
                    {
                        Log.e(TAG, "Error occurred getting rotations. List of users was null.");
                        onError();
                    }
                    else
                    {
                        // The first profile in the response is taken as the signed-in user.
                        User loggedInUser = users.get(0);
                        if (loggedInUser == null)
                        {
                            Log.e(TAG, "Error occurred getting rotations. User was null.");
                            onError();
                        }
                        else
                        {
                            RotationObject rotationObj = loggedInUser.getUsersSubscribedRotations();
                            if (rotationObj == null)
                            {
                                Log.e(TAG, "Error occurred getting rotations. RotationObject was null.");
                                onError();
                            }
                            else
                            {
                                ArrayList<Rotation> inProgress = rotationObj.getInProgress();
                                ArrayList<Rotation> completed = rotationObj.getCompleted();

                                // When both sections are empty, mRotationsSubscribed is not
                                // rebuilt. The full-list fetch and the notify below still run.
                                if ((inProgress == null || inProgress.size() == 0) && (completed == null || completed.size() == 0))
                                {
                                    displayEmptyView();
                                }
                                else
                                {

                                    // Clearing in place keeps the adapter's reference to the list
                                    // valid.
                                    if (mRotationsSubscribed == null)
                                    {
                                        mRotationsSubscribed = new ArrayList<Rotation>();
                                    }
                                    else
                                    {
                                        mRotationsSubscribed.clear();
                                    }

                                    // Builds the sections in order. For example, in-progress [A,
                                    // B] and completed [C] give [Upcoming, A, B, Completed, C]. If
                                    // the fragment is detached, the headers are skipped and only
                                    // the rotations are added.
                                    addUpcomingHeader();
                                    if (inProgress != null && inProgress.size() > 0)
                                    {
                                        // Only the first in-progress rotation is flagged as
                                        // current.
                                        inProgress.get(0).setCurrent(true);
                                    }
                                    if (inProgress != null)
                                    {
                                        mRotationsSubscribed.addAll(inProgress);
                                    }
                                    addCompletedHeader();
                                    if (completed != null)
                                    {
                                        mRotationsSubscribed.addAll(completed);
                                    }

                                }
                                // The full list is fetched after the subscribed list has been
                                // rebuilt, even when the profile had no rotations.
                                if (getAllList)
                                {
                                    getRotationsList();
                                }

                                // The true flag also starts CheckListTask, which drops any header
                                // whose section came back empty.
                                mAdapter.notifyDataSetChanged(true);
                                Utils.setViewVisibility(mLoadingView, false);

                                int count = mAdapter.getCount();
                                Log.d(TAG, "TEST COUNT: " + count);

                                if (count > 0)
                                {
                                    Rotation rotation = (Rotation) mAdapter.getItem(0);
                                    Log.d(TAG, "TEST ROT: " + rotation.getName());
                                }
                            }
                        }
                    }
                }
                catch (JsonSyntaxException e)
                {
                    Log.e(TAG, "Error converting returned Json Result: " + result.toString());
                    onException(e);
                }

            }
        });
    }

    /**
     * The header is a Rotation that carries only the section text as its name. getPlaceholderPos
     * and CheckListTask find it by that text, and getItemViewType draws any row with id 0 as a
     * header.
     */
    private void addUpcomingHeader()
    {
        // getString needs the fragment attached to an activity, so no header is added while
        // detached.
        if (isAdded())
        {
            Rotation rotation = new Rotation();
            rotation.setName(getString(R.string.rotations_upcoming));

            if (mRotationsSubscribed == null)
            {
                mRotationsSubscribed = new ArrayList<>();
            }
            mRotationsSubscribed.add(rotation);
        }
    }

    private void addCompletedHeader()
    {
        if (isAdded())
        {
            Rotation rotation = new Rotation();
            rotation.setName(getString(R.string.rotations_completed));

            if (mRotationsSubscribed == null)
            {
                mRotationsSubscribed = new ArrayList<>();
            }
            mRotationsSubscribed.add(rotation);
        }
    }

    private void displayEmptyView()
    {
    }

    /**
     * Runs after PrepareRotationsListTask has filled mRotationsUnsubscribed. It refreshes the
     * spinner adapter and hides the loading view shown by getRotationsList.
     */
    private void displayFilteredListers()
    {
        if (mSpinnerAdapter != null)
        {
            mSpinnerAdapter.notifyDataSetChanged();
        }

        Utils.setViewVisibility(mLoadingView, false);
    }

    @Override
    public void onClick(final View v)
    {
        // Dispatches on the clicked view's id; onCreateView registers this fragment only on the
        // settings and add buttons.
        int vId = v.getId();
        switch (vId)
        {
            case R.id.subtitle_btn_right:
                settingsClicked();
                break;

            case R.id.subtitle_btn_left:
                showPopupDialog();
                break;

            case R.id.rotations_list_setup_footer_btn_confirm:
                confirmClicked();
                break;
        }
    }

    /**
     * Opens the add dialog with the current unsubscribed list, which is null before the first full
     * fetch. Picking a rotation stores it and calls confirmClicked straight away, with no separate
     * confirm step.
     */
    private void showPopupDialog()
    {
        FragmentMyRotationsAdd frag = FragmentMyRotationsAdd.newInstance(mRotationsUnsubscribed);
        frag.setOnRotationSelectedListener(new FragmentMyRotationsAdd.OnRotationSelectedListener()
        {
            @Override
            public void rotationSelected(final Rotation selectedRotation)
            {
                mRotationCurrentlyAltered = selectedRotation;
                confirmClicked();
            }
        });
        frag.show(mActivity.getSupportFragmentManager(), "FragmentMyRotationsAdd");
    }

    private void settingsClicked()
    {
        // Redrawing the rows makes each remove icon follow the new flag.
        mCanDeleteFromList = !mCanDeleteFromList;
        mAdapter.notifyDataSetChanged();
    }

    private void confirmClicked()
    {
        // The list is updated before the request is sent; postNewRotation reverts this if the
        // server reports failure or the request fails.
        mRotationsUnsubscribed.remove(mRotationCurrentlyAltered);

        // New rotations go just before the Completed header, at the end of the upcoming section.
        // For [Upcoming, A, B, Completed, C] pos is 3, so the new row takes index 3 and pushes
        // Completed to 4. Without a Completed header the row goes at the end.
        int pos = mAdapter.getPlaceholderPos();
        if (pos < 0)
        {
            pos = 0;
        }
        // add(index) needs an index from 0 to the list's size. getPlaceholderPos returns either
        // the Completed header's index or the count, so it stays in range.
        mRotationsSubscribed.add(pos, mRotationCurrentlyAltered);
        // Plain notify, so no header cleanup runs yet. If cleanup had already left [Completed, C],
        // the new row goes to index 0 with no Upcoming header above it until the profile reload
        // rebuilds the list.
        mAdapter.notifyDataSetChanged();
        postNewRotation();
    }

    /**
     * Clears the picked rotation once its add has succeeded.
     */
    private void resetSpinner()
    {
        mRotationCurrentlyAltered = null;
    }

    /**
     * Sends the picked rotation's JSON to its own URL. Success reloads the profile; failure or a
     * false success flag removes the row again and returns the rotation to mRotationsUnsubscribed.
     */
    private void postNewRotation()
    {
        // The callback works on this request's rotation: another may be picked before it answers.
        final Rotation rotation = mRotationCurrentlyAltered;
        final String url = MessagingApi.constructRotationsUrl(mRotationCurrentlyAltered.getId());
        JsonObject body = mRotationCurrentlyAltered.toJson();

        Utils.setViewVisibility(mLoadingView, true);

        MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, url)).setJsonObjectBody(body).group(TAG).asJsonObject().setCallback(new DhFutureCallback<JsonObject>(url, mActivity)
        {
            @Override
            protected void onException(final Exception e)
            {
                onError();
            }

            @Override
            protected void onError()
            {
                Log.e(TAG, "Url requested: " + mUrl);
                // A request that fails undoes the optimistic add done in confirmClicked too.
                mRotationsSubscribed.remove(rotation);
                // add(index) needs the index to be within 0 and the list's current size.
                mRotationsUnsubscribed.add(mRotationSelectedOriginalPos, rotation);
                Toast.makeText(mActivity, mActivity.getString(R.string.rotations_added_fail, rotation.getName()), Toast.LENGTH_SHORT).show();
                // The true flag runs the header cleanup after the revert.
                mAdapter.notifyDataSetChanged(true);
                Utils.setViewVisibility(mLoadingView, false);
            }

            @Override
            protected void onSuccess(final JsonObject result)
            {
                try
                {
                    MessagingApiItem item = mGson.fromJson(result, MessagingApiItem.class);
                    // A null item or a false success flag gets the same revert as onError, without
                    // the URL log.
                    if (item == null || !item.success)
                    {
                        mRotationsSubscribed.remove(rotation);
                        mRotationsUnsubscribed.add(mRotationSelectedOriginalPos, rotation);
                        Toast.makeText(mActivity, getString(R.string.rotations_added_fail, rotation.getName()), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // On success the local row is replaced by the server's own data when the
                        // profile reloads.
                        resetSpinner();
                        getRotationsByProfileCall(false, false);
                    }

                    mAdapter.notifyDataSetChanged(true);
                    Utils.setViewVisibility(mLoadingView, false);

                }
                catch (JsonSyntaxException e)
                {
                    Timber.tag(TAG).e(e, "Error serializing json result. JSON: %s", result.toString());
                    // A parse failure goes through onException to onError and so reverts the add.
                    onException(e);
                }
            }
        });
    }

    /**
     * Cancels the previous run if it is running or finished, then starts a new one. A run still
     * PENDING is not cancelled; the field just moves to the new run. Each run copies
     * mRotationsSubscribed when it is built, on the calling thread.
     */
    private void startCheckListTask()
    {
        if (mCheckListTask != null)
        {
            AsyncTask.Status status = mCheckListTask.getStatus();
            if (status == AsyncTask.Status.FINISHED || status == AsyncTask.Status.RUNNING)
            {
                mCheckListTask.cancel(true);
                mCheckListTask = null;
            }
        }

        mCheckListTask = new CheckListTask(mActivity);
        mCheckListTask.execute();
    }

    /**
     * Holder with a single text view, named for spinner rows.
     */
    static class ViewHolderSpinner
    {
        TextView text;
    }

    /**
     * Draws mRotationsSubscribed with two view types: rotation rows and section headers. items is
     * the fragment's list object, so edits made through mRotationsSubscribed appear after a
     * notify.
     */
    private class RotationsAdapter extends BaseAdapter
    {
        /**
         * Must match the number of distinct values getItemViewType returns (0 and 1), so the
         * ListView keeps a separate pool of recycled views for each type.
         */
        private static final int VIEW_TYPE_COUNT = 2;

        private static final int VIEW_TYPE_ROTATION = 0;
        private static final int VIEW_TYPE_HEADER = 1;

        private LayoutInflater mInflater;
        private List<Rotation> items;

        public RotationsAdapter(final Context context, final List<Rotation> rotations)
        {
            this.items = rotations;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount()
        {
            return VIEW_TYPE_COUNT;
        }

        /**
         * Position of the "completed" header, or the end of the list if there is none.
         */
        public int getPlaceholderPos()
        {
            // Rows are matched by name against the Completed header text. For example, [Upcoming,
            // A, Completed, C] gives 2, and [Upcoming, A] gives the count, 2. A rotation whose
            // name equals that text would match too.
            int pos = -1;

            int size = getCount();
            for (int i = 0; i < size; i++)
            {
                Rotation rot = items.get(i);
                if (TextUtils.equals(rot.getName(), getString(R.string.rotations_completed)))
                {
                    pos = i;
                    break;
                }
            }

            if (pos == -1)
            {
                pos = getCount();
            }

            return pos;
        }

        @Override
        public int getItemViewType(final int position)
        {
            // Id 0 marks a header. A negative id still draws as a rotation row, but the click
            // handlers ignore it because they require an id above 0.
            final int type;
            Rotation rotation = items.get(position);
            if (rotation.getId() == 0)
            {
                type = VIEW_TYPE_HEADER;
            }
            else
            {
                type = VIEW_TYPE_ROTATION;
            }

            return type;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {
            View view;
            // A recycled view is reused only when its tag matches the holder this row type
            // expects; otherwise null is passed so a fresh view is inflated, which keeps the
            // ViewHolder cast from ever seeing a header view.
            int viewType = getItemViewType(position);
            if (viewType == VIEW_TYPE_ROTATION)
            {
                if (convertView == null)
                {
                    view = getViewTypeRotation(position, convertView, parent);
                }
                else
                {
                    if (convertView.getTag() instanceof ViewHolder)
                    {
                        view = getViewTypeRotation(position, convertView, parent);
                    }
                    else
                    {
                        view = getViewTypeRotation(position, null, parent);
                    }
                }
            }
            else
            {
                if (convertView == null)
                {
                    view = getViewTypeHeader(position, convertView, parent);
                }
                else
                {
                    if (convertView.getTag() instanceof ViewHolderAdd)
                    {
                        view = getViewTypeHeader(position, convertView, parent);
                    }
                    else
                    {
                        view = getViewTypeHeader(position, null, parent);
                    }
                }
            }

            return view;
        }

        private View getViewTypeRotation(final int position, View convertView, final ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.item_rotations_new, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.item_rotations_title);
                holder.block = (TextView) convertView.findViewById(R.id.item_rotations_block);
                holder.remove = (ImageView) convertView.findViewById(R.id.item_rotations_remove);
                holder.completed = (TextView) convertView.findViewById(R.id.item_rotations_mark_complete);
                holder.root = (LinearLayout) convertView.findViewById(R.id.item_rotations_root);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            final Rotation item = items.get(position);
            holder.title.setText(item.getName());
            setTitle(holder.title, item, position);

            // Open rotations get the orange background and label colour, completed ones grey. The
            // label offers to mark the rotation incomplete or complete depending on its current
            // state.
            if (!item.isCompleted())
            {
                holder.root.setBackgroundResource(R.drawable.item_bg_rotations_orange);
            }
            else
            {
                holder.root.setBackgroundResource(R.drawable.item_bg_rotations_grey);
            }

            int color = getResources().getColor(item.isCompleted() ? R.color.bg_grey : R.color.nch_orange);
            holder.completed.setTextColor(color);

            int block = item.getBlock();

            holder.block.setText(getString(R.string.rotations_block_num, block));
            holder.completed.setText(item.isCompleted() ? R.string.rotations_mark_incomplete : R.string.rotations_mark_complete);

            Utils.setViewVisibility(holder.remove, mCanDeleteFromList, View.INVISIBLE);
            // Both listeners are set again on every bind, so a recycled row acts on its current
            // item and position, not on the ones it had before.
            holder.remove.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // position is the adapter index at bind time, and deleteRotation removes by
                    // that index once the delete is confirmed.
                    deleteRotation(item, position);
                    notifyDataSetChanged();
                }
            });

            holder.completed.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    toggleRotationCompleted(item);
                }
            });

            return convertView;
        }

        private View getViewTypeHeader(final int position, View convertView, final ViewGroup parent)
        {
            // The header layout's root must be a TextView, because it is cast directly below.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.item_rotations_header, parent, false);
            }

            final Rotation item = items.get(position);
            ((TextView) convertView).setText(item.getName());

            return convertView;
        }

        private void setTitle(TextView tv, Rotation rotation, int position)
        {
            tv.setText(rotation.getName());
        }

        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();
        }

        /**
         * Passing true also starts CheckListTask. Callers pass true after full rebuilds and
         * reverts, and use the plain overload otherwise.
         */
        public void notifyDataSetChanged(boolean checkList)
        {
            notifyDataSetChanged();
            if (checkList)
            {
                startCheckListTask();
            }
        }

        @Override
        public int getCount()
        {
            // Null-tolerant; items is whatever list the constructor received.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(final int position)
        {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(final int position)
        {
            // Ids are positions, so they are not stable across inserts and removals.
            return position;
        }

        /**
         * Removes by index from the shared list without notifying; the caller must notify.
         */
        public void remove(final int pos)
        {
            items.remove(pos);
        }
    }

    /**
     * Location spinner adapter. The closed view shows a fixed title label plus the rotation's
     * name, and the dropdown uses the attachment item layout. getCount and both views read its own
     * items list.
     */
    private class LocationSpinnerAdapter extends ArrayAdapter<Rotation>
    {

        private LayoutInflater mInflater;
        private List<Rotation> items;

        public LocationSpinnerAdapter(final Context context, final List<Rotation> rotations)
        {
            // The superclass receives the list as given, possibly null, while items falls back to
            // a new empty list, so the two can differ.
            super(context, 0, rotations);
            mInflater = LayoutInflater.from(context);
            if (rotations == null)
            {
                items = new ArrayList<>();
            }
            else
            {
                items = rotations;
            }
        }

        @Override
        public int getCount()
        {
            return items == null ? 0 : items.size();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.item_rotations_spinner, parent, false);
                TextView title = (TextView) convertView.findViewById(R.id.widget_btn_orange_outline_tv_title);
                // The title label is the same for every position, so it is set only on inflate;
                // the content text is set on every bind.
                title.setText(R.string.rotations_title_location);
            }

            TextView location = (TextView) convertView.findViewById(R.id.widget_btn_orange_outline_tv_content);
            final Rotation rotation = items.get(position);
            location.setText(rotation.getName());

            return convertView;
        }

        @Override
        public View getDropDownView(final int position, View convertView, final ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.item_add_attachment, parent, false);
            }

            final TextView location = (TextView) convertView.findViewById(R.id.item_add_attachment_text);
            final Rotation item = items.get(position);
            location.setText(item.getName());

            return convertView;
        }

        /**
         * Inserts by index into items without notifying; the caller must notify afterwards.
         */
        public void add(Rotation item, int pos)
        {
            items.add(pos, item);
        }
    }

    /**
     * Cached subviews of a rotation row, stored as the row's tag. getView uses this tag type to
     * tell rotation rows from other recycled views.
     */
    static class ViewHolder
    {
        TextView title;
        ImageView remove;
        TextView block;
        TextView completed;
        LinearLayout root;
    }

    /**
     * Tag type the header branch of getView checks before reusing a recycled view.
     */
    static class ViewHolderAdd
    {
        TextView title;
        LinearLayout container;
        Spinner spinner;
        Button confirmButton;
    }

    /**
     * Finds the section headers that have no rotations under them and removes them from the list.
     */
    private class CheckListTask extends AsyncTask<Void, Void, List<Integer>>
    {

        private String mTextUpcoming;
        private String mTextCompleted;
        private List<Rotation> mItems;

        /**
         * Header texts are read here, on the calling thread, from the application context, so
         * doInBackground needs no attached fragment. The list is copied here too, so
         * doInBackground does not read it while the main thread changes it.
         */
        public CheckListTask(Context context)
        {
            mTextUpcoming = context.getApplicationContext().getString(R.string.rotations_upcoming);
            mTextCompleted = context.getApplicationContext().getString(R.string.rotations_completed);
            mItems = new ArrayList<>(mRotationsSubscribed);
        }

        /**
         * Reads the copy of mRotationsSubscribed off the main thread. Rotations are counted by
         * id > 0, and headers are found by name.
         */
        @Override
        protected List<Integer> doInBackground(final Void... params)
        {
            int countUpcoming = 0;
            int countCompleted = 0;

            int upcomingPos = -1;
            int completedPos = -1;

            final List<Rotation> items = mItems;

            final int size = items.size();
            for (int i = 0; i < size; i++)
            {
                if (isCancelled())
                {
                    return null;
                }
                final Rotation rotation = items.get(i);
                // Completed and open rotations are counted apart. Header positions are looked up
                // only among rows whose isCompleted() is false.
                if (rotation.isCompleted())
                {
                    if (rotation.getId() > 0)
                    {
                        countCompleted++;
                    }
                }
                else
                {
                    if (rotation.getId() > 0)
                    {
                        countUpcoming++;
                    }
                    if (TextUtils.equals(rotation.getName(), mTextCompleted))
                    {
                        completedPos = i;
                    }
                    else if (TextUtils.equals(rotation.getName(), mTextUpcoming))
                    {
                        upcomingPos = i;
                    }
                }
            }

            final List<Integer> itemsToDelete = new ArrayList<>();

            // If the Completed header was not found, completedPos stays -1. ArrayList.get(-1) in
            // onPostExecute then throws IndexOutOfBoundsException, which is caught and logged.
            if (countCompleted == 0)
            {
                if (isCancelled())
                {
                    return null;
                }
                // The Completed index is added before the Upcoming index, and since Completed
                // comes later in the list, removing it first leaves Upcoming's index unchanged.
                // For example, [Upcoming, Completed] with no rotations gives [1, 0], which removes
                // index 1 and then index 0, leaving an empty list.
                itemsToDelete.add(completedPos);
            }

            if (countUpcoming == 0)
            {
                if (isCancelled())
                {
                    return null;
                }
                itemsToDelete.add(upcomingPos);
            }

            return itemsToDelete;
        }

        @Override
        protected void onPostExecute(final List<Integer> result)
        {
            super.onPostExecute(result);

            // An empty result means both sections still have rotations, so nothing is removed.
            if (result == null || result.size() == 0)
            {
                return;
            }

            final int size = result.size();
            for (int i = 0; i < size; i++)
            {
                int posToDelete = result.get(i);
                try
                {
                    // posToDelete is an int, so this calls List.remove(int) and removes by index
                    // rather than searching for an Integer element. A row that has moved since the
                    // copy was taken is left.
                    if (mRotationsSubscribed.get(posToDelete) == mItems.get(posToDelete))
                    {
                        mRotationsSubscribed.remove(posToDelete);
                    }
                }
                catch (IndexOutOfBoundsException e)
                {
                    Log.e(TAG, "Tried to remove an object that wasn't there.");
                }
            }

            // Plain notify so redrawing does not start another CheckListTask.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps only the rotations the user is not subscribed to. mRotationsUnsubscribed is cleared
     * and refilled in place, so the same list object is kept. onPostExecute then runs on the main
     * thread to refresh the spinner and post an event carrying that list.
     */
    private class PrepareRotationsListTask extends AsyncTask<List<Rotation>, Void, Void>
    {
        @Override
        protected Void doInBackground(final List<Rotation>... params)
        {
            if (mRotationsUnsubscribed == null)
            {
                mRotationsUnsubscribed = new ArrayList<>();
            }

            // getRotationsList passes exactly one list, the full list from the server.
            List<Rotation> rotations = params[0];
            mRotationsUnsubscribed.clear();
            for (Rotation rotation : rotations)
            {
                if (!rotation.isSubscribed())
                {
                    mRotationsUnsubscribed.add(rotation);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid)
        {
            displayFilteredListers();
            // Posted after filtering, carrying the same list object this fragment keeps.
            BusProvider.post(new RotationsRetrievedEvent(mRotationsUnsubscribed));
        }
    }
}
