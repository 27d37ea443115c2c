/*
 * Chooses the viewport's addSpecialIcon overload for a map icon from whichever of three type
 * fields is non-null; MapIcon.addToViewport calls it with its position and z index when the icon
 * is not a reminder. Equality, hash and text look only at those three fields.
 */
package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.POIIconType;
import com.quanotra.EML.Navigation.TrafficEvent;

/**
 * Which of the engine's icon sets a map icon is drawn from: a POI type, a traffic event type or a
 * safety alert type. Exactly one of them is set.
 */
public final class MapIconTypeInfo {

    private final POIIconType mPOIIconType;
    private final TrafficEvent.EventType mTrafficEventType;
    private final SafetyAlert.Type mSafetyAlertType;

    public MapIconTypeInfo(final POIIconType poiIconType) {
        // Each public constructor sets one field and leaves the other two null; a null argument
        // leaves all three null.
        this(poiIconType, null, null);
    }

    public MapIconTypeInfo(final TrafficEvent.EventType trafficEventType) {
        this(null, trafficEventType, null);
    }

    public MapIconTypeInfo(final SafetyAlert.Type safetyAlertType) {
        this(null, null, safetyAlertType);
    }

    private MapIconTypeInfo(final POIIconType poiIconType, final TrafficEvent.EventType trafficEventType,
                            final SafetyAlert.Type safetyAlertType) {
        mPOIIconType = poiIconType;
        mTrafficEventType = trafficEventType;
        mSafetyAlertType = safetyAlertType;
    }

    /**
     * Adds an icon of this type to the viewport.
     *
     * @return the viewport's id of the icon
     */
    int addToViewport(final MapViewport viewport, final GeographicCoord position, final int zIndex) {
        // The checks run POI, then traffic event, then safety alert; with all three null the last
        // branch passes null.
        if (mPOIIconType != null) {
            return viewport.addSpecialIcon(position, mPOIIconType, zIndex);
        } else if (mTrafficEventType != null) {
            return viewport.addSpecialIcon(position, mTrafficEventType, zIndex);
        } else {
            return viewport.addSpecialIcon(position, mSafetyAlertType, zIndex);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof MapIconTypeInfo)) {
            return false;
        }
        final MapIconTypeInfo other = (MapIconTypeInfo) o;
        // The fields are compared by identity, so two instances built from the same constant are
        // equal.
        return mPOIIconType == other.mPOIIconType && mTrafficEventType == other.mTrafficEventType
                && mSafetyAlertType == other.mSafetyAlertType;
    }

    @Override
    public int hashCode() {
        // The hash comes from the one set field, so equal instances hash alike; all three null
        // gives 0.
        final Object type = mPOIIconType != null ? mPOIIconType
                : (mTrafficEventType != null ? mTrafficEventType : mSafetyAlertType);
        return type == null ? 0 : type.hashCode();
    }

    @Override
    public String toString() {
        // String.valueOf turns the all-null case into "null" instead of throwing.
        return String.valueOf(mPOIIconType != null ? mPOIIconType
                : (mTrafficEventType != null ? mTrafficEventType : mSafetyAlertType));
    }
}
