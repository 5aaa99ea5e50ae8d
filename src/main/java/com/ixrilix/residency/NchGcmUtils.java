package com.ixrilix.residency;

import android.content.Context;

import com.ixrilix.residency.gcm.GcmUtils;

/**
 * The app's push registration: GcmUtils with the app's sender id.
 */
public class NchGcmUtils extends GcmUtils {

	public static final String SENDER_ID = "residency";

	public NchGcmUtils(Context context, OnGcmRegisteringListener listener) {
		super(context, listener);
	}

	@Override
	public String[] getSenderIds() {
		return new String[] { SENDER_ID };
	}
}
