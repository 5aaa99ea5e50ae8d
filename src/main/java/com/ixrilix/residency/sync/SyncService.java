/*
 * The system binds to this service to run the sync adapter. One SyncAdapter is built lazily and
 * kept in a static field. Each sync run only starts DownloadContentIntentService and returns.
 */
package com.ixrilix.residency.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The sync adapter behind MainActivity's daily periodic sync: it downloads the offline content.
 */
public class SyncService extends Service {

    /**
     * Static, so every instance of the service hands out the binder of this one adapter.
     */
    private static SyncAdapter sSyncAdapter;

    /**
     * synchronized on the instance plus the null check creates the adapter once; the application
     * context keeps it from holding on to the service.
     */
    @Override
    public synchronized void onCreate() {
        if (sSyncAdapter == null) {
            sSyncAdapter = new SyncAdapter(getApplicationContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }

    static class SyncAdapter extends AbstractThreadedSyncAdapter {

        SyncAdapter(Context context) {
            // The true argument asks the framework to initialize the adapter automatically.
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient provider, SyncResult syncResult) {
            // Returns as soon as the download service is started, so the sync ends before the
            // download finishes and leaves syncResult untouched.
            getContext().startService(new Intent(getContext(), DownloadContentIntentService.class));
        }
    }
}
