package com.quanotra.SmartEco.Location;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.quanotra.Common.UnixTime;
import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationData;
import com.quanotra.EML.LocationDataSource;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.TrafficUpdateData;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.Util.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Replays a recorded location log as if it came from a live receiver. processMessage fills in the
 * next fix and returns the delay in ms before the next call, or -1.
 */
class GPSLogLogSource implements LogSource
{
	private static String TAG = GPSLogLogSource.class.getSimpleName();

	// Log controls
	private static final int TIME_SPEED = 1000;
	/**
	 * With 0, fastForward does nothing. A positive value skips that many seconds of log from the
	 * first event.
	 */
	private static final int START_OFFSET = 0;
	private static final int LAST_OFFSET = -1;
	private static final int RESTART_TIME = 5;
	/**
	 * When this debug property is set, fixes carry the log's own time and delays are scaled by the
	 * simulation speed. Otherwise fixes are stamped with the current time.
	 */
	private final boolean CHANGE_TIME = EngineServiceParameters.getInstance().checkBoolDebugProperty("SetTimeFromGPSLog", false);
	private final TimeStampedLocationData mNextGPSLogEvent = new TimeStampedLocationData();
	private LocationData m_locDataUpd = new LocationData();
	private TrafficUpdateData m_trafficDataUpd = new TrafficUpdateData();

	private final long mMilisSinceEpocToLoop;
	private final LocationProvider mLocationProvider;
	private final LocationDataSource mDataSource;


	public GPSLogLogSource(String logFileName)
	{
		Engine engine = EngineManager.getEngineManager().getEngine();
		if (null != engine)
		{
			mLocationProvider = engine.getLocationProvider();
			if (null == mLocationProvider)
			{
				Log.e(TAG, "Unable to get location provider when creating gps log replay");
			}
		}
		else
		{
			mLocationProvider = null;
			Log.e(TAG, "Unable to get engine for location provider when creating gps log replay");
		}

		mDataSource = new LocationDataSource(logFileName);
		if (mDataSource.isValid())
		{
			// Loads the first event, so fastForward has a start timestamp to measure from.
			updateNextGPSLogEvent(false);
			// no loop truncation
			if (null != mLocationProvider)
			{
				// Tells the provider the next fix may jump away from the last known position.
				mLocationProvider.setLocationJumpExpected();
			}
			fastForward(START_OFFSET);
			// Long.MAX_VALUE in both branches means the stop-time check never fires. Playback only
			// loops when the log runs out.
			mMilisSinceEpocToLoop = Long.MAX_VALUE;		// Do not stop
		}
		else
		{
			mMilisSinceEpocToLoop = Long.MAX_VALUE;
			Logger.e("MOCK_GPS","GPS replay file [" + logFileName + "] is not a valid location data source.");
		}
	}

	@Override
	public void destroy()
	{
		mDataSource.release();
		Engine engine = EngineManager.getEngineManager().getEngine();
		if (null != engine && null != engine.getLocationProvider())
		{
			engine.getLocationProvider().setLocationJumpExpected();
		}
	}

	// Returns true only when playback was restarted from the beginning of the log
	private boolean updateNextGPSLogEvent(boolean bAutoFastForward)
	{
		boolean success = false;

		// Make sure we have the next event
		boolean getNext = false;
		// At the end of the log, or on a read failure, playback rewinds.
		if (!mDataSource.getNextUpdate(m_locDataUpd, m_trafficDataUpd))
		{
			getNext = true;
		}
		else
		{
			// valid
			mNextGPSLogEvent.setLocData(m_locDataUpd);

			if (bAutoFastForward && mMilisSinceEpocToLoop < mNextGPSLogEvent.mTimeStamp )
			{
				// We have reached the timestamp we want to stop the log at.
				// Log has been playing for mMilisSinceEpocToLoop and we want to stop at this time
				getNext = true;
			}
		}

		if (getNext)
		{
			// Loop back to the beginning and try again
			if(!mDataSource.getSeekedUpdate(0f, m_locDataUpd, m_trafficDataUpd))
			{
				// Couldn't seek
				success = false;
				// If the rewind fails, the event becomes invalid and processMessage returns -1.
				mNextGPSLogEvent.setLocData(null);
			}
			else
			{
				// valid
				mNextGPSLogEvent.setLocData(m_locDataUpd);
				success = true;
				getNext = true;
			}
		}

		// getNext stays true even when the seek failed. In that case fastForward returns at once
		// because the event is invalid.
		if (bAutoFastForward && getNext)
		{
			fastForward(START_OFFSET);
		}

		return success;
	}

	private void fastForward(int startOffsetInSeconds)
	{
		// The offset is in seconds. Events are skipped until one lies offset*1000 ms after the
		// first, the log wraps, or an event is invalid. For example, an offset of 30 skips to the
		// first event at least 30000 ms in.
		if (startOffsetInSeconds > 0 && mNextGPSLogEvent.isValid())
		{
			final long recordingStartTime = mNextGPSLogEvent.mTimeStamp;

			// Advance past any stuff we don't care about
			while (!updateNextGPSLogEvent(false) && mNextGPSLogEvent.isValid() && ((mNextGPSLogEvent.mTimeStamp - recordingStartTime) < startOffsetInSeconds*1000))
			{
				// empty statement.
			}
		}
	}

	/**
	 * static methods
     */
	private static long calcMillisSinceEpoc(LocationData locData)
	{
		if (locData == null)
		{
			// -1 marks a missing event time.
			return -1;
		}
		Calendar calendar = new GregorianCalendar(locData.year, locData.month, locData.day, 0, 0, 0);
		// The zone is set before getTimeInMillis, so the date fields are read as midnight UTC.
		// UTCTimeStamp is seconds into the day, so 3600 gives midnight + 3600000 ms.
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		long timeInMillis = calendar.getTimeInMillis();

		return timeInMillis + locData.UTCTimeStamp * 1000;
	}

	private void populateLocationWithLocationData(Location loc, TimeStampedLocationData locData)
	{
		loc.setLatitude(locData.mLocData.lat);
		loc.setLongitude(locData.mLocData.lon);
		loc.setSpeed((float)locData.mLocData.speed);
		loc.setAltitude(locData.mLocData.altitude);
		loc.setBearing((float)locData.mLocData.heading);
		loc.setAccuracy(locData.mLocData.horizontalAccuracy);
		if (CHANGE_TIME)
		{
			loc.setTime(locData.mTimeStamp);
		}
		else
		{
			loc.setTime((new Date()).getTime());
		}

		// Set the extras
		Bundle extra = new Bundle();
		extra.putFloat("HDOP", locData.mLocData.HDOP);
		extra.putInt("satellites", locData.mLocData.numSatellitesUsed);
		extra.putInt("FixQuality", locData.mLocData.fixQuality);
		loc.setExtras(extra);
	}

	/**
	 * Instance methods
     */
	@Override
	public int processMessage(Location newLocation)
	{
		int delay = -1;
		boolean restartLog = false;

		if (mDataSource.isValid())
		{
			// Assume we have to fake a time not time loop event, reset is only triggered if we do
			delay = 5000;
			restartLog = updateNextGPSLogEvent(true);
			if (restartLog)
			{
				// need to adjust for jump (which may be an increase or decrease in time)
				TimeHelper.reset();
			}
			else
			{
				// Check we have received a next event
				if(!mNextGPSLogEvent.isValid())
				{
					return -1;
				}
				else
				{
					// new event
					if (mNextGPSLogEvent.mLocData.isActive)
					{
						// calculate when next event is overall and display immediately
						delay = TimeHelper.getDelay(mNextGPSLogEvent.mTimeStamp, mNextGPSLogEvent.mLocData.UTCTimeStamp);
					}
					else
					{
						// calculate when next event is (local only).
						delay = TimeHelper.getDelay(mNextGPSLogEvent.mLocData.UTCTimeStamp);
					}
				}
			}

			populateLocationWithLocationData(newLocation, mNextGPSLogEvent);

			if (null != mLocationProvider)
			{
				if (CHANGE_TIME)
				{
					// The int multiply drops any fraction of the scaled delay.
					delay *= mLocationProvider.getSimulationSpeedFactor();
				}
			}

			// Should we force restart?
			if (delay <= 500 || 5000 < delay)
			{
				TimeHelper.reset();
				delay = 5000;
			}
		}

		return delay;
	}

	private static class TimeHelper
	{
		private static UnixTime mLastLogTime = new UnixTime(0);
		private static boolean mLogTimeValid = false;

		// For time events
		public static int getDelay(long newDaySeconds)
		{
			// With no previous time (timestamp 0), the first call returns 1000.
			int delay = 1000;
			int lastDaySeconds = 0;
			if (mLastLogTime.getTimestamp()!=0)
			{
				// Get the time of day stored
				UnixTime.DateTime dt = mLastLogTime.getDateTime();
				lastDaySeconds = dt.mHour*60*60 + dt.mMinute*60 + dt.mSecond;

				// Check for wrap past midnight, only works for one day wraps
				if (lastDaySeconds > newDaySeconds)
				{
					newDaySeconds += 24*60*60;
				}

				delay = (int)(newDaySeconds - lastDaySeconds) * 1000;
			}

			if (delay < 0)
			{
				Log.e(TAG, "Invalid delay " + delay + " for newDaySeconds " + newDaySeconds);
			}

			// Adjust to an ever increasing log update
			mLastLogTime.set(mLastLogTime.getTimestamp() + (newDaySeconds - lastDaySeconds)*1000);

			return delay;
		}

		public static int getDelay(long timeStamp, long newDaySeconds)
		{
			int delay;

			if (mLogTimeValid)
			{
				long diff = timeStamp - mLastLogTime.getTimestamp();
				// Truncates to whole seconds, so a diff of 2500 gives 2000.
				delay = ((int)diff / 1000) * 1000;
			}
			else
			{
				// We have no reference, last log time is a different source and not valid (perhaps first time called)
				delay = getDelay(newDaySeconds);
				// Later calls measure from the previous full timestamp until reset() is called.
				mLogTimeValid = true;
			}

			if (delay < 0)
			{
				Log.e(TAG, "Invalid delay " + delay + " for timestamp " + timeStamp);
			}

			// Keep our timestamp
			mLastLogTime.set(timeStamp);
			return delay;
		}

		public static void reset()
		{
			mLastLogTime.set(0);
			mLogTimeValid = false;
		}
	}

	/**
	 * mTimeStamp is derived from mLocData. Set both through setLocData so they stay in step.
	 */
	private static class TimeStampedLocationData
	{
		LocationData mLocData;
		long mTimeStamp;

		boolean isValid()
		{
			return mLocData != null;
		}

		void setLocData(LocationData locData)
		{
			mLocData = locData;
			mTimeStamp = calcMillisSinceEpoc(locData);
		}
	}
}
