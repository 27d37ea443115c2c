package com.quanotra.EML.Outdoor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's trip store behind TripDataProvider (libEML, not in this
 * repository), where the sign-in reaches it: the store takes the user the app sets.
 */
@Implements(TripDataProvider.class)
public class ShadowTripDataProvider {
    @Implementation
    protected static boolean SetUserId(String userId) {
        return userId != null;
    }
}
