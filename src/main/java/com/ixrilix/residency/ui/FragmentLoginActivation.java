/*
 * Signs a user in with email and password through two chained network calls, then sends them on
 * into the app. A click on the activation button checks both fields and posts the credentials,
 * plus the GCM registration id stored in preferences, to the sessions endpoint. This fragment is
 * itself the Ion callback for the Token reply. On success the token is written to preferences and
 * the profile request is sent. Its reply goes to a LoginFutureCallback, which saves the first
 * returned user and then either opens the change-password fragment or starts content download and
 * MainActivity. The progress bar is shown on submit and hidden again on the failure paths.
 */
package com.ixrilix.residency.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ixrilix.residency.R;
import com.ixrilix.residency.StoryCountService;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.gcm.GcmUtils;
import com.ixrilix.residency.messaging.Token;
import com.ixrilix.residency.messaging.User;
import com.ixrilix.residency.messaging.api.ProfileApiResponse;
import com.ixrilix.residency.sync.DownloadContentIntentService;
import com.ixrilix.residency.utils.PreferenceUtils;
import com.ixrilix.residency.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

public class FragmentLoginActivation extends BaseFragment implements View.OnClickListener, FutureCallback<Token> {
    public static final String TAG = "FragmentSplash";


    private EditText mFieldPassword;
    private EditText mFieldEmail;
    private Button mBtnActivation;
    /**
     * Set on each submit so that the token callback can name the account in its log lines.
     */
    private String mEmail;
    private ProgressBar mProgress;
    /**
     * Replaced with a fresh callback each time a token arrives successfully, so only the latest
     * profile request's callback is held here.
     */
    private LoginFutureCallback mLoginCallback;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_login_activation,
                container,
                false);

        mFieldPassword = (EditText) v.findViewById(R.id.login_field_password);
        mFieldEmail = (EditText) v.findViewById(R.id.login_field_email);
        mBtnActivation = (Button) v.findViewById(R.id.login_activation_btn);
        mProgress = (ProgressBar) v.findViewById(R.id.login_btn_progress);

        mBtnActivation.setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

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
     * Posts the body to the sessions URL and lets Gson parse the reply straight into a Token. The
     * anonymous TypeToken subclass carries the generic type at runtime. Because this fragment is
     * passed as the callback, the answer lands in onCompleted below.
     */
    private void makeSessionRequest(JsonObject body) {
        String url = MessagingApi.constructSessionsUrl();
        Ion.with(mActivity, url)
                .setJsonObjectBody(body)
                .as(new TypeToken<Token>() {
                })
                .setCallback(this);
    }

    /**
     * The callback is built anew on each submit, so it holds the current activity and progress bar
     * even after the view was recreated.
     */
    private void makeProfileRequest() {
        mLoginCallback = new LoginFutureCallback(mActivity, mProgress);
        MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, MessagingApi.constructProfilesUrl()))
                .as(new TypeToken<ProfileApiResponse>() {})
                .setCallback(mLoginCallback);
    }

    /**
     * The spinner is shown first and hidden here only if validation fails; otherwise it stays up
     * until a callback ends the flow. The email check runs after the password check and overwrites
     * focusView, so if both fields are empty, focus goes to the email field.
     */
    private void submitClicked() {
        Utils.setViewVisibility(mProgress, true);

        View focusView = null;

        String password = mFieldPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            focusView = mFieldPassword;
        }

        mEmail = mFieldEmail.getText().toString();
        if (TextUtils.isEmpty(mEmail)) {
            focusView = mFieldEmail;
        }

        if (focusView == null) {
            JsonObject body = Token.getSessionPostParams(mEmail, password, GcmUtils.getGcmRegistrationIdFromPreferences(mActivity));
            makeSessionRequest(body);
        } else {
            focusView.requestFocus();
            Utils.setViewVisibility(mProgress, false);
        }
    }


    /**
     * Handles four outcomes: a transport exception, a null body, a reply with success false (its
     * message is toasted), and success. Only success continues the flow; the other three just hide
     * the spinner.
     */
    @Override
    public void onCompleted(Exception e, Token result) {
        if (e != null) {
            Log.e(TAG, "An exception occurred getting the auth token for email: " + mEmail, e);
            Utils.setViewVisibility(mProgress, false);
        } else if (result == null){
            Log.e(TAG, "An error occurred getting the auth token for email: " + mEmail + ". The result was null.");
            Utils.setViewVisibility(mProgress, false);
        } else if (!result.success) {
            Log.e(TAG, "Token result returned false for email: " + mEmail + "; Message: " + result.message);
            Toast.makeText(mActivity, result.message, Toast.LENGTH_SHORT).show();
            Utils.setViewVisibility(mProgress, false);
        } else {
            Log.d(TAG, "Auth token received.");

            // The token is stored before the profile request is sent and before the story count
            // service starts, so both begin after it is in preferences.
            PreferenceUtils.setAuthToken(mActivity, result.token);

            makeProfileRequest();
            StoryCountService.launchService(mActivity);
        }
    }



    //======================================================================================================================
    // LOGIN FUTURE CALLBACK
    //======================================================================================================================

    private class LoginFutureCallback implements FutureCallback<ProfileApiResponse> {
        /**
         * Weak references let the activity and progress bar be collected if the user leaves before
         * the profile reply arrives. The getters then return null and the matching UI step is
         * skipped.
         */
        private WeakReference<ProgressBar> progressReference;
        private WeakReference<BaseActivity> activityReference;

        public LoginFutureCallback(BaseActivity activity, ProgressBar progressBar) {
            this.progressReference = new WeakReference<>(progressBar);
            this.activityReference = new WeakReference<>(activity);
        }

        @Nullable
        BaseActivity getActivity() {
            return activityReference == null ? null : activityReference.get();
        }

        @Nullable
        ProgressBar getProgressBar() {
            return progressReference == null ? null : progressReference.get();
        }

        /**
         * Exception and null results only hide the spinner, which is read through the weak
         * reference. Every other outcome needs the activity to still exist; if it has been
         * collected, the reply is dropped without any UI change.
         */
        @Override
        public void onCompleted(Exception e, ProfileApiResponse result) {
            if (e != null) {
                Log.e(TAG, "An exception occurred getting the profile.", e);
                ProgressBar progressBar = getProgressBar();
                if (progressBar != null) {
                    Utils.setViewVisibility(progressBar, false);
                }
            } else if (result == null) {
                Log.e(TAG, "An error occurred getting the profile data. The result was null.");
                ProgressBar progressBar = getProgressBar();
                if (progressBar != null) {
                    Utils.setViewVisibility(progressBar, false);
                }
            } else {
                BaseActivity activity = getActivity();

                if (activity != null) {
                    if (!result.success) {
                        Log.e(TAG, "Profile result returned false. Message: " + result.message);
                        Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show();
                        Utils.setViewVisibility(mProgress, false);
                    } else {
                        List<User> profiles = result.getProfiles();
                        if (profiles != null && profiles.size() != 0) {
                            // Only the first profile in the list is taken as the logged-in user.
                            // It is saved both through saveUser and into the activity's
                            // preferences.
                            User loggedInUser = profiles.get(0);
                            loggedInUser.saveUser();
                            loggedInUser.saveUserToPreferences(activity);

                            boolean needsPasswordReset = loggedInUser.needsNewPassword();
                            // The stored flag is the inverse of needsNewPassword, so true is
                            // written when no reset is pending.
                            PreferenceUtils.setPasswordReset(activity, !needsPasswordReset);

                            if (needsPasswordReset) {
                                // The change-password screen replaces this fragment and receives
                                // the user as a parcel through newInstance; the hosting activity
                                // stays open.
                                activity.replaceFragment(FragmentLoginChangePassword.newInstance(loggedInUser), TAG, true, true);
                                Utils.setViewVisibility(mProgress, false);
                            } else {
                                goToApp();
                                Utils.setViewVisibility(mProgress, false);
                            }
                        } else {
                            Log.e(TAG, "An error occurred getting the profile data. The profile list was null.");
                            Utils.setViewVisibility(mProgress, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * The download service is started first. MainActivity then opens and the current activity
     * finishes, so the login screen leaves the back stack.
     */
    private void goToApp() {
        startContentDownloadService();
        // Started from the activity: the profile answer may arrive after this fragment was detached.
        mActivity.startActivity(new Intent(mActivity, MainActivity.class));
        mActivity.finish();
    }

    private void startContentDownloadService() {
        Intent intent = new Intent(mActivity, DownloadContentIntentService.class);
        mActivity.startService(intent);
    }
}
