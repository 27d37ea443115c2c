package com.quanotra.EML.RedBoxManager;

/**
 * Java handle to the engine's RedBox manager, as returned by Engine.getRedBoxManager.
 */
public final class RedBoxManager
{
	private RedBoxManager(int nativeID) { mNativeID = nativeID; }
	private int mNativeID;

	// JNI
	private static native void initIDs();
	static { initIDs(); }
}
