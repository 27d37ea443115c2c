package com.quanotra.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/**
 * The geometry the app works out in Java: spherical distances (metres), the WKT of a route path
 * that is persisted for active guidance, the validity of an engine position and the UTC time of
 * day that GPS log replay reads from a UnixTime.
 */
@RunWith(RobolectricTestRunner.class)
// instrumented: the engine's native class setup (initIDs) becomes a no-op
@Config(instrumentedPackages = "com.quanotra.Common")
public class GeographicTest {

    @Test
    public void sphericalDistanceIsInMetresAndSymmetric() {
        GeographicCoord london = new GeographicCoord(51.5074, -0.1278);
        GeographicCoord paris = new GeographicCoord(48.8566, 2.3522);
        assertEquals(343_500, GeographicDistance.calculateSphericalDistance(london, paris), 1_000);
        assertEquals(GeographicDistance.calculateSphericalDistance(paris, london),
                GeographicDistance.calculateSphericalDistance(london, paris), 1e-6);
        // antipodes: the rounding guard keeps the result at half the circumference
        assertEquals(Math.PI * 6_371_000, GeographicDistance.calculateSphericalDistance(
                new GeographicCoord(0, 0), new GeographicCoord(0, 180)), 1);
    }

    @Test
    public void polylineIsWrittenAsWktWithLongitudeFirst() {
        GeographicPolyline line = new GeographicPolyline(Arrays.asList(
                new GeographicCoord(51.5, -0.12), new GeographicCoord(51.51, -0.13)));
        assertEquals("LINESTRING(-0.12000 51.50000, -0.13000 51.51000)", line.getWKTEncodedPolyline());
        line.release();
        assertEquals("LINESTRING EMPTY",
                new GeographicPolyline(Collections.<GeographicCoord>emptyList()).getWKTEncodedPolyline());
    }

    @Test
    public void movingPosIsValidOnlyWithACoordinateOnTheGlobe() {
        MovingPos pos = new MovingPos();
        assertFalse(pos.isValid());
        pos.mGeographicCoord = new GeographicCoord(-90, 180);
        assertTrue(pos.isValid());
        pos.mGeographicCoord = new GeographicCoord(10, 180.5);
        assertFalse(pos.isValid());
    }

    @Test
    public void unixTimeGivesTheUtcTimeOfDay() {
        UnixTime time = new UnixTime(0);
        // as GPS log replay does: the seconds of the day become milliseconds since the epoch
        time.set(time.getTimestamp() + (3600 + 2 * 60 + 3) * 1000L);
        UnixTime.DateTime dt = time.getDateTime();
        assertEquals(1, dt.mHour);
        assertEquals(2, dt.mMinute);
        assertEquals(3, dt.mSecond);
    }
}
