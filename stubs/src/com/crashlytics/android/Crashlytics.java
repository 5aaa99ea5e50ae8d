// Plain stand-in for Crashlytics crash reporting (served by no registry): it only logs what the
// app hands it.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

	private Crashlytics() {
	}

	public static void setUserEmail(String email) {
		Log.i("Crashlytics", "user email: " + email);
	}
}
