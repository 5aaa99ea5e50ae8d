package com.ixlato.lib.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Picture helpers of the ixlato library, written here from the app's calls: a file for the
 * camera to write into, and a JPEG copy of a picture whose longest side is at most maxSize.
 */
public class DhImageUtils {

	private final Context mContext;
	private String mPhotoPath;

	public DhImageUtils(Context context) {
		mContext = context;
	}

	/**
	 * A new, empty, time-stamped JPEG file in the public pictures folder.
	 */
	public static File getFileName() throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return File.createTempFile("IMG_" + stamp + "_", ".jpg", dir);
	}

	public void setPhotoPath(String absolutePath) {
		mPhotoPath = absolutePath;
	}

	public File resizeAndSave(String path, int maxSize) throws IOException {
		if (path == null) {
			throw new FileNotFoundException("No picture path");
		}
		InputStream in = new FileInputStream(path);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		if (bitmap == null) {
			throw new FileNotFoundException("No picture at " + path);
		}
		return resizeAndSave(bitmap, maxSize);
	}

	public File resizeAndSave(Bitmap bm, int maxSize) throws IOException {
		float scale = Math.min(1f, (float) maxSize / Math.max(bm.getWidth(), bm.getHeight()));
		Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * scale),
				Math.round(bm.getHeight() * scale), true);
		File file = File.createTempFile("resized_", ".jpg", mContext.getCacheDir());
		OutputStream out = new FileOutputStream(file);
		try {
			scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} finally {
			out.close();
		}
		return file;
	}
}
