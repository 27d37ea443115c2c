package com.quanotra.EML.Outdoor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's trip computer behind TripComputerManager (libEML, not in this
 * repository), where the dashboard reads it: the cumulative dirt miles and trails are what the app
 * last set (the sync sets them from the LiveDb server), none after a reset.
 */
@Implements(TripComputerManager.class)
public class ShadowTripComputerManager {
    private double mDirtMiles;
    private int mTrails;

    @Implementation
    protected void setCumulativeTripDirtMiles(double value) {
        mDirtMiles = value;
    }

    @Implementation
    protected double getCumulativeTripDirtMiles() {
        return mDirtMiles;
    }

    @Implementation
    protected void setCumulativeTripTrails(int value) {
        mTrails = value;
    }

    @Implementation
    protected int getCumulativeTripTrails() {
        return mTrails;
    }

    @Implementation
    protected void resetCumulativeTripData() {
        mDirtMiles = 0;
        mTrails = 0;
    }
}
