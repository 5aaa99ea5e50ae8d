package com.ixrilix.residency;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.koushikdutta.async.future.FutureCallback;

/**
 * Ion callback that splits a result into onException (transport failure), onError (no result)
 * and onSuccess. It does not look at "success" in the body; the subclasses do.
 */
public abstract class DhFutureCallback<T> implements FutureCallback<T> {

	public static final String TAG = "DhFutureCallback";

	protected String mUrl;
	protected Gson mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	public DhFutureCallback(String url, Context context) {
		mUrl = url;
	}

	@Override
	public void onCompleted(Exception e, T result) {
		if (e != null) {
			onException(e);
		} else if (result == null) {
			onError();
		} else {
			onSuccess(result);
		}
	}

	protected void logUrl() {
		Log.e(TAG, "Requested URL: " + mUrl);
	}

	protected abstract void onException(Exception e);

	protected abstract void onError();

	protected abstract void onSuccess(T result);
}
