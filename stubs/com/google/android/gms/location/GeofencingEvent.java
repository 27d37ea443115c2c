package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GeofencingEvent. Only the members the app calls. Google Play
 * services never sends a geofence intent on this machine, so an event read from any intent has no
 * error, no transition (-1) and no triggering geofences.
 */
public final class GeofencingEvent {

    private GeofencingEvent() {
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent();
    }

    public boolean hasError() {
        return false;
    }

    public int getGeofenceTransition() {
        return -1;
    }

    public List<Geofence> getTriggeringGeofences() {
        return new ArrayList<Geofence>();
    }
}
