/*
 * Holds only public string constants and has no methods or state. The grouping comments split them
 * into provider names and the keys of data properties, such as distance, counts, rating, fuel
 * price, geo-reminder fields and movie fields.
 */
package com.quanotra.SmartEco.ContentTemplate;

public class ContentKeys {
	// Property keys of a Provider
	public static final String KEY_PROVIDER = "provider";

	/**
	 * Provider names mix letter case and style, so a case-sensitive comparison must use these
	 * constants rather than retyped text.
	 */
	public static final String KEY_PROVIDER_FOURSQUARE = "Foursquare";
	public static final String KEY_PROVIDER_YELP = "Yelp";
	public static final String KEY_PROVIDER_MOTORMOUTH = "MotorMouth";
	/**
	 * This value contains a space, unlike the other provider names, so it must match exactly,
	 * space included.
	 */
	public static final String KEY_PROVIDER_GASPRICES = "Gas prices";
	public static final String KEY_PROVIDER_IPEEN = "IPeen";
	public static final String KEY_PROVIDER_MOBILE01 = "Mobile01";
	public static final String KEY_PROVIDER_MENUMANIA = "MenuMania";
	public static final String KEY_PROVIDER_HOS = "HOS";
	public final static String KEY_PROVIDER_IFTA = "IFTA";

	// Property keys of a Place
	public static final String KEY_DATA_DISTANCE = "distance";
	public static final String KEY_DATA_IMAGE = "image";
	public static final String KEY_DATA_URL = "url";
	public static final String KEY_DATA_URL_TYPE = "urltype";
	public static final String KEY_DATA_URL_TYPE_CHECKIN = "checkin";
	public static final String KEY_DATA_BRAND = "brand";  
	
	// Check-in and review counts
	public static final String KEY_DATA_CHECKINCOUNT = "total_checkin";
	public static final String KEY_DATA_REVIEWCOUNT = "total_reviews";

	// Rating, status, deals and reviews
	public static final String KEY_DATA_RATING = "rating";
	public static final String KEY_DATA_STATUS = "status";
	public static final String KEY_DATA_DEALS = "deals";
	public static final String KEY_DATA_REVIEWS = "reviews";

	// Fuel data
	public static final String KEY_DATA_FUELTYPE = "fuel_type";
	public static final String KEY_DATA_FUELPRICE = "fuel_price";
	public static final String KEY_DATA_FUELPRICEUNIT = "fuel_price_unit";

	// Geo Reminder
	public static final String KEY_DATA_REMINDER_NAME = "reminderName";
	public static final String KEY_DATA_REMINDER_TEXT = "reminderText";
	public static final String KEY_DATA_REMINDER_RADIUS = "reminderRadius";
	public static final String KEY_DATA_REMINDER_TYPE = "reminderType";
	public static final String KEY_DATA_REMINDER_ORIGINAL_LOCATION_PROVIDER = "reminderOriginalLocationProvider";
	
	// HOS
	public static final String KEY_DATA_VIOLATION_TYPE = "violationType";
	
	// Logbook
	public static final String KEY_DATA_TIME = "timeClock";

	// RedBox
	public static final String KEY_DATA_MOVIE_MPAA_RATING = "MPAARating";
	/**
	 * The movie keys keep their capitalised spelling ("BoxArtImages_Full", "Title"), so any
	 * case-sensitive lookup must use that exact form.
	 */
	public static final String KEY_DATA_MOVIE_FULL_URL = "BoxArtImages_Full";
	public static final String KEY_DATA_MOVIE_THUMB_URL = "BoxArtImages_Thumb";
	public static final String KEY_DATA_MOVIE_FORMAT = "format";
	public static final String KEY_DATA_TITLE = "Title";

}
