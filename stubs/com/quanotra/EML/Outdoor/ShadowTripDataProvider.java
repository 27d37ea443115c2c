package com.quanotra.EML.Outdoor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's trip store behind TripDataProvider (libEML, not in this
 * repository), where the sign-in reaches it: the store belongs to the user the app sets.
 */
@Implements(TripDataProvider.class)
public class ShadowTripDataProvider {
    private static String sUserId;

    @Implementation
    protected static boolean SetUserId(String userId) {
        sUserId = userId;
        return true;
    }

    @Implementation
    protected static String GetUserId() {
        return sUserId;
    }
}
