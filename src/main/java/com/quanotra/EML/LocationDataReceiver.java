package com.quanotra.EML;

/**
 * Java handle to the engine's location data sink, as returned by Engine.getLocationDataReceiver.
 */
public final class LocationDataReceiver
{
	private LocationDataReceiver(int nativeID) { mNativeID = nativeID; }
	private int mNativeID;

	/**
	 * Hands one location update to the engine.
	 */
	public native void pushLocationData(LocationData data);

	// JNI
	private static native void initIDs();
	static { initIDs(); }
}
