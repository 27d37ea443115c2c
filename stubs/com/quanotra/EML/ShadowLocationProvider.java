package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.mutable.MutableEnum;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's location provider behind LocationProvider (libEML, not in this
 * repository): no fix yet. Positions and locations it hands back stand at an empty coordinate,
 * standing still, and where a validity is asked for it is INVALID_LOCATION.
 */
@Implements(LocationProvider.class)
public class ShadowLocationProvider {
    private static MovingPos position() {
        MovingPos position = new MovingPos();
        position.mGeographicCoord = new GeographicCoord();
        return position;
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
        validity.mValue = LocationProvider.Validity.INVALID_LOCATION;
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

    /** The position of a location it handed back: the empty coordinate. */
    @Implements(GPSLocation.class)
    public static class ShadowGPSLocation {
        @Implementation
        protected GeographicCoord getPosition() {
            return new GeographicCoord();
        }
    }
}
