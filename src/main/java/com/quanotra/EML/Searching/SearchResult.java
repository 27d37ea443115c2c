/*
 * Wraps a native search result behind the ISearchResult, name-and-address and key-value
 * interfaces. Each query is a native call on the object that mNativeID identifies. The one
 * constructor is private, so instances are made from native code through JNI.
 */
package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.Location;

import java.util.List;

/**
 * Reference-counted native search result. isSameAs, not equals, compares native objects.
 */
public final class SearchResult implements ISearchResult
{
	private SearchResult(int nativeID) { mNativeID = nativeID; }
	/**
	 * Finalization runs checkRelease before zeroing the id, so the check still sees the native
	 * object this handle referred to.
	 */
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	public native boolean isSameAs(SearchResult other);

	// ISearchResult
	@Override public native SearchResultType getType();
	@Override public native Location getLocation();
	@Override public native String getProviderName();
	/**
	 * Both position getters return nothing; the coordinates are written into the GeographicCoord
	 * the caller passes in.
	 */
	@Override public native void getPosition(GeographicCoord position);
	@Override public native void getOriginPosition(GeographicCoord position);
	@Override public native int getDetourDistance();
	@Override public native int getDistanceFromOrigin();
	@Override public native float getKeywordMatchRank();

	// INameAndAddress
	@Override public native String getName();
	@Override public native List<String> getAddressLines();
	@Override public native String getAddressComponent(AddressComponentType type);
	@Override public native IAddressComponents getAddressComponents();
	@Override public native boolean isRichPOI();
	@Override public native List<Integer> getPOITypeIDs();
	/**
	 * The only member answered in Java, it hands the raw native id to code that works through
	 * INameAndAddress.
	 */
	@Override public int getNativeID_INameAndAddress() { return mNativeID; }

	// IKeyValuePairs
	@Override public native long numberOfKeys();
	@Override public native String keyForIndex(long index);
	@Override public native boolean doesKeyExist(String key);
	@Override public native long numberOfValuesForKey(String key);
	@Override public native String valueForKeyAtIndex(String key, long index);

	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
