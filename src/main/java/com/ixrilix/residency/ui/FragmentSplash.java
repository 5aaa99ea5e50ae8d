/*
 * Decides where the app opens from what is stored locally. It reads the saved auth token once the
 * host activity exists. With no token it shows the login activation screen. With a token it either
 * enters MainActivity at once or first fetches the user's profile, and the stored password-reset
 * flag picks between the two. The profile response saves the user and rewrites that flag, so it
 * decides whether the next launch needs the network; every failed fetch ends on the sign-in
 * screen.
 */
package com.ixrilix.residency.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ixrilix.residency.AnalyticsIntentService;
import com.ixrilix.residency.R;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.messaging.User;
import com.ixrilix.residency.messaging.api.ProfileApiResponse;
import com.ixrilix.residency.utils.PreferenceUtils;

import java.util.List;

public class FragmentSplash extends BaseFragment {

	public static final String TAG = "FragmentSplash";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_splash, container, false);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getAuthToken();
	}
	
	private void getAuthToken() {
		// A null or empty token counts as signed out; any other value reaches the server only
		// through the profile request and is not checked here.
		String token = PreferenceUtils.getAuthToken(mActivity);
		
		if (TextUtils.isEmpty(token)) {
			mActivity.replaceFragment(new FragmentLoginActivation(), TAG, false, true);
		} else {
			// The flag is true only after a profile said no new password was needed; while it is
			// false, including the default on first run, every launch repeats the profile request.
			if (!PreferenceUtils.isPasswordReset(mActivity)) {
				makeUserRequest();
			} else {
				// Track start
				mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(
						mActivity, 
	                    "appStart", 0, true));
				// Only this branch records the appStart event; reaching the app through the
				// profile request sends none.
				goToApp();
			}
		}
	}
	
	/**
	 * Request the user information from the API
	 */
	private void makeUserRequest() {
		MessagingApi.addAuthHeader(mActivity, 
				Ion.with(mActivity, MessagingApi.constructProfilesUrl()))
		.as(new TypeToken<ProfileApiResponse>() { })
		.setCallback(new FutureCallback<ProfileApiResponse>() {

			@Override
			public void onCompleted(Exception exception, ProfileApiResponse result) {
				// Each failure shows a toast and then the sign-in screen; a server-reported failure
				// shows its own message.
				if (exception != null) {
					Log.e(TAG, "An exception occurred getting the profile.", exception);
					goToSignIn(mActivity.getString(R.string.login_error_profile));
				} else if (result == null) {
					Log.e(TAG, "An error occurred getting the profile data. The result was null.");
					goToSignIn(mActivity.getString(R.string.login_error_profile));
				} else if (!result.success) {
					Log.e(TAG, "Profile result returned false. Message: " + result.message);
					goToSignIn(result.message);
				} else {
					List<User> profiles = result.getProfiles();
			    	
			    	if (profiles != null && profiles.size() != 0) {
			    		// Only the first profile in the list is used; any others are ignored.
			    		User loggedInUser = profiles.get(0);
			    		
			    		Log.d(TAG, "UserId: " + loggedInUser.getRemoteId());
			    		loggedInUser.saveUser();
			    		loggedInUser.saveUserToPreferences(mActivity);
			    		boolean needsNewPassword = loggedInUser.needsNewPassword();
			    		// Stored inverted: needsNewPassword true saves false, so later launches
			    		// keep making the request until a profile comes back with needsNewPassword
			    		// false.
			    		PreferenceUtils.setPasswordReset(mActivity, !needsNewPassword);
			    		
			    		if (needsNewPassword) {
			    			mActivity.replaceFragment(
				    				FragmentLoginChangePassword.newInstance(loggedInUser), 
				    				TAG, false, true);
			    		} else {
			    			goToApp();
			    		}
			    		
			    	} else {
			    		Log.e(TAG, "An error occurred getting the profile data. The profile list was null.");
			    		goToSignIn(mActivity.getString(R.string.login_error_profile));
			    	}
				} 
			}
			
	    });
	}
	
	/**
	 * A failed profile request: the message in a toast, then the sign-in screen.
	 */
	private void goToSignIn(String message) {
		Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
		mActivity.replaceFragment(new FragmentLoginActivation(), TAG, false, true);
	}

	private void goToApp() {
		startActivity(new Intent(mActivity, MainActivity.class));
		// Finishing the host activity keeps the splash out of the back stack, so Back from
		// MainActivity does not return here.
		mActivity.finish();
	}
}
