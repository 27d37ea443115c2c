package com.quanotra.SmartEco.Util;

import android.os.Handler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip archive into a directory on a worker thread and reports the outcome to a
 * listener.
 */
public class UnzipUtil {

	private static final String TAG = "UnzipUtil";
	private static final int BUFFER_SIZE = 16 * 1024;

	/**
	 * Told once per archive whether it was extracted.
	 */
	public interface IUnzipProgressListener {
		void onCompletion(File zipFile, File destDirectory);

		void onFailure(File zipFile, File destDirectory);
	}

	private final Handler mCallbackHandler;
	private final IUnzipProgressListener mListener;

	/**
	 * @param callbackHandler the handler the listener is called on, or null to call it on the
	 *        worker thread
	 * @param listener told the outcome, may be null
	 */
	public UnzipUtil(Handler callbackHandler, IUnzipProgressListener listener) {
		mCallbackHandler = callbackHandler;
		mListener = listener;
	}

	/**
	 * Starts extracting zipFile into destDirectory (created when missing) on a new thread.
	 * 
	 * @param deleteZipFile whether the archive is deleted once it has been extracted
	 */
	public void startUnzipFile(final File zipFile, final File destDirectory, final boolean deleteZipFile) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = unzip(zipFile, destDirectory);
				if (success && deleteZipFile && !zipFile.delete()) {
					Logger.w(TAG, "Could not delete " + zipFile);
				}
				report(success, zipFile, destDirectory);
			}
		}, "Unzip " + zipFile.getName()).start();
	}

	private void report(final boolean success, final File zipFile, final File destDirectory) {
		if (mListener == null) {
			return;
		}
		Runnable callback = new Runnable() {
			@Override
			public void run() {
				if (success) {
					mListener.onCompletion(zipFile, destDirectory);
				} else {
					mListener.onFailure(zipFile, destDirectory);
				}
			}
		};
		if (mCallbackHandler != null) {
			mCallbackHandler.post(callback);
		} else {
			callback.run();
		}
	}

	/**
	 * @return true when every entry was written below destDirectory
	 */
	static boolean unzip(File zipFile, File destDirectory) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			String destPath = destDirectory.getCanonicalPath() + File.separator;
			byte[] buffer = new byte[BUFFER_SIZE];
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(destDirectory, entry.getName());
				if (!target.getCanonicalPath().startsWith(destPath)) {
					Logger.e(TAG, "Zip entry outside the destination: " + entry.getName());
					return false;
				}
				if (entry.isDirectory()) {
					if (!target.isDirectory() && !target.mkdirs()) {
						throw new IOException("Could not create " + target);
					}
					continue;
				}
				File parent = target.getParentFile();
				if (!parent.isDirectory() && !parent.mkdirs()) {
					throw new IOException("Could not create " + parent);
				}
				InputStream in = zip.getInputStream(entry);
				try {
					OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
					try {
						int count;
						while ((count = in.read(buffer)) != -1) {
							out.write(buffer, 0, count);
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			}
			return true;
		} catch (IOException e) {
			Logger.e(TAG, "Could not unzip " + zipFile + " into " + destDirectory, e);
			return false;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					Logger.w(TAG, "Could not close " + zipFile, e);
				}
			}
		}
	}
}
