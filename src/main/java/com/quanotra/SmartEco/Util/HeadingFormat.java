package com.quanotra.SmartEco.Util;

import com.quanotra.SmartEco.R;

/**
 * Names headings by compass point.
 */
public final class HeadingFormat {

	/**
	 * The eight compass points, clockwise from north.
	 */
	private static final int[] COMPASS_POINT_STRING_IDS = { R.string.STRING_ID_NORTH, R.string.STRING_ID_NORTH_EAST,
			R.string.STRING_ID_EAST, R.string.STRING_ID_SOUTH_EAST, R.string.STRING_ID_SOUTH,
			R.string.STRING_ID_SOUTH_WEST, R.string.STRING_ID_WEST, R.string.STRING_ID_NORTH_WEST };

	private HeadingFormat() {
	}

	/**
	 * @param headingDegrees a heading in degrees clockwise from north (any value; 360 is north)
	 * @return the id of the string naming the compass point nearest to the heading
	 */
	public static int stringIDForHeading(float headingDegrees) {
		float normalised = (headingDegrees % 360.0f + 360.0f) % 360.0f;
		return COMPASS_POINT_STRING_IDS[Math.round(normalised / 45.0f) % 8];
	}
}
