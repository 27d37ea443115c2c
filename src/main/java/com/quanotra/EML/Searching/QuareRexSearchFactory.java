package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IKeyValuePairs;

import java.util.List;

/**
 * Java handle to the native factory of QuareRex online searches, as returned by
 * Engine.getQuareRexSearchFactory.
 */
public final class QuareRexSearchFactory
{
	private QuareRexSearchFactory(int nativeID) { mNativeID = nativeID; }
	private int mNativeID;

	/**
	 * Searches for aKeyword around aCenter. aServices holds the providers to ask under the key
	 * "provider", separated by '|'; aIncludes restricts the search to the given categories. The
	 * caller must release the returned handle, which may be null.
	 */
	public native SearchHandle createKeywordSearch(GeographicCoord aCenter, String aKeyword, long aMaxResults, IKeyValuePairs aServices, List<SearchResult> aIncludes, boolean aFlag);

	// JNI
	private static native void initIDs();
	static { initIDs(); }
}
