package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.mutable.MutableEnum;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's location provider behind LocationProvider (libEML, not in this
 * repository): the engine's position is the last fix the app handed it (ShadowLocationDataReceiver),
 * as it was given, with no map matching. Before the first fix, positions and locations stand at an
 * empty coordinate, standing still, and where a validity is asked for it is INVALID_LOCATION. Its
 * state (the order of AlarmsThread.MovingStatus) is no fix before the first, then moving or static by the
 * last fix's speed.
 */
@Implements(LocationProvider.class)
public class ShadowLocationProvider {
    /** The last fix the app handed the engine, or null before the first. */
    static LocationData sFix;

    private static MovingPos position() {
        MovingPos position = new MovingPos();
        position.mGeographicCoord = new GeographicCoord();
        if (sFix != null) {
            position.mGeographicCoord = new GeographicCoord(sFix.lat, sFix.lon);
            position.mHeadingDegrees = (float) sFix.heading;
            position.mAltitudeMetres = (float) sFix.altitude;
            position.mSpeedMs = (float) sFix.speed;
        }
        return position;
    }

    @Implementation
    protected LocationProvider.MapMatchingMode getMapMatchingMode() {
        return LocationProvider.MapMatchingMode.MAPMATCHINGMODE_OFF;
    }

    @Implementation
    protected int GetState() {
        return sFix == null ? 3 : sFix.speed > 0 ? 2 : 1;
    }

    @Implementation
    protected GPSLocation getLocation() {
        return ShadowEngine.face(GPSLocation.class);
    }

    @Implementation
    protected GPSLocation getMapMatchedOrRawLocation() {
        return ShadowEngine.face(GPSLocation.class);
    }

    @Implementation
    protected MovingPos getInterpolatedPos(MutableEnum validity) {
        validity.mValue = sFix == null ? LocationProvider.Validity.INVALID_LOCATION : LocationProvider.Validity.CURRENT_LOCATION;
        return position();
    }

    @Implementation
    protected MovingPos getMapMatchedOrRawPos() {
        return position();
    }

    @Implementation
    protected MovingPos getMostRecentPos() {
        return position();
    }

    /** A location it handed back: the last fix's position and altitude. */
    @Implements(GPSLocation.class)
    public static class ShadowGPSLocation {
        @Implementation
        protected GeographicCoord getPosition() {
            return position().mGeographicCoord;
        }

        @Implementation
        protected float getAltitude() {
            return position().mAltitudeMetres;
        }
    }
}
