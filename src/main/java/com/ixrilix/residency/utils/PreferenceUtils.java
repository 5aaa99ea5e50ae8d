/*
 * Typed getters and setters over one SharedPreferences store, holding the session token, the
 * password hash, the user id, push registration, story counters and UI flags. Every accessor first
 * calls buildSharedPreferences, which fills the static prefs field, and then reads or writes
 * through that field rather than through the returned value. Writes go through commit, which
 * chooses apply or commit based on Utils.isGingerBreadOrGreater. Passwords pass through
 * hashPassword before they are stored.
 */
package com.ixrilix.residency.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Class that stores and retrieves values from the preferences
 * 
 */
public class PreferenceUtils {

	private static final String TAG = "PreferenceUtils";

	/**
	 * Once true, buildSharedPreferences routes every call to buildDefaultSharedPreferences;
	 * nothing in this class sets it back to false.
	 */
	public static boolean useDefault;

	public static final String NAME = "nch_residency";

	public static final String KEY_TOKEN = "token";

	public static final String KEY_PASSWORD_RESET = "password_reset";
	
	public static final String KEY_GCM_REGISTRATION_ID = "gcm_registration_id";
	
	public static final String KEY_GCM_REGISTERED_VERSION = "gcm_registered_version";

	public static final String KEY_NOTES = "user_notes";

	public static final String KEY_EMAIL = "email";
	
	public static final String KEY_PASSWORD = "password";
	
	public static final String KEY_USER_REMOTE_ID = "user_remote_id";
	
	public static final String KEY_IS_IN_CHAT = "is_in_chat";

	public static final String KEY_ROTATIONS_SETUP_COMPLETE = "rot_setup_complete";

	public static final String KEY_QUICK_LINKS = "quick_links";
	
	public static final String KEY_STORY_TIMESTAMP = "story_timestamp";
	
	public static final String KEY_STORY_COUNT = "count";

	/**
	 * The cached store used by all accessors; this class assigns it only while it is null, so
	 * whichever builder runs first fixes it for the life of the process.
	 */
	public static SharedPreferences prefs;

	public static void setUserNotes(Context context, String notes) {
		buildSharedPreferences(context);
		Editor e = prefs.edit().putString(KEY_NOTES, notes);
		commit(e);
	}

	public static String getUserNotes(Context context) {
		buildSharedPreferences(context);
		return prefs.getString(KEY_NOTES, null);
	}

	public static void setAuthToken(Context context, String val) {
		buildSharedPreferences(context);
		Editor e = prefs.edit().putString(KEY_TOKEN, val);
		commit(e);
	}

	public static String getAuthToken(Context context) {
		buildSharedPreferences(context);
		return prefs.getString(KEY_TOKEN, null);
	}

	public static void setPasswordReset(Context context, boolean val) {
		buildSharedPreferences(context);
		Editor e = prefs.edit().putBoolean(KEY_PASSWORD_RESET, val);
		commit(e);
	}

	public static boolean isPasswordReset(Context context) {
		buildSharedPreferences(context);
		// Defaults to false, so with no stored flag the splash screen fetches the profile before
		// entering the app.
		return prefs.getBoolean(KEY_PASSWORD_RESET, false);
	}
	
	public static void setGcmRegistrationId(Context context, String gcmRegId) {
		buildSharedPreferences(context);
		Editor e = prefs.edit().putString(KEY_GCM_REGISTRATION_ID, gcmRegId);
		commit(e);
	}

	public static String getGcmRegistrationId(Context context) {
		buildSharedPreferences(context);
		return prefs.getString(KEY_GCM_REGISTRATION_ID, null);
	}
	
	public static int getGcmRegisteredVersion(Context context) {
		buildSharedPreferences(context);
		return prefs.getInt(KEY_GCM_REGISTERED_VERSION, 0);
	}

	public static void setGcmRegisteredVersion(Context context, int val) {
		buildSharedPreferences(context);
		Editor e = prefs.edit().putInt(KEY_GCM_REGISTERED_VERSION, val);
		commit(e);
	}

	public static void setUserEmail(Context context, String val) {
		buildSharedPreferences(context);
		Editor e = prefs.edit().putString(KEY_EMAIL, val);
		commit(e);
	}

	public static String getUserEmail(Context context) {
		buildSharedPreferences(context);
		return prefs.getString(KEY_EMAIL, null);
	}
	
	/**
	 * The password itself is never stored: only a salted PBKDF2 hash of it, as Base64 "salt:hash".
	 */
	public static void setUserPassword(Context context, String val) {
		buildSharedPreferences(context);
		// A null password is passed on as null, and putString with null removes the key, so any
		// stored hash is erased.
		Editor e = prefs.edit().putString(KEY_PASSWORD, hashPassword(val));
		commit(e);
	}

	/**
	 * Returns the salted hash that setUserPassword stored, not the password.
	 */
	public static String getUserPassword(Context context) {
		buildSharedPreferences(context);
		return prefs.getString(KEY_PASSWORD, null);
	}

	/**
	 * Each call draws a new 16-byte salt, so the same password gives a different string every
	 * time, and a check must re-derive the hash with the stored salt. A 256-bit key gives a
	 * 32-byte hash, so the result is 24 Base64 characters, a colon and 44 more, 69 in all.
	 */
	private static String hashPassword(String password) {
		if (password == null) {
			return null;
		}
		try {
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// Missing algorithm support becomes an unchecked exception; it is thrown before
			// putString runs, so nothing is written.
			throw new IllegalStateException(e);
		}
	}

	public static void setCurrentUserId(Context context, int val) {
		buildSharedPreferences(context);
		Editor e = prefs.edit().putInt(KEY_USER_REMOTE_ID, val);
		commit(e);
	}

	public static int getCurrentUserId(Context context) {
		buildSharedPreferences(context);
		// Returns 0 when no user id has been stored.
		return prefs.getInt(KEY_USER_REMOTE_ID, 0);
	}

	public static void setStoryTimestamp(Context context, long val) {
		buildSharedPreferences(context);
		Editor e = prefs.edit().putLong(KEY_STORY_TIMESTAMP, val);
		commit(e);
	}

	public static long getStoryTimestamp(Context context) {
		buildSharedPreferences(context);
		return prefs.getLong(KEY_STORY_TIMESTAMP, 0);
	}
	
	public static void setStoryCount(Context context, int val) {
		buildSharedPreferences(context);
		Editor e = prefs.edit().putInt(KEY_STORY_COUNT, val);
		commit(e);
	}
	
	public static int getStoryCount(Context context) {
		buildSharedPreferences(context);
		return prefs.getInt(KEY_STORY_COUNT, 0);
	}
	
	public static void setIsInChat(Context context, boolean val) {
		buildSharedPreferences(context);
		Editor e = prefs.edit().putBoolean(KEY_IS_IN_CHAT, val);
		commit(e);
	}

	public static boolean isInChat(Context context) {
		buildSharedPreferences(context);
		return prefs.getBoolean(KEY_IS_IN_CHAT, false);
	}

	public static void setRotationsSetupComplete(Context context, boolean val) {
		buildSharedPreferences(context);
		Editor e = prefs.edit().putBoolean(KEY_ROTATIONS_SETUP_COMPLETE, val);
		commit(e);
	}

	public static boolean isRotationsSetupComplete(Context context) {
		buildSharedPreferences(context);
		return prefs.getBoolean(KEY_ROTATIONS_SETUP_COMPLETE, false);
	}

	public static void setQuickLinkJson(Context context, String val) {
		buildSharedPreferences(context);
		Editor e = prefs.edit().putString(KEY_QUICK_LINKS, val);
		commit(e);
	}

	public static String getQuickLinkJson(Context context) {
		buildSharedPreferences(context);
		// Unlike the other string getters, this returns an empty string rather than null when
		// nothing is stored.
		return prefs.getString(KEY_QUICK_LINKS, "");
	}

	public static SharedPreferences buildSharedPreferences(Context context) {
		SharedPreferences rtnPrefs;
		// In both branches the returned store is the same object as the prefs field, so callers
		// may use either one.
		if (useDefault) {
			rtnPrefs = buildDefaultSharedPreferences(context);
		} else {
			// Created lazily from the first context passed in; later contexts are ignored while
			// the field is non-null.
			if (prefs == null) {
				prefs = context.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);
			}
			rtnPrefs = prefs;
		}
		return rtnPrefs;
	}

	public static SharedPreferences buildDefaultSharedPreferences(Context context) {
		// If the named store was already built, it is kept and returned here, and only the
		// useDefault switch changes.
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		useDefault = true;
		return prefs;
	}

	@SuppressLint("NewApi")
	public static boolean commit(Editor e) {
		boolean ret = true;
		// apply writes in the background and cannot report failure, so this branch always returns
		// true; the other branch returns commit's actual result.
		if (Utils.isGingerBreadOrGreater()) {
			e.apply();
		} else {
			ret = e.commit();
		}
		return ret;
	}

}
