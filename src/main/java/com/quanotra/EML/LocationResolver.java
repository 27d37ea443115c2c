package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.mutable.MutableDouble;

/**
 * Wrapper around a native resolver. Instances come only from native code through the private
 * constructor.
 */
public final class LocationResolver {
	// Wraps an existing native object.
	private LocationResolver( int nNativePtr ) {
		mNativeID = nNativePtr;
	}

	/**
	 * Coordinate based initialization (no search)
	 * @param pCoord [in] coordinates of position in bounding box
*                   and returns resolved location
	 *
	 * @return location object (offroad/unknown).
	 */
	public native Location createUnsnappedLocation( GeographicCoord pCoord );
	/**
	 * Overload that also attaches address components to the unsnapped location.
	 */
	public native Location createUnsnappedLocation( GeographicCoord pCoord, IAddressComponents pName );
	/**
	 * Adds key/value data on top of the address parts.
	 */
	public native Location createUnsnappedLocation( GeographicCoord pCoord, IAddressComponents pParts, IKeyValuePairs pKeyValues );

	/**
	 * Creates an (unsnapped) offroad location from the specified data.
	 *
	 * @param pCoord     coordinates of position
	 * @param pPartName  additional locality identification
	 * @return an (unsnapped) street address.
	 */
	public native Location createOffroadLocation(GeographicCoord pCoord, String pPartName );
	/**
	 * Overloads: without a part name, with key/value data only, or with both address parts and
	 * key/value data.
	 */
	public native Location createOffroadLocation(GeographicCoord pCoord );
	public native Location createOffroadLocation(GeographicCoord pCoord, IKeyValuePairs pKeyValues );
	public native Location createOffroadLocation(GeographicCoord pCoord, IAddressComponents pParts, IKeyValuePairs pKeyValues );

	/**
	 * Returns a network address location from the specified data.
	 *
	 * @param pCoord      coordinates of position
	 * @param pLocalInfo  additional locality identification
	 *
	 * @return a network address.
	 */
	public native Location createNetworkLocation(GeographicCoord pCoord, String pLocalInfo );
	/**
	 * Same set of overloads for network locations as for offroad ones.
	 */
	public native Location createNetworkLocation(GeographicCoord pCoord );
	public native Location createNetworkLocation(GeographicCoord pCoord, String pLocalInfo, IKeyValuePairs pKeyValues );
	public native Location createNetworkLocation(GeographicCoord pCoord, IAddressComponents pParts, IKeyValuePairs pKeyValues );

	/**
	 * Returns an intersection location from the specified data.
	 *
	 * @param pCoord coordinates of position
	 * @return an intersection location.
	 */
	public native Location createIntersectionLocation(GeographicCoord pCoord );
	public native Location createIntersectionLocation(GeographicCoord pCoord, IAddressComponents pInfo );
	public native Location createIntersectionLocation(GeographicCoord pCoord, IAddressComponents pInfo, IKeyValuePairs pKeyValues );

	/**
	 * Coordinate based initialization (no search) with both snapped and unsnapped alternatives.
	 *
	 * @param pCoord coordinates of position
	 * @param pParts additional locality identification
	 * @param pKeyValues additional key/value data
	 *
	 * @return location object (offroad/unknown) and next guess.
	 */
	  public native Location createNetworkOrOffroadLocation(GeographicCoord pCoord, IAddressComponents pParts, IKeyValuePairs pKeyValues );

	public native Location closestLocationOnMap(Location pLocation, boolean bMapMatchJunctions );
	/**
	 * Overload without the junction flag. Java supplies no default for it; the value used is
	 * decided in native code.
	 */
	public native Location closestLocationOnMap(Location pLocation );

	public native boolean isOnRoad(Location pLocation, boolean bMapMatchJunctions );

	/**
	 * Map matching
	 * @param pGpsLocation [in] GPS position
	 * @return resolved location object (offroad/unknown).
	 */
	public native Location resolveLocation(GPSLocation pGpsLocation);

	/**
	 * Combined search and distance calculation
	 *
	 * @param pLoc1 [in]
	 * @param pLoc2 [in]
	 * @param pfTrueBearing [out] direction [degrees], or NULL.
	 * @return Distance [m].
	 */
	public native long calcDistance(GeographicCoord pLoc1, GeographicCoord pLoc2, MutableDouble pfTrueBearing);

	/**
	 * Combined search and distance calculation
	 *
	 * @param pLoc1 [in]
	 * @param pLoc2 [in]
	 * @return Distance [m].
	 */
	public native long calcDistance(GeographicCoord pLoc1, GeographicCoord pLoc2 );

	/**
	 * Calculate new point from distance and bearing
	 *
	 * @param pStart [in] start point
	 * @param dDistM [in] distance [m]
	 * @param fTrueBearing [in] bearing
	 * @return end point
	 */
	public native GeographicCoord calcPointByDistanceAddBearing(GeographicCoord pStart, double dDistM, double fTrueBearing );

	public native GPSLocation createGPSLocation(GeographicCoord pCoord, float fSpeedMS, float fDirection);

	/**
	 * Return bearing string ("W",..)
	 *
	 * @param pCoords [in] coords
	 * @return little cstring
	 */
	public native String getBearingString(GeographicCoord pCoords);

	/**
	 * Compares the native objects. == and the inherited equals only compare the Java wrappers.
	 */
	public native boolean isSameAs( LocationResolver pOther );

	/**
	 * Set once by the constructor. There is no finalize, so nothing is released from Java when the
	 * wrapper is collected.
	 */
	private int mNativeID;
	private native static void initIDs();
	/**
	 * Runs initIDs once at class load, before any native call on this class.
	 */
	static
	{
		initIDs();
	}
}
