package com.quanotra.EML.Navigation;

import com.quanotra.Common.ReferenceCountable;

/**
 * Reference-counted description of a junction view (see ActiveGuidanceManager.GuidanceInfo and
 * Engine.createJunctionViewViewport). The receiver must release it.
 */
public final class JunctionViewInfo implements ReferenceCountable
{
	private JunctionViewInfo(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	/**
	 * Identifies the junction; the same junction keeps its ID across updates.
	 */
	public native long getID();
	/**
	 * True when the engine can draw this junction view.
	 */
	public native boolean isRenderable();

	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
