package com.quanotra.SmartEco.Location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quanotra.SmartEco.EngineManager.EngineService.LastGPSFixManager;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The one place the program gets locations from. It stands in front of the current location
 * source, the device's GPS or a recorded log played back, and hands each fix to the registered
 * listeners on their loopers, as often as each asked for. The last GPS fix is kept through the
 * LastGPSFixManager for the next start.
 */
public final class WrappedLocationManager {

	private static final String LOG_TAG = "WrappedLocationManager";

	/**
	 * Receives the locations of the current source.
	 */
	public interface LocationListener {
		void onLocationChanged(LocationSourceType sourceType, Location location);

		/**
		 * @param status LocationProvider.AVAILABLE, TEMPORARILY_UNAVAILABLE (paused) or
		 *        OUT_OF_SERVICE (stopped)
		 */
		void onStatusChanged(LocationSourceType sourceType, int status, Bundle extras);
	}

	private static final WrappedLocationManager sSharedInstance = new WrappedLocationManager();

	private LocationManager mLocationManager;
	private LastGPSFixManager mLastGPSFixManager;
	private LocationSource mSource;
	private LocationSourceType mSourceType;
	private boolean mPaused;
	private final Map<LocationListener, Registration> mRegistrations = new HashMap<LocationListener, Registration>();

	/**
	 * One listener, with its looper and how often it wants fixes.
	 */
	private static final class Registration {
		final LocationListener mListener;
		final Handler mHandler;
		final long mMinTimeMs;
		final float mMinDistanceM;
		Location mLastDelivered;

		Registration(LocationListener listener, Looper looper, long minTimeMs, float minDistanceM) {
			mListener = listener;
			mHandler = new Handler(looper);
			mMinTimeMs = minTimeMs;
			mMinDistanceM = minDistanceM;
		}

		/**
		 * @return whether the fix is far enough in time and space from the last one delivered
		 */
		boolean wants(Location location) {
			if (mLastDelivered == null) {
				return true;
			}
			return location.getTime() - mLastDelivered.getTime() >= mMinTimeMs
					&& location.distanceTo(mLastDelivered) >= mMinDistanceM;
		}
	}

	private final LocationSource.Listener mSourceListener = new LocationSource.Listener() {
		@Override
		public void onNewLocation(final LocationSourceType sourceType, Location location) {
			final Location fix = new Location(location);
			List<Registration> registrations;
			synchronized (WrappedLocationManager.this) {
				if (sourceType == LocationSourceType.GPS && mLastGPSFixManager != null) {
					mLastGPSFixManager.setCoordinates(fix.getLatitude(), fix.getLongitude());
				}
				registrations = new ArrayList<Registration>();
				for (Registration registration : mRegistrations.values()) {
					if (registration.wants(fix)) {
						registration.mLastDelivered = fix;
						registrations.add(registration);
					}
				}
			}
			for (final Registration registration : registrations) {
				registration.mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (isRegistered(registration)) {
							registration.mListener.onLocationChanged(sourceType, fix);
						}
					}
				});
			}
		}

		@Override
		public void onNewNMEA(long timestamp, String nmea) {
			// The sentences are recorded by GPSLogRecorder; listeners get the parsed fixes.
		}
	};

	private WrappedLocationManager() {
	}

	public static WrappedLocationManager getSharedInstance() {
		return sSharedInstance;
	}

	private synchronized boolean isRegistered(Registration registration) {
		return mRegistrations.get(registration.mListener) == registration;
	}

	/**
	 * Connects to the platform's location service.
	 * 
	 * @param lastGPSFixManager keeps the last GPS fix
	 */
	public synchronized void connectToService(Context context, LastGPSFixManager lastGPSFixManager) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mLastGPSFixManager = lastGPSFixManager;
	}

	/**
	 * Stops the current source and lets go of the platform's location service.
	 */
	public synchronized void disconnectFromService(Context context) {
		stopSource();
		mLocationManager = null;
		mLastGPSFixManager = null;
	}

	/**
	 * Makes the device's GPS the source.
	 */
	public synchronized void useGPSLocation() {
		if (mLocationManager == null) {
			Logger.e(LOG_TAG, "useGPSLocation: not connected to the location service");
			return;
		}
		List<String> providers = new ArrayList<String>();
		providers.add(LocationManager.GPS_PROVIDER);
		LocationSource source;
		try {
			source = new LocationProviderLocationSource(mLocationManager, providers);
		} catch (IllegalArgumentException e) {
			Logger.e(LOG_TAG, "No GPS on this device", e);
			return;
		}
		setSource(source, LocationSourceType.GPS);
	}

	/**
	 * Makes the recorded log in the file the source, played back from its start.
	 */
	public synchronized void playBackLog(String logFile) {
		ILocationSourceCreator creator = new GPSLogLocationSourceCreator(logFile);
		setSource(creator.create(), creator.getType());
	}

	private void setSource(LocationSource source, LocationSourceType type) {
		stopSource();
		mSource = source;
		mSourceType = type;
		mSource.start(mSourceListener, mPaused || mRegistrations.isEmpty());
		if (!mPaused && !mRegistrations.isEmpty()) {
			notifyStatus(LocationProvider.AVAILABLE);
		}
	}

	private void stopSource() {
		if (mSource != null) {
			// Stopped on its own thread: a playback thread being joined may be waiting for this lock.
			final LocationSource source = mSource;
			new Thread(new Runnable() {
				@Override
				public void run() {
					source.stop();
				}
			}, "StopLocationSource").start();
			notifyStatus(LocationProvider.OUT_OF_SERVICE);
			mSource = null;
			mSourceType = null;
		}
	}

	/**
	 * Registers the listener (again, with the new values, when it is registered already).
	 * 
	 * @param useBestProvider when no source is set yet, make the best one (the GPS) the source
	 * @param looper the looper the listener is called on
	 */
	public synchronized void requestLocationUpdates(long minTimeMs, float minDistanceM, LocationListener listener,
			boolean useBestProvider, Looper looper) {
		mRegistrations.put(listener, new Registration(listener, looper, minTimeMs, minDistanceM));
		if (mSource == null && useBestProvider) {
			useGPSLocation();
		} else if (mSource != null && !mPaused && mRegistrations.size() == 1) {
			mSource.resume();
			notifyStatus(LocationProvider.AVAILABLE);
		}
	}

	/**
	 * Unregisters the listener; the source is paused when no listener is left.
	 */
	public synchronized void removeUpdates(LocationListener listener) {
		mRegistrations.remove(listener);
		if (mRegistrations.isEmpty() && mSource != null && !mPaused) {
			mSource.pause();
		}
	}

	/**
	 * Pauses the source until resume().
	 */
	public synchronized void pause() {
		if (!mPaused) {
			mPaused = true;
			if (mSource != null) {
				mSource.pause();
				notifyStatus(LocationProvider.TEMPORARILY_UNAVAILABLE);
			}
		}
	}

	public synchronized void resume() {
		if (mPaused) {
			mPaused = false;
			if (mSource != null && !mRegistrations.isEmpty()) {
				mSource.resume();
				notifyStatus(LocationProvider.AVAILABLE);
			}
		}
	}

	private void notifyStatus(final int status) {
		final LocationSourceType sourceType = mSourceType;
		for (final Registration registration : mRegistrations.values()) {
			registration.mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isRegistered(registration)) {
						registration.mListener.onStatusChanged(sourceType, status, null);
					}
				}
			});
		}
	}
}
