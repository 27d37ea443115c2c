package com.quanotra.EML.Navigation;

/**
 * Java handle to the engine's TW6A route handling, as returned by Engine.getTW6AManager.
 */
public final class TW6AManager
{
	private TW6AManager(int nativeID) { mNativeID = nativeID; }
	private int mNativeID;

	// JNI
	private static native void initIDs();
	static { initIDs(); }
}
