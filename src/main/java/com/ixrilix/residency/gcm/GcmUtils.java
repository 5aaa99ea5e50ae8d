/*
 * Manages a GCM registration id: it gets one from GCM on a worker thread, caches it in private
 * preferences with an app version and a one-day expiry, and PUTs the push token to a server.
 * getRegistrationId returns the cached id only while the stored version matches the installed
 * versionCode and the expiry has not passed; otherwise it returns an empty string.
 * registerInBackground does not store the id itself: the listener receives it on the worker
 * thread, and setRegistrationId records it. All preference reads and writes share one lazily built
 * static SharedPreferences.
 */
package com.ixrilix.residency.gcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.ixrilix.residency.DhFutureCallback;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.messaging.Token;
import com.ixrilix.residency.utils.Utils;

import java.io.IOException;

/**
 * A utility class to help us deal with registering for GCM and handle some
 * important preference handling.
 * 
 */
public abstract class GcmUtils {

	public static final String TAG = "GcmUtils";

	/**
	 * These are keys inside the private gcm_prefs file; when a key is absent the getters below
	 * return null, false, -1 or -1.
	 */
	public static final String KEY_GCM_REGISTRATION_ID = "gcm_registration_id";
	public static final String KEY_GCM_REGISTERED_VERSION = "gcm_registered_version";
	public static final String KEY_GCM_REGISTERED_WITH_SERVER = "gcm_registered_with_server";
	public static final String KEY_GCM_SERVER_EXPIRATION_TIME = "gcm_server_expiration_time";
	public static final String KEY_GCM_APP_VERSION = "gcm_app_version";
	private static final String GCM_PREFS_NAME = "gcm_prefs";

	/**
	 * Created lazily by getGcmInstance from the static context.
	 */
	private GoogleCloudMessaging mGoogleCloudMessaging;
	private OnGcmRegisteringListener mOnGcmRegisteringListener;

	/**
	 * Static, so every construction overwrites it for all instances and for the callback in
	 * sendToServer.
	 */
	private static Context mContext;

	/**
	 * Built from whichever context reaches buildSharedPreferences first, then reused, so later
	 * context arguments do not change which file is read.
	 */
	private static SharedPreferences sPrefs;

	/**
	 * Whenever using this constructor, make sure that you implement the abstract
	 * getSenderIds() method in this class.
	 * 
	 * @param context
	 *            The context to be used.
	 */
	public GcmUtils(Context context) {
		// Starts with no listener; one can be attached later with setOnGcmRegisteringListener.
		this(context, null);
	}
	
	/**
	 * Whenever using this constructor, make sure that you implement the abstract
	 * getSenderIds() method in this class.
	 * 
	 * @param context
	 *            The context to be used.
	 */
	public GcmUtils(Context context, OnGcmRegisteringListener listener) {
		// The context must be assigned before getGcmInstance runs, because that method reads
		// mContext.
		this.mContext = context;
		getGcmInstance();
		mOnGcmRegisteringListener = listener;
	}


	public static String getRegistrationId(Context context) {

		// Returns null when no id was ever stored; isEmpty treats null and "" alike.
		String registeredGcmId = getGcmRegistrationIdFromPreferences(context);

		if (TextUtils.isEmpty(registeredGcmId)) {
			Log.v(TAG, "No GCM Registration Id found.");
			return "";
		}

		// A missing stored version reads as -1, and a failed package lookup gives 0, so neither
		// can match a real stored version by accident.
		int registeredVersion = getGcmAppVersion(context);
		int currentVersion = getAppVersion(context);

		// For example, an id stored at versionCode 12 is rejected after an update to 13 even
		// within the day; a missing expiry reads as -1, which always counts as expired.
		if (registeredVersion != currentVersion || isRegistrationExpired(context)) {
			Log.v(TAG, "App version changed.");
			return "";
		}

		return registeredGcmId;
	}

	/**
	 * Sends a PUT with the body {"push_token": pushToken} and the auth header. The outcome is
	 * logged and recorded in getGcmRegisteredWithServer.
	 */
	public static void sendToServer(Context context, String uri, String pushToken) {

		JsonObject confirmObject = new JsonObject();
		confirmObject.addProperty(Token.Params.PUSH_TOKEN, pushToken);
				
		//Ion send the request
		Builders.Any.B ionBuilder = Ion.with(context).load("PUT", uri);
		// The PUT builder goes through MessagingApi.addAuthHeader before the JSON body is
		// attached.
		Builders.Any.F repsonseBuilder = MessagingApi.addAuthHeader(context, ionBuilder).setJsonObjectBody(confirmObject);
		// The request is asynchronous: the method returns at once, and the flag is written later
		// by one of the three handlers. The callback object gets the static mContext, while the
		// handlers write using the context argument.
		repsonseBuilder.asJsonObject().setCallback(new DhFutureCallback<JsonObject>(uri, mContext) {

			@Override
			protected void onException(Exception e) {
				Log.e(TAG, "Error sending the push token to " + mUrl, e);
				setGcmRegisteredWithServer(context, false);
			}

			@Override
			protected void onError() {
				Log.e(TAG, "No answer sending the push token to " + mUrl);
				setGcmRegisteredWithServer(context, false);
			}

			@Override
			protected void onSuccess(JsonObject jsonObject) {

				Log.d(TAG, "Test");
				// The flag is true only when the reply has a "success" key whose value is true; a
				// missing key records false.
				setGcmRegisteredWithServer(context, jsonObject.has("success") && jsonObject.get("success").getAsBoolean());

			}
		});
	}


	/**
	 * Returns the installed versionCode, or 0 when the package lookup throws.
	 */
	private static int getAppVersion(Context context) {
		int appVersion = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Could not get package name.", e);
		}
		return appVersion;
	}

	/**
	 * The check is strict: with a stored expiry T, the id is still valid at exactly T and expired
	 * from T+1 ms on.
	 */
	private static boolean isRegistrationExpired(Context context) {
		// checks if the information is not stale
		long expirationTime = getGcmExpiredLong(context);

		return System.currentTimeMillis() > expirationTime;
	}

	/**
	 * @return The sender ids for this app.
	 */
	public abstract String[] getSenderIds();

	public void setOnGcmRegisteringListener(OnGcmRegisteringListener l) {
		mOnGcmRegisteringListener = l;
	}

	/**
	 * Writes the three values that getRegistrationId checks, so a freshly stored id stays valid
	 * until the app version changes or 86,400,000 ms have passed.
	 */
	public static void setRegistrationId(Context context, String registrationId) {
		setGcmRegistrationIdIntoPreferences(context, registrationId);
		// The stored id goes stale one day after this call.
		long expirationTime = System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS;
		setGcmExpiredLong(context, expirationTime);

		int appVersion = getAppVersion(context);
		setGcmAppVersion(context, appVersion);
	}

	public void registerInBackground() {

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				String registrationId = "";
				try {
					// This runs on the AsyncTask worker thread because
					// GoogleCloudMessaging.register blocks on network I/O.
					registrationId = mGoogleCloudMessaging.register(getSenderIds());
				} catch (IOException ex) {
					Log.e(TAG, "Error getting registration ID using GCM.register(String...).", ex);
					// On failure the listener never receives an id, and onPostExecute reports
					// false.
					return false;

				}

				if (mOnGcmRegisteringListener != null) {
					// Called on the worker thread; its boolean return value is ignored here.
					mOnGcmRegisteringListener.onGcmRegisteringInBackground(registrationId);
				}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Guards against a null Boolean before it is unboxed into the listener call.
				if (result == null) {
					result = false;
				}

				if (mOnGcmRegisteringListener != null) {
					// Runs on the main thread once doInBackground finishes, with true only if
					// register did not throw.
					mOnGcmRegisteringListener.onGcmRegistered(result);
				}

			};
		}.execute(null, null, null);
	}

	/**
	 * Callbacks for registerInBackground: the id arrives first on the worker thread, then the
	 * success flag on the main thread.
	 */
	public static interface OnGcmRegisteringListener {
		public boolean onGcmRegisteringInBackground(String registrationId);

		public void onGcmRegistered(boolean success);
	}

	/**
	 * Creates the instance once from the static mContext and returns the same instance on later
	 * calls.
	 */
	public GoogleCloudMessaging getGcmInstance() {
		if (mGoogleCloudMessaging == null) {
			mGoogleCloudMessaging = GoogleCloudMessaging.getInstance(mContext);
		}

		return mGoogleCloudMessaging;
	}

	public static void setGcmRegistrationIdIntoPreferences(Context context, String gcmRegId) {
		buildSharedPreferences(context);
		commit(sPrefs.edit().putString(KEY_GCM_REGISTRATION_ID, gcmRegId));
	}

	public static String getGcmRegistrationIdFromPreferences(Context context) {
		buildSharedPreferences(context);
		return sPrefs.getString(KEY_GCM_REGISTRATION_ID, null);
	}

	public static boolean getGcmRegisteredWithServer(Context context) {
		buildSharedPreferences(context);
		return sPrefs.getBoolean(KEY_GCM_REGISTERED_WITH_SERVER, false);
	}

	public static void setGcmRegisteredWithServer(Context context, boolean regWithServer) {
		buildSharedPreferences(context);
		commit(sPrefs.edit().putBoolean(KEY_GCM_REGISTERED_WITH_SERVER, regWithServer));
	}

	public static long getGcmExpiredLong(Context context) {
		buildSharedPreferences(context);
		return sPrefs.getLong(KEY_GCM_SERVER_EXPIRATION_TIME, -1);
	}

	public static void setGcmExpiredLong(Context context, long expireTime) {
		buildSharedPreferences(context);
		commit(sPrefs.edit().putLong(KEY_GCM_SERVER_EXPIRATION_TIME, expireTime));
	}

	public static int getGcmAppVersion(Context context) {
		buildSharedPreferences(context);
		return sPrefs.getInt(KEY_GCM_APP_VERSION, -1);
	}

	public static void setGcmAppVersion(Context context, int appVersion) {
		buildSharedPreferences(context);
		commit(sPrefs.edit().putInt(KEY_GCM_APP_VERSION, appVersion));
	}

	/**
	 * Opens gcm_prefs with MODE_PRIVATE only on the first call; later calls reuse the cached
	 * instance.
	 */
	private static void buildSharedPreferences(Context context) {
		if (sPrefs == null) {
			sPrefs = context.getSharedPreferences(GCM_PREFS_NAME, Context.MODE_PRIVATE);
		}
	}

	/**
	 * When Utils.isGingerBreadOrGreater() is true, apply() queues the write asynchronously and
	 * true is returned without knowing the disk result; otherwise commit() writes synchronously
	 * and returns its result. The callers in this class ignore the return value, and the lint
	 * suppression covers the apply() call.
	 */
	@SuppressLint("NewApi")
	private static boolean commit(SharedPreferences.Editor e) {
		if (Utils.isGingerBreadOrGreater()) {
			e.apply();
			return true;
		}

		return e.commit();
	}
}
