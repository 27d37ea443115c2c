/*
 * Sets the system time zone through AlarmManager, either manually or from the device position. A
 * singleton keeps the AlarmManager; startLocationBasedTimeZone replaces any running
 * LocationBasedUpdater, which listens for location updates on the given Looper, passes each usable
 * position to the TimeZoneProvider and turns the returned hour offset and DST state into a zone
 * id. Each successful lookup also schedules a repeat after 15 minutes on the same Handler, so a
 * stationary device is re-evaluated. The manual setters stop location updates first so their
 * choice is not overwritten.
 */
package com.quanotra.SmartEco.Util;

import android.app.AlarmManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.TimeZoneProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Location.LocationSourceType;
import com.quanotra.SmartEco.Location.WrappedLocationManager;
import com.quanotra.mutable.MutableBoolean;
import com.quanotra.mutable.MutableFloat;
import com.quanotra.mutable.MutableInteger;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneUtil {
	
	private static final String LOG_TAG = TimeZoneUtil.class.getSimpleName();
	
	/** Milliseconds per hour. */
	private static final int ONE_HOUR_MS = (60 * 60 * 1000);
	
	/** Milliseconds per minute. */
	private static final int ONE_MINUTE_MS = (60 * 1000);
	
	/**
	 * Minimum time and distance between updates requested from WrappedLocationManager.
	 */
	private static final int MIN_LOCATION_UPDATE_MILLISECONDS = 30000;// 30 seconds
	private static final int MIN_LOCATION_UPDATE_METRES = 50; 

	/** Interval for re-evaluating the time zone when no location update arrives. */
	private static final int STATIONARY_UPDATE_INTERVAL_MILLIS = 15 * ONE_MINUTE_MS;// 15 minutes
	
	private final AlarmManager mAlarmManager;
	private Location mLastGoodLocation = null;
	private LocationBasedUpdater mLocationBasedUpdater;
	
	private static TimeZoneUtil smInstance = null;
	
	private TimeZoneUtil(AlarmManager alarmManager) {
        mAlarmManager = alarmManager;
    }
	
	/**
	 * The AlarmManager from the first call is kept; arguments to later calls are ignored.
	 */
	public static synchronized TimeZoneUtil getInstance( AlarmManager alarmManager)
	{
		if( smInstance == null ) {
			smInstance = new TimeZoneUtil(alarmManager);
		}
		return smInstance;
	}
	
	public static TimeZone getCurrentTimeZone() {
		return TimeZone.getDefault();
	}
	
	/**
     * This will set the time zone based on the location with the specified Looper.
     * 
     * @param timeZoneProvider The time zone provider to hand lat/lon off to.
     */
	public void startLocationBasedTimeZone(Looper looper, TimeZoneProvider timeZoneProvider) {
		if (looper == null)
			throw new IllegalArgumentException("looper cannot be null for location based updates");
		if (timeZoneProvider == null)
			throw new IllegalArgumentException("timeZoneProvider cannot be null for location based updates");
		
		// Stopping first keeps a single listener registered; start on a reused updater would
		// throw.
		stopLocationBasedTimeZone();
		
		mLocationBasedUpdater = new LocationBasedUpdater(timeZoneProvider);
		mLocationBasedUpdater.start(looper);
	}
	
	/**
     * This will stop setting the time zone based on the location.
     * Note that the time zone will still be the last one set.
     */
	public void stopLocationBasedTimeZone() {
		if (mLocationBasedUpdater != null) {
			mLocationBasedUpdater.stop();
			mLocationBasedUpdater = null;
		}
	}
	
	private class LocationBasedUpdater {
		
		LocationBasedUpdater(TimeZoneProvider timeZoneProvider) {
			mTimeZoneProvider = timeZoneProvider;
		}
		
		void start(Looper looper) {
			if (mLocationListener != null)
				throw new IllegalStateException("already started");
			
			// The handler exists before the listener is registered, so callbacks on the looper
			// find it set.
			mDelayedUpdatesHandler = new Handler(looper);
			
	        mLocationListener = new WrappedLocationManager.LocationListener() {
				@Override
				public void onLocationChanged(LocationSourceType sourceType, Location location) {
					// Shares the lock with stop's block, so a callback arriving after stop sees a
					// null handler and does nothing.
					synchronized (LocationBasedUpdater.this) {
						if (mDelayedUpdatesHandler != null) {
							updateTimeZone(location);
						}
					}
				}

				@Override
				public void onStatusChanged(LocationSourceType sourceType, int status, Bundle extras) {
				}
	        };
	        
	        final boolean useBestProvider = true;
	        WrappedLocationManager.getSharedInstance().requestLocationUpdates(
	        		MIN_LOCATION_UPDATE_MILLISECONDS, MIN_LOCATION_UPDATE_METRES,
	        		mLocationListener, useBestProvider, looper);
		}
		
		void stop() {
			if (mLocationListener == null)
				throw new IllegalStateException("not started");
			
			WrappedLocationManager.getSharedInstance().removeUpdates(mLocationListener);
			mLocationListener = null;
			// The handler is cleared under the lock after the listener is removed, so a location
			// callback or delayed run already dispatched sees null and skips the update.
			synchronized(this) {
				mDelayedUpdatesHandler.removeCallbacksAndMessages(null);
				mDelayedUpdatesHandler = null;
			}
		}
		
		private void updateTimeZone(Location location) {
			
			// A fix at exactly 0,0 is treated as no fix: the previous good location is reused, and
			// nothing happens until one exists.
			if(location.getLatitude() != 0.0 || location.getLongitude() != 0.0) {
				mLastGoodLocation = location;
			}
			
			if (mLastGoodLocation != null) {
				final GeographicCoord pos;
				pos = new GeographicCoord(mLastGoodLocation.getLatitude(),
											mLastGoodLocation.getLongitude());
				mTimeZoneProvider.setPosition(pos);

				final MutableFloat offset_mf = new MutableFloat();
				if (mTimeZoneProvider.getTimeZoneOffset(offset_mf)) {
					final float newTimeZone = offset_mf.mValue;
					
					final MutableBoolean dstActive_mb = new MutableBoolean();
					final MutableInteger dstAdjustment_mi = new MutableInteger();
					// On failure this only logs and carries on with whatever the mutable holders
					// contain.
					if (!mTimeZoneProvider.getDayLightSaving(dstActive_mb, dstAdjustment_mi)) {
						Logger.e(LOG_TAG, "Failed to get daylight savings adjustment (lat="
								+ mLastGoodLocation.getLatitude() + "/lon=" + mLastGoodLocation.getLongitude() + ")");
					}
					final boolean isDstActive = dstActive_mb.mValue;
					// The adjustment arrives in minutes; for example 60 becomes 3,600,000 ms, the
					// unit TimeZone.getDSTSavings uses.
					final int dstAdjustmentMilliseconds = dstAdjustment_mi.mValue * ONE_MINUTE_MS;
					setSystemTimeZone(newTimeZone, isDstActive, dstAdjustmentMilliseconds);
					
					// Removing all pending work first leaves at most one scheduled re-evaluation;
					// a new location fix resets the 15 minute wait.
					mDelayedUpdatesHandler.removeCallbacksAndMessages(null);
					mDelayedUpdatesHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							synchronized (LocationBasedUpdater.this) {
								if (mDelayedUpdatesHandler != null) {
									// Re-runs with the stored location, which schedules the next
									// run, so this repeats every 15 minutes without new fixes.
									updateTimeZone(mLastGoodLocation);
								}
							}
						}
					}, STATIONARY_UPDATE_INTERVAL_MILLIS);
				} else {
					Logger.e(LOG_TAG, "Failed to get time zone ("
							+ "lat=" + mLastGoodLocation.getLatitude() + "/lon=" + mLastGoodLocation.getLongitude() + ")");
				}
			}
		}
		
		private final TimeZoneProvider mTimeZoneProvider;
		private WrappedLocationManager.LocationListener mLocationListener;
		private Handler mDelayedUpdatesHandler;
	}
	
    /**
     * Among Java zone ids with this raw offset in ms, a zone whose current DST state and DST
     * savings both match wins, a later match replacing an earlier one and an Etc/GMT match ending
     * the search. Without such a match and with dstActive false, the first zone not now in DST is
     * taken. Returns null when nothing fits.
     */
    private String getTimeZoneForOffset(int offset, boolean dstActive, int dstAdjustmentMs) {
        
        String selectedID = null;
        
        String[] timezoneIds = TimeZone.getAvailableIDs(offset);
        if (timezoneIds.length > 0) {
            final Date now = new Date();
            for (final String tzId: timezoneIds) {
            	TimeZone tz = TimeZone.getTimeZone(tzId);
            	if ((dstActive == tz.inDaylightTime(now)) && (dstAdjustmentMs == tz.getDSTSavings())) { 
            		selectedID = tzId;
            		if (tzId.startsWith("Etc/GMT")) {
            			break;
                	}
            	}
            	else if (!dstActive && !tz.inDaylightTime(now)) {
            		if (selectedID == null) {
            			selectedID = tzId;
            		}
            	}
            }
        }
        
        if (selectedID == null) {
        	Logger.e(LOG_TAG, "Could not find a timezone for offset " + offset + " dst=" + dstActive + " and dstAdjustment " + dstAdjustmentMs);
        }
        return selectedID;
    }    
    
    private String setSystemTimeZone(float timeZoneOffset, boolean dstActive, int dstAdjustmentMs) 
    {
    	Logger.i(LOG_TAG, "setSystemTimeZone is called. Offset = " + timeZoneOffset + "; dstActive = " + dstActive + "; dstAdjustment =" + dstAdjustmentMs);
        
        // Hours to milliseconds with truncation, e.g. 5.5 gives 19,800,000.
        final int milliseconds = (int) (1000 * 60 * 60 * timeZoneOffset);

        String selectedID = getTimeZoneForOffset(milliseconds, dstActive, dstAdjustmentMs);
        if (selectedID == null) { // try without the DST setting
        	Logger.e(LOG_TAG, "getTimeZoneForOffset failed!");
        	// Retries with DST folded into the raw offset: 1 h plus a 1 h adjustment searches
        	// zones with raw offset 2 h and no DST.
        	if (dstActive)
        		selectedID = getTimeZoneForOffset(milliseconds + dstAdjustmentMs, false, 0);
        	if (selectedID == null) {
	        	// Last resort custom id; e.g. -3.5 h with no adjustment is -12,600,000 ms, giving
	        	// hours 3, minutes 30 and "GMT-03:30".
	        	int thisOffset = milliseconds + dstAdjustmentMs;
	        	final int hours = Math.abs(thisOffset / ONE_HOUR_MS);
	        	final int mins = Math.abs(thisOffset % ONE_HOUR_MS / ONE_MINUTE_MS);
	        	selectedID = String.format(Locale.US, "GMT%c%02d:%02d", thisOffset >= 0 ? '+' : '-', hours, mins);
        	}
        }
        
        setSystemTimeZone(selectedID);
        
        final Engine engine = EngineManager.getEngineManager().getEngine();
        // Reached on the location path and on setManualTimeZone(float), but not from
        // setManualTimeZone(TimeZone).
        engine.updateLocalTimeOffset();
        
        return selectedID;
    }
    
    private void setSystemTimeZone(String timeZoneId) {
    	Logger.i(LOG_TAG, "Setting time zone to " + timeZoneId);
        mAlarmManager.setTimeZone(timeZoneId);
    }
    
    
    /** Set a manual time zone.  This cancels the effect of any location based updates. */
    public void setManualTimeZone(TimeZone timeZone) {
    	// Stops updates first so a later location fix cannot replace the chosen zone.
    	stopLocationBasedTimeZone();
    	setSystemTimeZone(timeZone.getID());
    }
    

    /**
     * Sets the time zone based on the given offset.  Multiple time zones are
     * considered and the best one selected.
     *
     * @param timeZoneOffset The time zone offset in hours.
     */
    public String setManualTimeZone(float timeZoneOffset) 
    {
    	stopLocationBasedTimeZone();
    	// The offset is treated as standard time with no DST, so zones currently in DST are not
    	// exact matches.
    	return setSystemTimeZone(timeZoneOffset, false, 0);
    }
}
