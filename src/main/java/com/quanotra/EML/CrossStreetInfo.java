package com.quanotra.EML;

/**
 * Java handle to the engine's cross street information, as returned by LocationProvider.
 */
public final class CrossStreetInfo
{
	private CrossStreetInfo(int nativeID) { mNativeID = nativeID; }
	private int mNativeID;

	// JNI
	private static native void initIDs();
	static { initIDs(); }
}
