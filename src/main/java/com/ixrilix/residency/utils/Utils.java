/*
 * Small static helpers: view visibility, a network check, URL encoding, reading a file into a
 * string, link and text fixes, and starting browser or dialer activities, with some calls handed
 * on to DhContentUtils and DhContentView.
 */
package com.ixrilix.residency.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.ixlato.api.content.DhContentUtils;
import com.ixlato.api.content.widget.DhContentView;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Static helpers shared by the screens.
 */
public class Utils {

	/**
	 * VISIBLE when show is true, GONE otherwise. A null view is ignored.
	 */
	public static void setViewVisibility(View v, boolean show) {
		setViewVisibility(v, show, View.GONE);
	}

	/**
	 * hiddenVisibility lets a caller choose INVISIBLE, which keeps the view's space, instead of
	 * GONE.
	 */
	public static void setViewVisibility(View v, boolean show, int hiddenVisibility) {
		if (v != null) {
			v.setVisibility(show ? View.VISIBLE : hiddenVisibility);
		}
	}

	public static boolean isConntectedToNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no active network, which counts as not connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isHoneycombOrGreater() {
		return DhContentUtils.isHoneycombOrGreater();
	}

	public static boolean isGingerBreadOrGreater() {
		return DhContentUtils.isGingerBreadOrGreater();
	}

	public static String encode(String s) {
		try {
			// UTF-8 is always supported, so the catch only returns the input unchanged; "a b&c"
			// becomes "a+b%26c".
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	public static void loadHtmlData(WebView webView, String html, String color, boolean bold) {
		DhContentView.loadHtmlData(webView, html, color, bold);
	}

	public static String getStringFromFile(String path) throws Exception {
		File file = new File(path);
		// The buffer is sized from the file length, and the bytes are decoded as UTF-8 at the end.
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < data.length) {
				// read may fill fewer bytes than asked, so it loops until the buffer is full or
				// the stream ends with n < 0.
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
		} finally {
			// Closes the stream even when a read throws.
			in.close();
		}
		return new String(data, "UTF-8");
	}

	/**
	 * Adds "http://" to a link that has no scheme.
	 */
	public static String checkValidLink(String url) {
		if (url != null && !url.contains("://")) {
			url = "http://" + url;
		}
		return url;
	}

	public static String capitalizeFirstLetter(String s) {
		if (s == null || s.length() == 0) {
			return s;
		}
		// "rotation" becomes "Rotation"; null and "" are returned as given.
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	public static boolean startBrowserActivity(Context context, String url) {
		return startIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static boolean launchPhoneIntent(Context context, String phone) {
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		return startIntent(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}

	private static boolean startIntent(Context context, Intent intent) {
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public static void closeKeyboard(View view, Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
