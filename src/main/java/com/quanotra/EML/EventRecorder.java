package com.quanotra.EML;

/**
 * Java handle to the engine's smart data event recorder, as returned by Engine.
 */
public final class EventRecorder
{
	private EventRecorder(int nativeID) { mNativeID = nativeID; }
	private int mNativeID;

	// JNI
	private static native void initIDs();
	static { initIDs(); }
}
