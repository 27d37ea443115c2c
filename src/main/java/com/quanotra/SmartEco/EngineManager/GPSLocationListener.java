package com.quanotra.SmartEco.EngineManager;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.LocationData;
import com.quanotra.EML.LocationDataReceiver;
import com.quanotra.SmartEco.EngineManager.EngineService.LastGPSFixManager;
import com.quanotra.SmartEco.Location.LocationSourceType;
import com.quanotra.SmartEco.Location.WrappedLocationManager;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Feeds the locations of the {@link WrappedLocationManager} into the engine and remembers the most
 * recent one. Before the first fix the most recent position is the last GPS fix kept by the
 * LastGPSFixManager.
 */
public class GPSLocationListener implements WrappedLocationManager.LocationListener {

	private final LocationDataReceiver mReceiver;

	/**
	 * The most recent fix. A fix at exactly 0,0 counts as none.
	 */
	public final Location mMostRecentLocation = new Location(LocationManager.GPS_PROVIDER);

	public GPSLocationListener(LocationDataReceiver receiver, LastGPSFixManager lastGPSFixManager) {
		mReceiver = receiver;
		if (lastGPSFixManager != null) {
			mMostRecentLocation.setLatitude(lastGPSFixManager.getLatitude());
			mMostRecentLocation.setLongitude(lastGPSFixManager.getLongitude());
		}
	}

	@Override
	public void onLocationChanged(LocationSourceType sourceType, Location location) {
		LocationData data;
		synchronized (this) {
			mMostRecentLocation.set(location);
			data = toLocationData(mMostRecentLocation);
		}
		mReceiver.pushLocationData(data);
	}

	@Override
	public void onStatusChanged(LocationSourceType sourceType, int status, Bundle extras) {
	}

	private boolean hasFix() {
		return mMostRecentLocation.getLatitude() != 0.0 || mMostRecentLocation.getLongitude() != 0.0;
	}

	/**
	 * Hands the most recent fix to the engine again (after the listener was paused, or after
	 * mMostRecentLocation was seeded), if there is one.
	 */
	public void repushMostRecentData() {
		LocationData data;
		synchronized (this) {
			if (!hasFix()) {
				return;
			}
			if (mMostRecentLocation.getTime() == 0) {
				mMostRecentLocation.setTime(System.currentTimeMillis());
			}
			data = toLocationData(mMostRecentLocation);
		}
		mReceiver.pushLocationData(data);
	}

	/**
	 * @return the most recent position, or null when there has been none
	 */
	public synchronized GeographicCoord getMostRecentPosition() {
		return hasFix() ? new GeographicCoord(mMostRecentLocation.getLatitude(), mMostRecentLocation.getLongitude()) : null;
	}

	/**
	 * @return the most recent heading in degrees
	 */
	public synchronized float getMostRecentHeading() {
		return mMostRecentLocation.getBearing();
	}

	/**
	 * @return the most recent altitude in metres
	 */
	public synchronized float getMostRecentAltitude() {
		return (float) mMostRecentLocation.getAltitude();
	}
	/**
	 * Copies a platform fix (with the NMEA extras "satellites", "FixQuality" and "HDOP" the
	 * location sources add) into the engine's form.
	 */
	static LocationData toLocationData(Location location) {
		LocationData data = new LocationData();
		Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		time.setTimeInMillis(location.getTime());
		data.year = time.get(Calendar.YEAR);
		data.month = time.get(Calendar.MONTH) + 1;
		data.day = time.get(Calendar.DAY_OF_MONTH);
		data.UTCTimeStamp = time.get(Calendar.HOUR_OF_DAY) * 3600L + time.get(Calendar.MINUTE) * 60L
				+ time.get(Calendar.SECOND);
		data.lat = location.getLatitude();
		data.lon = location.getLongitude();
		data.altitude = location.getAltitude();
		data.speed = location.getSpeed();
		data.heading = location.getBearing();
		data.horizontalAccuracy = location.getAccuracy();
		Bundle extras = location.getExtras();
		if (extras != null) {
			data.HDOP = extras.getFloat("HDOP", 0.0f);
			data.numSatellitesUsed = extras.getInt("satellites", 0);
			data.fixQuality = extras.getInt("FixQuality", 0);
		}
		data.isActive = true;
		return data;
	}
}
