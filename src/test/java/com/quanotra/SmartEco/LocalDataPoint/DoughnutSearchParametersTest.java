package com.quanotra.SmartEco.LocalDataPoint;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The search area follows the speed: the slow ring up to the slow speed, the fast ring from the
 * fast speed, interpolated in between; a stationary vehicle searches the whole circle.
 */
public class DoughnutSearchParametersTest {

    // as LocalDataPointManagerFactory configures the search providers
    private final DoughnutSearchParameters mParameters = new DoughnutSearchParameters(0f, 1000f, 18.f, 6000.f,
            16000.f, 220.f, 30.f, 360.f, 11.34317f, 100.f, 1000.f, 27.96f, 0, 0, 0);

    @Test
    public void ringAndSectorFollowTheSpeed() {
        assertEquals(1000f, mParameters.getOuterRadius(5f), 1e-3);
        assertEquals(16000f, mParameters.getOuterRadius(40f), 1e-3);
        final float halfway = (11.34317f + 27.96f) / 2;
        assertEquals(3000f, mParameters.getInnerRadius(halfway), 1e-2);
        assertEquals(550f, mParameters.getResearchDistance(halfway), 1e-2);

        assertEquals(360f, mParameters.getSectorAngle(0f), 1e-3);
        assertEquals(30f, mParameters.getSectorAngle(30f), 1e-3);
    }
}
