package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;

/**
 * Reference-counted position fix, as returned by LocationProvider and LocationResolver. The
 * receiver must release it.
 */
public final class GPSLocation implements ReferenceCountable
{
	private GPSLocation(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	public native GeographicCoord getPosition();
	/**
	 * Altitude in metres.
	 */
	public native float getAltitude();
	/**
	 * getHeading is meaningful only when hasHeading returns true.
	 */
	public native boolean hasHeading();
	public native float getHeading();

	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
