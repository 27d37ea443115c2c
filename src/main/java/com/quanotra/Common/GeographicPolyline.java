package com.quanotra.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
 * A line through a list of geographic coordinates, in the given order.
 */
public final class GeographicPolyline extends ReferenceCounted {

	/*
	 * Builds the polyline from a copy of the given points.
	 */
	public GeographicPolyline(List<GeographicCoord> points) {
		mPoints = new ArrayList<GeographicCoord>(points);
	}

	/*
	 * The polyline as WKT (well-known text), longitude before latitude in each point, e.g.
	 * LINESTRING(-0.12000 51.50000, -0.13000 51.51000). A polyline with no points gives
	 * LINESTRING EMPTY. The decimal separator is always a dot.
	 */
	public String getWKTEncodedPolyline() {
		if (mPoints.isEmpty())
			return "LINESTRING EMPTY";

		StringBuilder wkt = new StringBuilder("LINESTRING(");
		for (int i = 0; i < mPoints.size(); i++) {
			GeographicCoord point = mPoints.get(i);
			if (i > 0)
				wkt.append(", ");
			wkt.append(String.format(Locale.US, "%.5f %.5f", point.getLongitude(), point.getLatitude()));
		}
		return wkt.append(')').toString();
	}

	@Override
	protected void fullyReleased() {
		mPoints.clear();
	}

	private final List<GeographicCoord> mPoints;
}
