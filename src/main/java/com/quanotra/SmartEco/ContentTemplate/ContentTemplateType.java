/*
 * Holds the string names of the content template types, plus a count constant matching the six
 * names defined here.
 */
package com.quanotra.SmartEco.ContentTemplate;

public final class ContentTemplateType {

	public static final int TYPE_COUNT = 6;

	public static final String TYPE_HOS = "HOS";
	public static final String TYPE_IFTA = "IFTA";
	public static final String TYPE_GAS = "Gas";
	public static final String TYPE_MOVIE = "Movie";
	public static final String TYPE_POI = "Poi";
	public static final String TYPE_REMINDER = "Reminder";

}
