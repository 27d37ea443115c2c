/*
 * Records raw NMEA sentences from the platform location service to a text file, holding a partial
 * wake lock while recording. A single lazily created instance is shared. Starting stops any
 * current recording, opens the writer, takes the wake lock and registers the listener, and
 * stopping undoes these steps.
 */
package com.quanotra.SmartEco.Location;

import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.PowerManager;

import com.quanotra.SmartEco.Util.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GPSLogRecorder
{
	private static final String LOG_TAG = "GPSLogRecorder";

	private boolean mRequestedUpdates;
	private Writer mGPSLogWriter;
	private PowerManager.WakeLock mWakeLock = null;

	private static GPSLogRecorder mGPSLogRecorder;

	private GPSLogRecorder() {}

	public static GPSLogRecorder getGPSLogRecorder()
	{
		if (null == mGPSLogRecorder)
		{
			mGPSLogRecorder = new GPSLogRecorder();
		}
		return mGPSLogRecorder;
	}

	// Creates a timestamped log file under /sdcard/gps_logs and returns its name
	public synchronized String startLocationRecorder(Context context) throws IOException
	{
		Date now = new Date();

		// The name is "GPS-", then year, month, day, hour, minute and second joined by hyphens,
		// then ".log"; the US locale keeps the digits ASCII. Only this relative name is returned,
		// though the file is created at the absolute path.
		SimpleDateFormat df = new SimpleDateFormat("'GPS-'yyyy-MM-dd-HH-mm-ss'.log'", Locale.US);
		File cacheDir = new File("/sdcard/gps_logs");
		cacheDir.mkdirs();

		if (null == cacheDir)
		{
			// We have a problem
			throw new IOException("External cache dir is not available");
		}
		String relFileName = df.format(now);
		String fileName = cacheDir.getAbsolutePath() + File.separator + relFileName;

		startLocationRecorder(context, fileName);

		return relFileName;
	}

	public void startLocationRecorder(Context context, String fileName) throws IOException
	{
		// Stopping first closes any open writer and removes the listener, so a restart never
		// leaves two files open. A null fileName therefore only stops recording.
		stopLocationRecorder(context);

		if (null != fileName)
		{
			Logger.i(LOG_TAG, "Recording GPS to log file [" + fileName + "]");
			// FileWriter without append truncates any existing file of the same name.
			mGPSLogWriter = new BufferedWriter(new FileWriter(fileName));
			if (null == mWakeLock)
			{
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
			}
			// Wake locks are reference counted by default, so acquiring only when not held keeps
			// one acquire to match the single release in stopLocationRecorder.
			if (!mWakeLock.isHeld())
			{
				mWakeLock.acquire();
			}
			startUpdates(context);
		}
	}

	private void startUpdates(Context context)
	{
		if (!mRequestedUpdates)
		{
			Logger.i(LOG_TAG, "Requesting updates for recorder");
			// Register for updates
			LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (null != mNmeaListener)
			{
				// Removing before adding keeps the listener registered at most once.
				locMan.removeNmeaListener(mNmeaListener);
			}
			locMan.addNmeaListener(mNmeaListener);
			mRequestedUpdates = true;
		}
	}

	public synchronized boolean stopLocationRecorder(Context context)
	{
		// The wake lock is released even when no writer is open; the result is true only if a
		// writer was closed.
		if ((null != mWakeLock) && (mWakeLock.isHeld()))
		{
			mWakeLock.release();
		}

		boolean stopped = false;
		if (null != mGPSLogWriter)
		{
			Logger.i(LOG_TAG, "Stopping current recorder");
			stopUpdates(context);
			try
			{
				mGPSLogWriter.close();
			}
			catch (IOException e)
			{
				Logger.e(LOG_TAG, "Could not close writer", e);
			}
			// Now there's nothing to write to
			mGPSLogWriter = null;
			stopped = true;
		}
		return stopped;
	}

	private void stopUpdates(Context context)
	{
		if (mRequestedUpdates)
		{
			Logger.i(LOG_TAG, "Removing updates for recorder");
			LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			locMan.removeNmeaListener(mNmeaListener);
			mRequestedUpdates = false;
		}
	}

	private final GpsStatus.NmeaListener mNmeaListener = new GpsStatus.NmeaListener()
	{
		@Override
		public void onNmeaReceived(long timeStamp, String sentence)
		{

			if (null != mGPSLogWriter)
			{
				try
				{
					// Each sentence is written exactly as received, with no separator added, and
					// flushed at once so the file holds every sentence received so far.
					mGPSLogWriter.write(sentence);
					mGPSLogWriter.flush();
				}
				catch (IOException e)
				{
					Logger.e(LOG_TAG, "error writing to GPS log", e);
				}
			}
			else
			{
				Logger.e(LOG_TAG, "mGPSLogWriter == null");
			}
		}
	};
}
