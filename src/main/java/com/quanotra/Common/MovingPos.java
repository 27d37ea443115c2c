package com.quanotra.Common;

/*
 * A position of a moving object as the engine reports it: where it is, where it is heading, how
 * high and how fast. The engine fills the fields.
 */
public final class MovingPos {

	/*
	 * Whether the position holds a coordinate on the globe: latitude within -90..90 and longitude
	 * within -180..180.
	 */
	public boolean isValid() {
		return mGeographicCoord != null
				&& mGeographicCoord.getLatitude() >= -90.0 && mGeographicCoord.getLatitude() <= 90.0
				&& mGeographicCoord.getLongitude() >= -180.0 && mGeographicCoord.getLongitude() <= 180.0;
	}

	public GeographicCoord mGeographicCoord;
	public float mHeadingDegrees;
	public float mAltitudeMetres;
	public float mSpeedMs;

	/* Native code */
	private static native void initIDs();

	static {
		initIDs();
	}
}
