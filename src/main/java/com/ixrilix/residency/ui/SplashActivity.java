/*
 * Starts the story count service, clears the stored in-chat flag and shows the splash fragment,
 * which makes the sign-in routing decision. Its Token callback stores a returned auth token and
 * opens MainActivity when the server reports success.
 */
package com.ixrilix.residency.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.ixrilix.residency.NchApplication;
import com.ixrilix.residency.R;
import com.ixrilix.residency.StoryCountService;
import com.ixrilix.residency.messaging.Token;
import com.ixrilix.residency.utils.PreferenceUtils;

/**
 * Initial activity hosting the splash fragment, which checks the stored auth token.
 * If it is validated, it continues to enter the application
 * Otherwise, the user is represented with an Activate or Reset 
 * Password screen.
 * 
 *
 */
public class SplashActivity extends BaseActivity implements FutureCallback<Token> {

	public static final String TAG = "SplashActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the field already holds while the base class's onCreate
		// runs.
		mContentViewSet = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_host_no_title);
		StoryCountService.launchService(getApplicationContext());
		PreferenceUtils.setIsInChat(getApplicationContext(), false);
        
        // On recreation the fragment manager restores the existing fragment, so a second one is
        // not added.
        if (savedInstanceState == null) {
        	replaceFragment(new FragmentSplash(), 
        					FragmentSplash.TAG, false, false);
        }
	}

	@Override
	public void onCompleted(Exception e, Token result) {
		if (result != null) {
			Log.d(TAG, "Token: " + result.success);
		}

		// A null result, or one with success false, stores nothing and leaves the user on this
		// screen; the exception argument is not examined.
		if (result != null && result.success) {
			PreferenceUtils.setAuthToken(getApplicationContext(), result.token);
			goToApp();
		}
	}
	
	private JsonObject getJsonParams() {
		JsonObject obj = new JsonObject();
		obj.addProperty("email", "user@example.com");
		obj.addProperty("password", "PASSWORD_PLACEHOLDER");
		obj.addProperty("device_type", "android");
		obj.addProperty("push_token", "");
		obj.addProperty("is_test_device", NchApplication.DEBUG);
		return obj;
	}
	
	private void goToApp() {
		startActivity(new Intent(SplashActivity.this, MainActivity.class));
		finish();
	}
}
