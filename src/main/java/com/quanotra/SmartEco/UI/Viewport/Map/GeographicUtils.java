package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicDistance;
import com.quanotra.Common.GeographicRect;

/**
 * Bearing on the earth's surface (a sphere) and the rectangle helper the camera needs; distances
 * are GeographicDistance's.
 */
public final class GeographicUtils {

    private GeographicUtils() {
    }

    /**
     * The initial bearing from one point to another, in degrees clockwise from north, 0 to 360.
     */
    public static double bearing(final GeographicCoord from, final GeographicCoord to) {
        final double lat1 = Math.toRadians(from.getLatitude());
        final double lat2 = Math.toRadians(to.getLatitude());
        final double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        final double y = Math.sin(dLon) * Math.cos(lat2);
        final double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        final double degrees = Math.toDegrees(Math.atan2(y, x));
        return degrees < 0 ? degrees + 360 : degrees;
    }

    /**
     * Grows the rectangle around its centre so that it is at least minSizeMetres high and wide.
     * A rectangle of a single point would otherwise give the camera nothing to fit.
     */
    public static void enlargeSmallRectangle(final GeographicRect rect, final double minSizeMetres) {
        final GeographicCoord centre = rect.getCentre();
        final double halfLat = Math.toDegrees(minSizeMetres / 2 / GeographicDistance.EARTH_RADIUS_METRES);
        final double cosLat = Math.cos(Math.toRadians(centre.getLatitude()));
        final double halfLong = cosLat > 1e-9 ? halfLat / cosLat : 180.0;

        if (GeographicDistance.calculateSphericalDistance(new GeographicCoord(rect.getLatMin(), centre.getLongitude()),
                new GeographicCoord(rect.getLatMax(), centre.getLongitude())) < minSizeMetres) {
            rect.setLatMin(Math.max(-90.0, centre.getLatitude() - halfLat));
            rect.setLatMax(Math.min(90.0, centre.getLatitude() + halfLat));
        }
        if (GeographicDistance.calculateSphericalDistance(new GeographicCoord(centre.getLatitude(), rect.getLongMin()),
                new GeographicCoord(centre.getLatitude(), rect.getLongMax())) < minSizeMetres) {
            rect.setLongMin(Math.max(-180.0, centre.getLongitude() - halfLong));
            rect.setLongMax(Math.min(180.0, centre.getLongitude() + halfLong));
        }
    }
}
