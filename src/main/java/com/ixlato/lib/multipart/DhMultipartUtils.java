package com.ixlato.lib.multipart;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Upload helpers of the ixlato library, written here from the app's calls: a local path for a
 * picked content:// picture, and a blocking multipart upload of a file.
 */
public class DhMultipartUtils {

	public static final String TAG = "DhMultipartUtils";

	private final Context mContext;

	public DhMultipartUtils(Context context) {
		mContext = context;
	}

	/**
	 * Copies the content into the cache folder and returns the copy's path, or null.
	 */
	public String getPath(Uri contentUri) {
		try {
			InputStream in = mContext.getContentResolver().openInputStream(contentUri);
			File file = File.createTempFile("picked_", ".img", mContext.getCacheDir());
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "Could not read " + contentUri, e);
			return null;
		}
	}

	/**
	 * POSTs the file as the multipart part "file" with the Authorization header and returns the
	 * response body, or null on failure. Blocks: call it off the main thread.
	 */
	public String upload(String url, File file, String authToken) {
		try {
			return Ion.with(mContext).load("POST", url).addHeader("Authorization", authToken)
					.setMultipartFile("file", "image/jpeg", file).asString().get();
		} catch (Exception e) {
			Log.e(TAG, "Upload of " + file + " failed.", e);
			return null;
		}
	}
}
