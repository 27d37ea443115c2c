package com.quanotra.EML;

/**
 * Allows distances in metres to be rounded to a variety of units for display.
 * <p>
 * The style of conversion is provided by the Style enumeration.
 */
public final class DistanceRounder {

	   /**
     * Defines how to round a value based on it's type of measurement.
     */
    public enum Style {
        /**
         * Use a metric style rounding.
         */
        STYLE_METRIC,
        /**
         * Use a coarse metric style rounding.
         */
        STYLE_METRIC_COARSE,
        /**
         * Use decimal kilometres.
         */
        STYLE_KILOMETERS_DECIMAL,
        /**
         * Use an imperial style rounding.
         */
        STYLE_IMPERIAL,
        /**
         * Use feet.
         */
        STYLE_IMPERIAL_FEET,
        /**
         * Use decimal feet.
         */
        STYLE_IMPERIAL_DECIMAL_FEET,
        /**
         * Use yards.
         */
        STYLE_IMPERIAL_YARDS,
        /**
         * Use decimal miles.
         */
        STYLE_IMPERIAL_DECIMAL,
        /**
         * Use fractional miles.
         */
        STYLE_IMPERIAL_FRACTIONAL,
        /**
         * Use an imperial style rounding with meters.
         */
        STYLE_IMPERIAL_METERS,
        /**
         * Use nautical miles.
         */
        STYLE_NAUTICAL,
        /**
         * Use a plain number.
         */
        STYLE_NUMBER,
    };

    /**
     * Looks up the <i>DistanceRounder.Style</i> for the supplied unit.
     * @param units The distance unit to convert to a style.
     * @return The style to use to round the distance.
     */
    public native static Style convertUnitToStyle(Engine.Units units);

    /**
     * Rounds a distance in metres.
     * @param distanceInMetres The distance in metres
     * @param style The style of rounding to apply.
     * @param resultOut Receives the converted distance.
     */
	public native void round(long distanceInMetres, Style style, RoundedDistance resultOut);
	
	/**
	 * Query whether this class wraps the same native instance of distance rounder
	 * @param rhs the DistanceRounder to compare against 
	 * @return boolean
	 */
	public native boolean isSameAs (final DistanceRounder rhs);
	
	/**
	 * Assigned only in the private constructor and never changed from Java.
	 */
	private int mNativeID;
	/**
	 * The only constructor is private, so callers outside the class cannot create an instance.
	 * Each instance wraps an existing native ID.
	 */
	private DistanceRounder(int nativeID) {
		mNativeID = nativeID;
	}
	
	/* Native code */
	private static native void initIDs();
	
	static {
		// Native IDs are registered once when the class loads, before convertUnitToStyle or round
		// can be called.
		initIDs();
	}
}
