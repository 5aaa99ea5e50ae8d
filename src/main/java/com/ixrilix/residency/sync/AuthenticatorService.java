/*
 * Gives the system an account authenticator that it binds to through this service. onCreate builds
 * one Authenticator for each service instance, and onBind hands out its binder, so each bind
 * returns the same binder. Most operations throw UnsupportedOperationException. addAccount and
 * confirmCredentials return null instead of throwing.
 */
package com.ixrilix.residency.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Authenticator for the sync account MainActivity adds (type "example.com"). The account has no
 * credentials, so every operation is unsupported.
 */
public class AuthenticatorService extends Service {

    /**
     * Set in onCreate, which the service lifecycle runs before any onBind, so onBind never sees it
     * null.
     */
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    /**
     * The parameters keep their short names (r, s, s2, strings, bundle) and none of them are read
     * by any method here.
     */
    static class Authenticator extends AbstractAccountAuthenticator {

        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse r, String s) {
            throw new UnsupportedOperationException();
        }

        /**
         * Returns null instead of throwing, so calls that add an account of this type do not fail
         * with an exception here.
         */
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse r, String s, String s2, String[] strings, Bundle bundle) {
            return null;
        }

        /**
         * Like addAccount, returns null rather than throwing.
         */
        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse r, Account account, Bundle bundle) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse r, Account account, String s, Bundle bundle) {
            // No tokens exist for this account, so this and the remaining methods throw for any
            // input.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String s) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse r, Account account, String s, Bundle bundle) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse r, Account account, String[] strings) {
            throw new UnsupportedOperationException();
        }
    }
}
