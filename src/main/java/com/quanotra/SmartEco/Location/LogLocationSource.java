package com.quanotra.SmartEco.Location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Plays a {@link LogSource} back as a location source: each fix is handed to the listener as a
 * LOG location, and the next one is read after the delay the log asks for.
 */
class LogLocationSource implements LocationSource {

	private final LogSource mLogSource;
	private HandlerThread mThread;
	private Handler mHandler;
	private Listener mListener;
	private boolean mPaused;

	private final Runnable mNextFix = new Runnable() {
		@Override
		public void run() {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			int delay = mLogSource.processMessage(location);
			Listener listener;
			synchronized (LogLocationSource.this) {
				if (mPaused || mHandler == null) {
					return;
				}
				listener = mListener;
				if (delay >= 0) {
					mHandler.postDelayed(this, delay);
				}
			}
			if (delay >= 0 && listener != null) {
				listener.onNewLocation(LocationSourceType.LOG, location);
			}
		}
	};

	LogLocationSource(LogSource logSource) {
		mLogSource = logSource;
	}

	@Override
	public synchronized void start(Listener listener, boolean startPaused) {
		if (mThread != null) {
			throw new IllegalStateException("Already started");
		}
		mListener = listener;
		mThread = new HandlerThread("LogLocationSource");
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
		mPaused = true;
		if (!startPaused) {
			resume();
		}
	}

	/**
	 * Stops the playback and lets go of the log; the source cannot be started again.
	 */
	@Override
	public void stop() {
		HandlerThread thread;
		synchronized (this) {
			if (mThread == null) {
				return;
			}
			mHandler.removeCallbacks(mNextFix);
			mHandler = null;
			mListener = null;
			thread = mThread;
			mThread = null;
		}
		thread.quit();
		if (thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		mLogSource.destroy();
	}

	@Override
	public synchronized void resume() {
		if (mThread == null) {
			throw new IllegalStateException("Cannot resume in stopped state");
		}
		if (mPaused) {
			mPaused = false;
			mHandler.post(mNextFix);
		}
	}

	@Override
	public synchronized void pause() {
		if (mThread == null) {
			throw new IllegalStateException("Cannot pause in stopped state");
		}
		mPaused = true;
		mHandler.removeCallbacks(mNextFix);
	}
}
