package com.quanotra.EML;

import com.quanotra.EML.Outdoor.ShadowTrackDataProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's location data sink behind LocationDataReceiver (libEML, not in
 * this repository): each fix the app hands it becomes the engine's position (ShadowLocationProvider)
 * and, while a track records and is not paused, a point of the active track
 * (Outdoor.ShadowTrackDataProvider).
 */
@Implements(LocationDataReceiver.class)
public class ShadowLocationDataReceiver {
    @Implementation
    protected void pushLocationData(LocationData data) {
        ShadowLocationProvider.sFix = data;
        if (ShadowEngine.recordsPoints()) {
            ShadowTrackDataProvider.addPoint(data.lat, data.lon);
        }
    }
}
