package com.quanotra.EML.Navigation;

import com.quanotra.Common.ReferenceCountable;

/**
 * Reference-counted part of a route to be left out of a new calculation (see
 * RouteDirector.addExclusion). The receiver must release it.
 */
public final class RouteExclusion implements ReferenceCountable
{
	private RouteExclusion(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
