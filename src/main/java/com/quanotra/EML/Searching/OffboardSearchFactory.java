package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;

/**
 * Java handle to the native factory of offboard (server) searches, as returned by
 * Engine.getOffboardSearchFactory. Each create method returns a handle the caller must release.
 */
public final class OffboardSearchFactory
{
	private OffboardSearchFactory(int nativeID) { mNativeID = nativeID; }
	private int mNativeID;

	public native SearchHandle createKeywordSearch(String aKeyword, GeographicCoord aCenter, long aMaxResults, SearchResult aCategory, boolean aSearchStreets, boolean aSearchPlaces, boolean aSearchPOIs, boolean aRestrictedToCountryOfOrigin);
	/**
	 * Searches aCountry for POIs of the category named by aKeyword; aCenter may be null.
	 */
	public native SearchHandle createPOICategorySearch(String aCountry, String aKeyword, GeographicCoord aCenter, long aMaxResults);
	/**
	 * Finds the addresses at aPosition.
	 */
	public native SearchHandle createReverseGeocodeSearch(GeographicCoord aPosition);

	// JNI
	private static native void initIDs();
	static { initIDs(); }
}
