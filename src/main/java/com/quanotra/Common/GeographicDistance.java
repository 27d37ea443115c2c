package com.quanotra.Common;

/*
 * Distances between geographic coordinates.
 */
public final class GeographicDistance {

	/*
	 * Mean radius of the Earth in metres.
	 */
	public static final double EARTH_RADIUS_METRES = 6371000.0;

	private GeographicDistance() {
	}

	/*
	 * Great-circle distance in metres between two coordinates on a spherical Earth (haversine
	 * formula). The order of the two coordinates does not matter.
	 */
	public static double calculateSphericalDistance(GeographicCoord from, GeographicCoord to) {
		final double lat1 = Math.toRadians(from.getLatitude());
		final double lat2 = Math.toRadians(to.getLatitude());
		final double dLat = lat2 - lat1;
		final double dLong = Math.toRadians(to.getLongitude() - from.getLongitude());

		final double sinHalfDLat = Math.sin(dLat / 2);
		final double sinHalfDLong = Math.sin(dLong / 2);
		final double a = sinHalfDLat * sinHalfDLat
				+ Math.cos(lat1) * Math.cos(lat2) * sinHalfDLong * sinHalfDLong;
		// a can exceed 1 by a rounding error for antipodal points
		final double c = 2 * Math.asin(Math.min(1.0, Math.sqrt(a)));
		return EARTH_RADIUS_METRES * c;
	}
}
