package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' GeofenceStatusCodes. Only the code the app reads, plus
 * GEOFENCE_NOT_AVAILABLE, the answer of this machine, which has no geofencing service.
 */
public final class GeofenceStatusCodes {

    public static final int SUCCESS = 0;
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;

    private GeofenceStatusCodes() {
    }
}
