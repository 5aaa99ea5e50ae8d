package com.ixrilix.residency.sync;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes text files into the app's internal files directory (Context.getFilesDir()).
 */
public class AppInternalFileWriter {

	private Context mContext;

	public AppInternalFileWriter(Context context) {
		mContext = context;
	}

	/**
	 * Replaces the file's contents with the data, UTF-8 encoded.
	 */
	public void writeDataToFile(String fileName, String data) throws InternalFileWriterException {
		try {
			FileOutputStream out = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(data.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new InternalFileWriterException(e);
		}
	}

	public static class InternalFileWriterException extends Exception {

		public InternalFileWriterException(Throwable cause) {
			super(cause);
		}
	}
}
