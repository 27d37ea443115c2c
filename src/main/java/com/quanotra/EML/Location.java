package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;

import java.util.List;

/**
 * Reference-counted resolved location (a destination, a POI, an address), with its name and
 * address and its key/value data. Instances come from native code; the receiver must release them.
 */
public final class Location implements INameAndAddress, IKeyValuePairs, ReferenceCountable
{
	private Location(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	public native GeographicCoord getPosition();
	/**
	 * Straight-line distance in metres to other.
	 */
	public native double distanceTo(Location other);
	/**
	 * The caller must release the returned address. isInternational asks for the layout used
	 * abroad. The NoName form leaves the location's name out of the fields.
	 */
	public native FormattedAddress getFormattedAddress(boolean isInternational);
	public native FormattedAddress getFormattedAddressNoName(boolean isInternational);

	// INameAndAddress
	@Override public native String getName();
	@Override public native List<String> getAddressLines();
	@Override public native String getAddressComponent(AddressComponentType type);
	@Override public native IAddressComponents getAddressComponents();
	@Override public native boolean isRichPOI();
	@Override public native List<Integer> getPOITypeIDs();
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
