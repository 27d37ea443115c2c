package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Stand-in for Google Play services' LocationServices. Only the members the app calls. This machine
 * has no geofencing service: every request is answered with GEOFENCE_NOT_AVAILABLE.
 */
public final class LocationServices {

    public static final Api API = new Api();

    public static final GeofencingApi GeofencingApi = new GeofencingApi() {
        @Override
        public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
            return notAvailable();
        }

        @Override
        public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
            return notAvailable();
        }
    };

    private LocationServices() {
    }

    private static PendingResult<Status> notAvailable() {
        return new PendingResult<Status>() {
            @Override
            public void setResultCallback(ResultCallback<Status> callback) {
                // The callback runs at once on the caller's thread, inside setResultCallback,
                // whereas the real PendingResult delivers it later through a Handler.
                callback.onResult(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
            }
        };
    }
}
