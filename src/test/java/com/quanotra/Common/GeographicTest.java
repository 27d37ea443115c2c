package com.quanotra.Common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/**
 * The geometry the app works out in Java: spherical distances (metres) and the WKT of a route path
 * that is persisted for active guidance.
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
}
