/*
 * Broadcast receiver base that sorts incoming GCM intents by message type. Send errors go to
 * onError, ordinary messages go to onMessage, and any other type is dropped. Subclasses supply
 * both handlers and can use the context and GCM instance stored at each receive.
 */
package com.ixrilix.residency.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public abstract class GcmBaseReceiver extends BroadcastReceiver {

	public static final String TAG = "GcmBaseReceiver";

	protected Context mContext;
	protected GoogleCloudMessaging gcm;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both fields are set before dispatch so that the subclass handlers can read them.
		mContext = context;
		gcm = GoogleCloudMessaging.getInstance(mContext);

		String messageType = gcm.getMessageType(intent);

		if (TextUtils.equals(messageType, GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR)) {

			onError(intent);

		} else if (TextUtils.equals(messageType, GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {

			onMessage(intent);
		}
	}

	public abstract void onMessage(Intent i);

	public abstract void onError(Intent i);
}
