package com.ixrilix.residency.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.ixrilix.residency.DatabaseQueries;
import com.ixrilix.residency.R;
import com.ixrilix.residency.messaging.User;
import com.ixrilix.residency.utils.PreferenceUtils;
import com.ixrilix.residency.utils.SlidingMenuUtils;

/**
 * Host for fragment navigation and Navigation Drawer
 * 
 */
public class MainActivity extends BaseActivity {

	public static final String AUTHORITY = "com.ixrilix.residency.sync.provider";
	// An account type, in the form of a domain name
	public static final String ACCOUNT_TYPE = "example.com";
	// The account name
	public static final String ACCOUNT = "nationwide residency";
	// Instance fields
	Account mAccount;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host); 
        
        setupTopBar();
        
        mSmUtils = new SlidingMenuUtils(this);
        setupSlidingMenus();
        
        // After recreation the fragment manager restores the existing fragment, so adding here
        // again would stack a duplicate.
        if (savedInstanceState == null) {
        	addFragment(new FragmentHome(), "FragmentHome", false, false);
        }
        
        // An email reaches Crashlytics only when a user row exists.
        setUserDetailsCrashlytics();
        setSyncAdapter();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// The in-chat flag is cleared every time the main screen returns to the foreground.
    	PreferenceUtils.setIsInChat(getApplicationContext(), false);
    }
    
    @Override
    public void onBackPressed() {
    	// Back first closes an open drawer. Only with both drawers closed does the activity handle
    	// it.
    	boolean popped = mSmUtils.onBackPressed();
    	
    	if (!popped) {
    		super.onBackPressed();
    	}
    }

	private void setUserDetailsCrashlytics() {
		User user = DatabaseQueries.getUser();
		
		if (user != null) {
			Crashlytics.setUserEmail(user.getEmail());
		}
	}
	
	private void setSyncAdapter() {
		// This runs on every create. A repeated addPeriodicSync with the same account, authority
		// and extras updates the existing schedule instead of adding another.
		mAccount = createSyncAccount(this);
		Bundle settingsBundle = new Bundle();
		
		/*
		 * Turn on periodic syncing
		 */
		ContentResolver.addPeriodicSync(
		    mAccount,
		    AUTHORITY, settingsBundle, 86400L);
	}
	
	/**
	 * Create a new dummy account for the sync adapter
	 *
	 * @param context The application context
	 */
	public static Account createSyncAccount(Context context) {
	    // Create the account type and default account
	    Account newAccount = new Account(
	            ACCOUNT, ACCOUNT_TYPE);
	    // Get an instance of the Android account manager
	    AccountManager accountManager =
	            (AccountManager) context.getSystemService(
	                    Context.ACCOUNT_SERVICE);
	    /*
	     * Add the account and account type, no password or user data.
	     * The Account object is returned whether or not this succeeds.
	     */
	    if (accountManager.addAccountExplicitly(newAccount, null, null)) {
	        /*
	         * If you don't set android:syncable="true" in
	         * in your <provider> element in the manifest,
	         * then call context.setIsSyncable(account, AUTHORITY, 1)
	         * here.
	         */
	    }
	    // On later launches the account already exists and addAccountExplicitly returns false. The
	    // same account is still used.
	    return newAccount;
	}
}
