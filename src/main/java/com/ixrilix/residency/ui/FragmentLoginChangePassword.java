/*
 * Lets a user who must replace their password set a new one and then enter the app. The fragment
 * is created through newInstance with the User as a parcel argument. That user is read back in
 * onCreate, or from saved state when the arguments carried none, and shown as a welcome line with
 * an image. Submitting validates the two fields, writes the password into the User and PUTs its
 * JSON to the profiles endpoint. The reply is parsed into a ProfileApiResponse, the first profile
 * is saved to preferences and MainActivity opens. Each failure the PUT callback detects hides the
 * spinner and shows a failure toast.
 */
package com.ixrilix.residency.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ixrilix.residency.DhFutureCallback;
import com.ixrilix.residency.R;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.messaging.User;
import com.ixrilix.residency.messaging.api.ProfileApiResponse;
import com.ixrilix.residency.utils.Utils;

import java.util.List;

public class FragmentLoginChangePassword extends BaseFragment implements View.OnClickListener, FutureCallback<ProfileApiResponse> {
    public static final String TAG = "FragmentSplash";


    private EditText mFieldPasswordNew;
    private EditText mFieldPasswordVerify;
    private Button mBtnChangePassword;
    private ImageView mImageView;
    private User mUser;
    private TextView mTvWelcome;
    private ProgressBar mProgress;

    /**
     * Stores the User as a Parcelable under the key "user", the same key that onSaveInstanceState
     * writes and onActivityCreated reads.
     */
    public static FragmentLoginChangePassword newInstance(User user) {
        FragmentLoginChangePassword frag = new FragmentLoginChangePassword();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Arguments are required and their absence throws a RuntimeException. If arguments exist
        // but hold no "user" entry, mUser stays null and the fallback in onActivityCreated
        // applies.
        if (args == null) {
            throw new RuntimeException("You must pass in a User object to FragmentLoginChangePassword");
        } else {
            mUser = args.getParcelable("user");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_login_change_password,
                container,
                false);

        mFieldPasswordNew = (EditText) v.findViewById(R.id.login_field_new_password);
        mFieldPasswordVerify = (EditText) v.findViewById(R.id.login_field_verify_password);
        mTvWelcome = (TextView) v.findViewById(R.id.login_tv_welcome);
        mBtnChangePassword = (Button) v.findViewById(R.id.login_activation_btn);
        mImageView = (ImageView) v.findViewById(R.id.login_image);
        mProgress = (ProgressBar) v.findViewById(R.id.login_btn_progress);

        mBtnChangePassword.setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state is consulted only when the arguments yielded no user.
        if (mUser == null) {
            mUser = savedInstanceState.getParcelable("user");
        }

        setupUi();
    }

    /**
     * Fills the welcome string resource with the user's full name and loads the user's image into
     * the ImageView through Ion. With no user, both views keep their layout defaults and only a
     * debug line is logged.
     */
    private void setupUi() {
        if (mUser != null) {
            mTvWelcome.setText(getString(R.string.login_welcome, mUser.getFullName()));
            Ion.with(mImageView).load(mUser.getImage());
        } else {
            Log.d(TAG, "User was null. Did not set up ui.");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the user back under the same key so that a recreated fragment can restore it in
        // onActivityCreated.
        outState.putParcelable("user", mUser);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_activation_btn:
                submitClicked();
                break;

        }
    }

    /**
     * Reads the reply as a raw JsonObject and converts it to a ProfileApiResponse inside onSuccess
     * with the callback's mGson. A body that does not fit that shape therefore surfaces as a
     * JsonSyntaxException caught there.
     */
    private void makePasswordChangeRequest(JsonObject body) {
        String url = MessagingApi.constructProfilesUrl();
        MessagingApi.put(mActivity, Ion.with(mActivity).load("PUT", url), true)
                .setJsonObjectBody(body)
                .asJsonObject()
                .setCallback(new DhFutureCallback<JsonObject>(url, mActivity) {
                    @Override
                    protected void onException(Exception e) {
                        Log.e(TAG, "Error occurred for requested URL: " + mUrl, e);
                        onError();
                    }

                    @Override
                    protected void onError() {
                        Log.e(TAG, "Error occurred for requested URL: " + mUrl);
                        Utils.setViewVisibility(mProgress, false);
                        Toast.makeText(mActivity, R.string.login_error_password_change, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void onSuccess(JsonObject result) {
                        try {
                            ProfileApiResponse response = mGson.fromJson(result, ProfileApiResponse.class);
                            if (response == null) {
                                Log.e(TAG, "Error serializing response. JSON: " + result.toString());
                                onError();
                            } else {
                                List<User> profiles = response.getProfiles();
                                if (profiles != null && profiles.size() != 0) {
                                    User loggedInUser = profiles.get(0);
                                    // Here only preferences are updated; the login flow also calls
                                    // saveUser.
                                    loggedInUser.saveUserToPreferences(mActivity);

                                    // The qualified call reaches the fragment's goToApp from
                                    // inside the anonymous callback; that method also hides the
                                    // spinner.
                                    FragmentLoginChangePassword.this.goToApp();
                                } else {
                                    Log.e(TAG, "An error occurred getting the profile data. The profile list was null.");
                                    onError();
                                }
                            }
                        } catch (JsonSyntaxException e) {
                            Log.e(TAG, "Error serializing response. JSON: " + result.toString(), e);
                            onError();
                        }
                    }
                });
    }

    /**
     * The checks run in order: a new password is present, the verification is present, and the two
     * are equal. The first failing check toasts its message, focuses its field and hides the
     * spinner. For example, "abc" and "abd" pass both emptiness checks and stop at the match
     * check, with focus on the verify field.
     */
    private void submitClicked() {
        Utils.setViewVisibility(mProgress, true);

        String password = mFieldPasswordNew.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(mActivity, R.string.login_error_password_enter, Toast.LENGTH_SHORT).show();
            mFieldPasswordNew.requestFocus();
            Utils.setViewVisibility(mProgress, false);
        } else {
            String passwordVerify = mFieldPasswordVerify.getText().toString();
            if (TextUtils.isEmpty(passwordVerify)) {
                Toast.makeText(mActivity, R.string.login_error_password_verify, Toast.LENGTH_SHORT).show();
                mFieldPasswordVerify.requestFocus();
                Utils.setViewVisibility(mProgress, false);
            } else if (!TextUtils.equals(password, passwordVerify)) {
                Toast.makeText(mActivity, R.string.login_error_password_match, Toast.LENGTH_SHORT).show();
                mFieldPasswordVerify.requestFocus();
                Utils.setViewVisibility(mProgress, false);
            } else {
                // The password is written into the held User before serialising, so the PUT body
                // is built after the change.
                mUser.setPassword(password);
                JsonObject body = mUser.getJsonPostParameters();
                makePasswordChangeRequest(body);
            }
        }
    }

    /**
     * Applies the PUT success path's rules to an already typed ProfileApiResponse. Unlike the PUT
     * callback, failures here are only logged, and only success=false shows a toast.
     */
    @Override
    public void onCompleted(Exception e, ProfileApiResponse result) {
        if (e != null) {
            Log.e(TAG, "An exception occurred getting the profile.", e);
        } else if (result == null) {
            Log.e(TAG, "An error occurred getting the profile data. The result was null.");
        } else if (!result.success) {
            Log.e(TAG, "Profile result returned false. Message: " + result.message);
            Toast.makeText(mActivity, result.message, Toast.LENGTH_SHORT).show();
        } else {
            List<User> profiles = result.getProfiles();
            if (profiles != null && profiles.size() != 0) {
                User loggedInUser = profiles.get(0);
                loggedInUser.saveUserToPreferences(mActivity);

                goToApp();
            } else {
                Log.e(TAG, "An error occurred getting the profile data. The profile list was null.");
            }
        }
    }

    /**
     * Hides the spinner first, then opens MainActivity and finishes the hosting activity so that
     * Back does not return to the login screens.
     */
    private void goToApp() {
        Utils.setViewVisibility(mProgress, false);
        startActivity(new Intent(mActivity, MainActivity.class));
        mActivity.finish();
    }

}
