/*
 * Converts a platform Location with extras into the engine's LocationData through the static
 * toLocationData. The test checks each copied field: the calendar date and time of day in UTC,
 * position and heading, and the satellite count, fix quality and HDOP taken from the extras
 * bundle.
 */
package com.quanotra.SmartEco.EngineManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Bundle;

import com.quanotra.EML.LocationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A platform fix becomes the engine's location data (UTC date and time of day, NMEA extras).
 */
@RunWith(RobolectricTestRunner.class)
// instrumented: the engine's native methods become no-ops
@Config(instrumentedPackages = { "com.quanotra.Common", "com.quanotra.EML" })
public class GPSLocationListenerTest {

	@Test
	public void fixBecomesEngineLocationData() {
		Location fix = new Location("gps");
		fix.setTime(1700000000000L); // 2023-11-14 22:13:20 UTC
		fix.setLatitude(47.6);
		fix.setLongitude(-122.3);
		fix.setBearing(270);
		Bundle extras = new Bundle();
		// These extras keys are the ones whose values must reappear in numSatellitesUsed,
		// fixQuality and HDOP.
		extras.putInt("satellites", 9);
		extras.putInt("FixQuality", 2);
		extras.putFloat("HDOP", 0.8f);
		fix.setExtras(extras);

		LocationData data = GPSLocationListener.toLocationData(fix);
		assertEquals(2023, data.year);
		// The month is expected as 11 for November, so it counts from 1, unlike the zero-based
		// Calendar month.
		assertEquals(11, data.month);
		assertEquals(14, data.day);
		// The timestamp is seconds since UTC midnight: 22 * 3600 + 13 * 60 + 20 = 80000.
		assertEquals(22 * 3600 + 13 * 60 + 20, data.UTCTimeStamp);
		assertEquals(-122.3, data.lon, 0);
		assertEquals(270, data.heading, 0);
		assertEquals(9, data.numSatellitesUsed);
		assertEquals(2, data.fixQuality);
		assertEquals(0.8f, data.HDOP, 0);
		assertTrue(data.isActive);
	}
}
