package com.quanotra.EML;

/**
 * Java handle to the engine's mapping from POI type IDs to POI icon types, handed to
 * Engine.createJupiterEngine.
 */
public final class POITypeMapping
{
	private POITypeMapping(int nativeID) { mNativeID = nativeID; }
	private int mNativeID;

	// JNI
	private static native void initIDs();
	static { initIDs(); }
}
