/*
 * Downloads content from the messaging sync endpoint and saves the response body to content.json
 * through AppInternalFileWriter. For each intent it builds the URL with MessagingApi, adds the
 * auth header to an Ion request and then blocks on the resulting Future. Blocking works here
 * because IntentService runs onHandleIntent on a worker thread.
 */
package com.ixrilix.residency.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.ixrilix.residency.api.MessagingApi;

import java.util.concurrent.ExecutionException;

public class DownloadContentIntentService extends IntentService {
    public static final String TAG = "DownloadContentService";

	private AppInternalFileWriter mWriter;
    private Context mContext;


    public DownloadContentIntentService() {
        super("DownloadContentIntentService");
        
        mContext = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	String endpoint = MessagingApi.constructContentSyncUrl();
		final Future<String> download = MessagingApi.addAuthHeader(mContext, Ion.with(mContext, endpoint)).asString();

	    try {
	    	// If the download or the write fails, the error is only printed and the service still
	    	// stops.
	    	String response = download.get();
	    	mWriter = new AppInternalFileWriter(mContext);
			try {
				mWriter.writeDataToFile("content.json", response);
			} catch (AppInternalFileWriter.InternalFileWriterException e) {
				e.printStackTrace();
			}
	    } catch (InterruptedException interruptedException) {
		      interruptedException.printStackTrace();
	    } catch (ExecutionException executionException) {
		      executionException.printStackTrace();
	    }
		
		//Finish the service
		this.stopSelf();
    }
}
